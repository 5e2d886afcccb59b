// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis: MPAndroidChart is
// not served here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A y axis: its range, and whether and how it is drawn.
 */
public class YAxis {

    private boolean enabled = true;
    private boolean drawGridLines = true;
    private int gridColor = Color.GRAY;
    private int textColor = Color.BLACK;
    private boolean startAtZero = true;
    private Float axisMaxValue;
    private Float axisMinValue;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Without a set minimum, the axis starts at zero when this is true, else at the lowest value.
     */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    /**
     * The set maximum, or null when the data decide it.
     */
    public Float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    /**
     * The set minimum, or null when the data decide it.
     */
    public Float getAxisMinValue() {
        return axisMinValue;
    }
}
