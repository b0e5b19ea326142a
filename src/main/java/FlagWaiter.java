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
        while (!this.signaled) {
            try
            {
                this.wait(timeout);
            }
            catch (InterruptedException ie)
            {
            }
        }
        return this.signaled;
    }
}
