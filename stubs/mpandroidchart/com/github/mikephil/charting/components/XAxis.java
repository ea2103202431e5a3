// Stand-in for MPAndroidChart's XAxis: where and how LineChart labels x values; see README.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private IAxisValueFormatter valueFormatter;
    private float labelRotationAngle = 0f;
    private XAxisPosition position = XAxisPosition.TOP;

    /** Without a formatter, labels show the value rounded to a whole number. */
    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** Degrees, clockwise, that each label is turned around its anchor. */
    public void setLabelRotationAngle(float labelRotationAngle) {
        this.labelRotationAngle = labelRotationAngle;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
