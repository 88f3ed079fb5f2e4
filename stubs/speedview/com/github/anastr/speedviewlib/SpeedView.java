// Stand-in for the SpeedView gauge library, which no registry here serves: only the members
// the app calls, a view that draws the value given to speedTo (0 to 100) as a gauge.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpeedView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float speed;

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the needle to the given value, kept within 0 to 100. */
    public void speedTo(float speed) {
        this.speed = Math.max(0f, Math.min(100f, speed));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 10f;
        RectF arc = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arc, 135f, 270f, false, paint);
        paint.setColor(Color.rgb(30, 136, 229));
        canvas.drawArc(arc, 135f, 270f * speed / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(stroke * 1.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Math.round(speed) + "", getWidth() / 2f, getHeight() / 2f, paint);
    }
}
