// Stand-in for the absent com.aapeli framework: a badge the server could award (the server stand-in keeps none).
package com.aapeli.client;

public class Badge {

    private final int threshold;
    private final boolean active;
    private final boolean owned;

    public Badge(int threshold, boolean active, boolean owned) {
        this.threshold = threshold;
        this.active = active;
        this.owned = owned;
    }

    public int getThreshold() {
        return threshold;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isOwned() {
        return owned;
    }
}
