/**
 * Lets one thread block until another sets a flag, or until a millisecond timeout passes, where
 * zero means no limit. The loop re-checks after every wake-up, including swallowed interrupts, and
 * recomputes the remaining time.
 */
class FlagWaiter
{
    protected boolean signaled = false;

    public FlagWaiter()
    {
    }

    public synchronized void setSignaled(boolean value)
    {
        this.signaled = value;
        notify();
    }

    public synchronized boolean awaitSignal(long timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (!this.signaled && (timeout == 0 || left > 0)) {
            try
            {
                this.wait(left);
            }
            catch (InterruptedException ie)
            {
            }
            if (timeout != 0) {
                left = end - System.currentTimeMillis();
            }
        }
        return this.signaled;
    }
}
