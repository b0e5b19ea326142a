/*
 * Starts the app with a JAD that asks for the largest int as MIDlet-Data-Size, and expects an
 * error screen quoting that size with no License created.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class NoSpaceTest {

    @Test
    public void tooLittleSpaceForTheSavedDataShowsTheError() throws Exception {
        File jad = File.createTempFile("cosmobar", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write("MIDlet-Data-Size: 2147483647\n".getBytes("UTF-8"));
        out.close();
        // MicroEmulator's --propertiesjad option makes the app read its properties from this file.
        App app = Phone.start("--propertiesjad", jad.getPath());
        Phone.waitFor(() -> Phone.showing(app.textScreen));
        assertTrue(app.textScreen.text.indexOf("Требуется 2147483647 байт") > 0);
        assertTrue(app.license == null);
    }
}
