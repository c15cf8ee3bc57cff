// Stand-in for the absent com.aapeli framework: keeps an animation loop at one frame per period.
package com.aapeli.tools;

public class DelayTimer {

    private final int period;
    private long frameEnd;

    public DelayTimer(int period) {
        this.period = period;
        frameEnd = System.currentTimeMillis();
    }

    /** Waits out the rest of the frame; false when the frame is already over, so the caller may skip drawing. */
    public boolean doDelay() {
        frameEnd += period;
        long left = frameEnd - System.currentTimeMillis();
        if (left < 0) {
            frameEnd = System.currentTimeMillis();
            return false;
        }
        Tools.sleep(left);
        return true;
    }
}
