// Stand-in for MPAndroidChart's Description: a text LineChart draws at its bottom right; see
// README.
package com.github.mikephil.charting.components;

public class Description {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
