// Stand-in for MPAndroidChart's LineData: the data sets one LineChart draws; see README.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}
