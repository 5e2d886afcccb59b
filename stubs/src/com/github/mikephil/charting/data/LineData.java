// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData: MPAndroidChart is not
// served here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * What a line chart shows: the x labels and the lines, drawn in list order.
 */
public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}
