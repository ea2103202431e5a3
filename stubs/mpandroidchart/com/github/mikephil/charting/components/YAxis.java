// Stand-in for MPAndroidChart's YAxis: a value axis at the left or right of LineChart; see
// README.
package com.github.mikephil.charting.components;

/** Both axes label the one value range that all data sets share. */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }
}
