// Stand-in for MPAndroidChart's LineChart: a plain View that draws each data set as a polyline;
// see README.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Draws every data set of its LineData, in the set's colour and line width, with a dot per entry,
 * scaled to the view: x runs over the entries' x range, y over their y range with a tenth of
 * margin. Labels: x values through the XAxis formatter, y values on each enabled y axis, the
 * legend above or below, the description at the bottom right. zoomIn and zoomOut narrow or widen
 * the x range shown, around its centre, by ZOOM_STEP; zoomOut stops at the whole range.
 */
public class LineChart extends View {

    /**
     * zoomIn multiplies the x magnification by this and zoomOut divides by it, so the y range
     * never zooms; MPAndroidChart's zoomIn scales both axes by 1.4 and its zoomOut by 0.7 around
     * the content centre.
     */
    private static final float ZOOM_STEP = 1.4f;
    /**
     * The y axis always gets five evenly spaced labels over the padded value range here, unlike
     * MPAndroidChart, whose axes default to six labels placed at rounded intervals.
     */
    private static final int Y_LABELS = 5;

    private final XAxis xAxis = new XAxis();
    /**
     * MPAndroidChart hands this axis out through getAxisLeft, but this stub has no getter for it,
     * so callers cannot disable or restyle the left axis and it keeps the state it was built with.
     */
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private float extraBottomOffset = 0f;
    private float zoom = 1f;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final DecimalFormat valueFormat = new DecimalFormat("#.#");

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(dp(10));
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1f);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description != null ? description : new Description();
        invalidate();
    }

    /** Extra space, in dp, below the x labels. */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        zoom = 1f;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void zoomIn() {
        zoom *= ZOOM_STEP;
        invalidate();
    }

    public void zoomOut() {
        zoom = Math.max(1f, zoom / ZOOM_STEP);
        invalidate();
    }

    /** How many times the whole x range is magnified; 1 shows all of it. */
    public float getZoom() {
        return zoom;
    }

    /**
     * This view has no touch handling, so unlike MPAndroidChart the chart cannot be dragged,
     * pinch-zoomed or tapped to highlight a value; the zoom changes only through zoomIn, zoomOut
     * and setData.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineHeight = textPaint.getFontSpacing();
        if (data == null || countEntries() == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        // Value ranges, in double: x values such as epoch milliseconds lose too much as floats.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (maxX == minX) {
            minX -= 1;
            maxX += 1;
        }
        double yMargin = maxY == minY ? 1 : (maxY - minY) / 10;
        minY -= yMargin;
        maxY += yMargin;
        double centreX = (minX + maxX) / 2;
        double halfWidth = (maxX - minX) / 2 / zoom;
        double fromX = centreX - halfWidth;
        double toX = centreX + halfWidth;

        // The plot area, inside the labels and the legend.
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? textPaint.measureText(valueFormat.format(maxY)) + dp(6) : dp(4));
        float right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? textPaint.measureText(valueFormat.format(maxY)) + dp(6) : dp(4));
        float top = getPaddingTop() + dp(4) + lineHeight;
        float bottom = getHeight() - getPaddingBottom() - dp(extraBottomOffset) - dp(4) - lineHeight;
        boolean legendAbove = legend.getPosition() == Legend.LegendPosition.ABOVE_CHART_CENTER;
        boolean xLabelsBelow = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (legendAbove) {
            top += lineHeight + dp(4);
        } else {
            bottom -= lineHeight + dp(4);
        }
        if (right <= left || bottom <= top) {
            return;
        }
        // x positions keep a dot's width from the plot's sides, so the end dots show whole.
        final float plotLeft = left + dp(6);
        final float plotRight = right - dp(6);

        // Grid and y labels.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < Y_LABELS; i++) {
            double value = minY + (maxY - minY) * i / (Y_LABELS - 1);
            float y = (float) (bottom - (value - minY) / (maxY - minY) * (bottom - top));
            canvas.drawLine(left, y, right, y, gridPaint);
            if (axisLeft.isEnabled()) {
                canvas.drawText(valueFormat.format(value), left - dp(3), y + lineHeight / 3, textPaint);
            }
            if (axisRight.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(valueFormat.format(value), right + dp(3), y + lineHeight / 3, textPaint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
            }
        }

        // x labels, one about every 60dp; the end ones are aligned to stay inside the view.
        if (xAxis.isEnabled()) {
            int count = Math.max(2, (int) ((plotRight - plotLeft) / dp(60)));
            IAxisValueFormatter formatter = xAxis.getValueFormatter();
            float labelY = xLabelsBelow ? bottom + dp(4) + lineHeight : top - dp(4);
            for (int i = 0; i < count; i++) {
                double value = fromX + (toX - fromX) * i / (count - 1);
                float x = plotLeft + (plotRight - plotLeft) * i / (count - 1);
                textPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == count - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                String label = formatter != null ? formatter.getFormattedValue((float) value, xAxis) : String.valueOf(Math.round(value));
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), x, labelY);
                canvas.drawText(label, x, labelY, textPaint);
                canvas.restore();
            }
        }

        // The data sets.
        canvas.save();
        canvas.clipRect(left, top - dp(6), right, bottom + dp(6));
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float x = (float) (plotLeft + (e.getX() - fromX) / (toX - fromX) * (plotRight - plotLeft));
                float y = (float) (bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top));
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, linePaint);
            for (Entry e : set.getEntries()) {
                float x = (float) (plotLeft + (e.getX() - fromX) / (toX - fromX) * (plotRight - plotLeft));
                float y = (float) (bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top));
                dotPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), dotPaint);
                if (set.isDrawCircleHole()) {
                    dotPaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2, dotPaint);
                }
                if (set.isDrawValues()) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(valueFormat.format(e.getY()), x, y - dp(set.getCircleRadius()) - dp(2), textPaint);
                }
            }
        }
        canvas.restore();

        // Legend: a square in each set's colour, then its label, the row centred.
        float square = lineHeight * 0.7f;
        float legendWidth = 0;
        for (LineDataSet set : data.getDataSets()) {
            legendWidth += square + dp(4) + textPaint.measureText(label(set)) + dp(12);
        }
        float x = (getWidth() - legendWidth) / 2;
        float legendY = legendAbove ? getPaddingTop() + dp(2) + lineHeight : bottom + dp(8) + 2 * lineHeight;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (LineDataSet set : data.getDataSets()) {
            dotPaint.setColor(set.getColor());
            canvas.drawRect(x, legendY - square, x + square, legendY, dotPaint);
            x += square + dp(4);
            canvas.drawText(label(set), x, legendY, textPaint);
            x += textPaint.measureText(label(set)) + dp(12);
        }

        String text = description.getText();
        if (text != null && !text.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, getWidth() - getPaddingRight() - dp(4), getHeight() - getPaddingBottom() - dp(4), textPaint);
        }
    }

    private int countEntries() {
        int count = 0;
        for (LineDataSet set : data.getDataSets()) {
            count += set.getEntries().size();
        }
        return count;
    }

    private static String label(LineDataSet set) {
        return set.getLabel() != null ? set.getLabel() : "";
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
