// Stand-in for the absent com.aapeli framework: keeps an animation loop at a rate given in frames per second;
// a frame lasts 1000 / rate milliseconds.
package com.aapeli.tools;

public class DelayTimer {

    private final double period;
    private double frameEnd;

    public DelayTimer(int rate) {
        this.period = 1000.0 / rate;
        frameEnd = System.currentTimeMillis();
    }

    /** Waits out the rest of the frame; false when the frame is already over, so the caller may skip drawing. */
    public boolean doDelay() {
        frameEnd += period;
        long left = (long) frameEnd - System.currentTimeMillis();
        if (left < 0) {
            frameEnd = System.currentTimeMillis();
            return false;
        }
        Tools.sleep(left);
        return true;
    }
}
