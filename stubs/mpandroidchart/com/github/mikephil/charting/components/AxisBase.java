// Stand-in for MPAndroidChart's AxisBase: what the x and y axes share; see README.
package com.github.mikephil.charting.components;

public class AxisBase {

    private boolean enabled = true;

    /** A disabled axis draws no labels. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
