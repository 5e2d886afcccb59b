// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet: MPAndroidChart is
// not served here (see the project notes, "Stand-ins"). Written from this project's callers only.
// Sizes are in dp.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * One line of a chart: its points, label and look.
 */
public class LineDataSet {

    private final List<Entry> yVals;
    private final String label;
    private float lineWidth = 1f;
    private float circleSize = 3f;
    private float valueTextSize = 9f;
    private int color = Color.BLACK;
    private int circleColor = Color.BLACK;
    private int circleColorHole = Color.WHITE;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setCircleSize(float circleSize) {
        this.circleSize = circleSize;
    }

    public float getCircleSize() {
        return circleSize;
    }

    /**
     * 0 hides the values.
     */
    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColorHole(int circleColorHole) {
        this.circleColorHole = circleColorHole;
    }

    public int getCircleColorHole() {
        return circleColorHole;
    }
}
