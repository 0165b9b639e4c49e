public final class FrameTimer {

    public int delay = 0;
    public long lastTime = System.currentTimeMillis();

    public FrameTimer() {
        reset();
    }

    //set the amount of time before alarm signal
    public final void setDelay(int value) {
        delay = value;
        reset();
    }

    //reset the alarm time
    public final void reset() {
        lastTime = System.currentTimeMillis();
    }

    //return true if the time has been reached
    public final boolean hasElapsed() {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict, so a delay of 300 fires after at least 301 ms. lastTime
        // becomes the time of the check, so lateness is not made up later.
        if ((currentTime - lastTime) > delay) {
            lastTime = currentTime;
            return true;
        } else {
            return false;
        }
    }
}
