/*
 * Draws a ring by filling a disc in the theme colour and then covering its centre with a
 * background disc inset by strokeWidth. playCirlceAnimation runs a timer that steps arcSweep down
 * by 20 degrees every 10 ms. onDraw reads arcSweep and animationState to first wipe the ring out
 * as a growing background wedge and then paint it back, ending with the full ring.
 */
package com.ixrobex.counter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private float strokeWidth = 10;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF drawingOval = new RectF();
    private RectF drawingOvalClip = new RectF();

    private int arcSweep = 360;
    private int arcStep = 0;
    private boolean animating = false;
    private int animationState = 0; //0 = Nothing, 1 = ring being cleared, 2 = ring being refilled

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawingOval.set(0, 0, this.getWidth(), this.getHeight());
        // The inner oval is inset by strokeWidth on every side, and painting it last leaves a
        // 10-pixel ring whichever branch ran before.
        drawingOvalClip.set(strokeWidth, strokeWidth, this.getWidth() - strokeWidth, this.getHeight() - strokeWidth);

        if(!animating) {
            paint.setColor(Theme.COLOR);
            canvas.drawArc(drawingOval, 0, 360, true, paint);
        }else{
            if(animationState == 1) {
                paint.setColor(Theme.COLOR);
                canvas.drawArc(drawingOval, 0, 360, true, paint);
                paint.setColor(Theme.COLOR_BACKGROUND);
                canvas.drawArc(drawingOval, -270, arcSweep, true, paint);
            }

            if(animationState ==2 ){
                paint.setColor(Theme.COLOR);
                canvas.drawArc(drawingOval, -270, arcSweep+360, true, paint);
            }

        }

        paint.setColor(Theme.COLOR_BACKGROUND);
        canvas.drawArc(drawingOvalClip, 0, 360, true, paint);
    }

    public void playCirlceAnimation() {
        arcStep = 20;

        arcSweep = 0;

        animating = true;
        new CountDownTimer(1000, 10) {

            @Override
            public void onTick(long l) {

                // Tick 1 gives -20 (state 1), tick 18 gives -360 (state 2), and tick 36 gives
                // -720, which cancels the timer and calls onFinish by hand, well before the 1000
                // ms limit. Any later tick is ignored because animating is false.
                if (animating) {
                    arcSweep = arcSweep - arcStep;

                    if(arcSweep <= -720){
                        this.cancel();
                        this.onFinish();
                        animating = false;
                    }

                    if(arcSweep>-720 && arcSweep <= -360) {
                        animationState=2;
                    }

                    if(arcSweep <=0 && arcSweep > -360){
                        animationState = 1;
                    }

                    invalidate();
                }

             }

            @Override
            public void onFinish() {
                // Clearing animating makes onDraw take the idle branch and paint the full ring
                // again.
                arcSweep = -360;
                animating = false;
                invalidate();
            }

        }.start();
    }

}
