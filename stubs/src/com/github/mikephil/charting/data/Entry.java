// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry: MPAndroidChart is not
// served here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.github.mikephil.charting.data;

/**
 * One point of a line: a value at an x index.
 */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
