// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart: MPAndroidChart is
// not served here (see the project notes, "Stand-ins"). Written from this project's callers only.
// It keeps the data and settings it is given and draws them plainly: each data set as a line in
// its colour with a circle at each point, the x labels under the plot, the left (and, when
// enabled, right) axis values beside it. It has no touch gestures: the touch, highlight and
// double-tap settings are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * A chart of lines over x labels.
 */
public class LineChart extends View {

    private static final int Y_LABEL_COUNT = 5;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "";
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean highlightEnabled = true;
    private boolean doubleTapToZoomEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean doubleTapToZoomEnabled) {
        this.doubleTapToZoomEnabled = doubleTapToZoomEnabled;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart writes its no-data text in
        // the view.
        if (data == null) {
            return;
        }
        List<String> xVals = data.getXVals();

        // The y range: the axis' set bounds, else the data's.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getYVals()) {
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        // Only the left axis's settings shape the range, and the right axis reuses it, while
        // MPAndroidChart works out each axis's range from that axis's own settings.
        if (axisLeft.isStartAtZeroEnabled()) {
            min = Math.min(min, 0);
        }
        if (axisLeft.getAxisMinValue() != null) {
            min = axisLeft.getAxisMinValue();
        }
        if (axisLeft.getAxisMaxValue() != null) {
            max = axisLeft.getAxisMaxValue();
        }
        if (max <= min) {
            max = min + 1;
        }

        paint.setTextSize(dp(10));
        float labelWidth = paint.measureText(String.valueOf((int) max)) + dp(8);
        float left = axisLeft.isEnabled() ? labelWidth : dp(8);
        float right = getWidth() - (axisRight.isEnabled() ? labelWidth : dp(8));
        float top = dp(8);
        float bottom = getHeight() - dp(20);
        float width = right - left;
        float height = bottom - top;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // The y axes: values beside the plot, and grid lines across it.
        paint.setStrokeWidth(dp(0.5f));
        // The labels are a fixed five evenly split values rounded to whole numbers, unlike
        // MPAndroidChart, which picks rounded steps; e.g. min 0 and max 10 give 0, 3, 5, 8, 10.
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = min + (max - min) * i / (Y_LABEL_COUNT - 1);
            float y = bottom - height * i / (Y_LABEL_COUNT - 1);
            String label = String.valueOf(Math.round(value));
            if (axisLeft.isEnabled()) {
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(axisLeft.getGridColor());
                    canvas.drawLine(left, y, right, y, paint);
                }
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, left - dp(4), y + dp(4), paint);
            }
            if (axisRight.isEnabled()) {
                if (axisRight.isDrawGridLinesEnabled()) {
                    paint.setColor(axisRight.getGridColor());
                    canvas.drawLine(left, y, right, y, paint);
                }
                paint.setColor(axisRight.getTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, right + dp(4), y + dp(4), paint);
            }
        }

        // The x labels under the plot; each index has a column of equal width.
        float step = xVals.isEmpty() ? width : width / xVals.size();
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xVals.size(); i++) {
            float x = left + step * (i + 0.5f);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(xVals.get(i), x, bottom + dp(14), paint);
        }

        // The lines, in list order, with a circle at each point.
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry entry : set.getYVals()) {
                float x = left + step * (entry.getXIndex() + 0.5f);
                float y = bottom - height * (entry.getVal() - min) / (max - min);
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry entry : set.getYVals()) {
                float x = left + step * (entry.getXIndex() + 0.5f);
                float y = bottom - height * (entry.getVal() - min) / (max - min);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleSize()), paint);
                paint.setColor(set.getCircleColorHole());
                canvas.drawCircle(x, y, dp(set.getCircleSize()) / 2, paint);
                if (set.getValueTextSize() > 0) {
                    paint.setTextSize(dp(set.getValueTextSize()));
                    paint.setColor(set.getColor());
                    canvas.drawText(String.valueOf(Math.round(entry.getVal())), x, y - dp(set.getCircleSize() + 3), paint);
                    paint.setTextSize(dp(10));
                }
            }
        }

        // Only the description follows the lines: this stub draws no legend, though MPAndroidChart
        // draws one by default.
        if (!description.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right, bottom - dp(4), paint);
        }
    }
}
