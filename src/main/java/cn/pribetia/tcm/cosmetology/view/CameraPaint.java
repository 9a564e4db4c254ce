/*
 * A SurfaceView that fills its canvas with red and outlines a fixed square from (100,100) to
 * (200,200) with a 1 px red stroke. It sizes itself to whatever its parent offers.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceView;
import android.view.View;

public class CameraPaint extends SurfaceView {
    private Paint mPaint = new Paint();
    private float mROIWidth = 200f;
    private float mROIHeight = 90f;
    private float mStartX = 220f;
    private float mStartY = 180f;

    public CameraPaint(Context context) {
        super(context);
        mPaint.setColor(Color.RED);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.RED);
        Path path = new Path();
        // The coordinates are pixels measured from the view's top-left corner.
        path.addRect(100f, 100f, 200f, 200f, Path.Direction.CW);
        canvas.drawPath(path, mPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken from the spec whatever its mode, so the view claims the full space its
        // parent offers.
        int iWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int iHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(iWidthSize, iHeightSize);
    }
}
