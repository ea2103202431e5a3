/*
 * Custom view that fills a red right triangle in its top-right corner, sized only from the view's
 * width; Path and Paint are rebuilt on every draw.
 */
package com.zalvalor.freestate.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleShapeView extends View {

    public TriangleShapeView(Context context) {
        super(context);
    }

    public TriangleShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TriangleShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the width, rounded down; width 100 gives 50, so the vertices are (50,0), (100,0)
        // and (100,50). The view's own height is ignored, so a view shorter than this clips the
        // triangle.
        int height = getWidth()/2;

        Path path = new Path();
        path.moveTo(height, 0); // Top center
        path.lineTo(2 * height, 0); // Top right
        path.lineTo(2 * height, height); // Right edge, half the width down
        path.lineTo(height, 0); // Back to top center
        path.close();

        Paint mPaint = new Paint();
        mPaint.setColor(0xFFFF0000);
        canvas.drawPath(path, mPaint);

    }
}
