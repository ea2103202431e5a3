// Stand-in for MPAndroidChart's Highlight: the type of MarkerView.refreshContent's second
// argument; this LineChart does not highlight entries; see README.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
