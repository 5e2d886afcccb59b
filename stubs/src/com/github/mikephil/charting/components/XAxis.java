// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis: MPAndroidChart is
// not served here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * The x axis: where its labels go and how it is drawn.
 */
public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean drawGridLines = true;
    private int textColor = Color.BLACK;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
