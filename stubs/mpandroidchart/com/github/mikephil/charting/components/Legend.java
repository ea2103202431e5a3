// Stand-in for MPAndroidChart's Legend: the row of data set colours and labels; see README.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition { ABOVE_CHART_CENTER, BELOW_CHART_CENTER }

    private LegendPosition position = LegendPosition.BELOW_CHART_CENTER;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }
}
