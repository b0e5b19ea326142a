/*
 * Checks that '#' on the first-start agreement ends the app and that the saved status stays 0, not
 * the 1 saved on accepting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DeclineTest {

    @Test
    public void decliningTheAgreementExits() {
        App app = Phone.startToAgreement();
        Phone.press(Phone.HASH);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
        assertEquals(0, new License().status);
    }
}
