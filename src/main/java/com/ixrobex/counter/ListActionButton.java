/*
 * ActionButton variant for list rows that ignores the selected flag: it paints a plain background
 * until pressed and a pill in the theme colour while the finger is down. Its touch listener always
 * returns false, so the view's own click handling runs on every event.
 */
package com.ixrobex.counter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ListActionButton extends ActionButton {
    public ListActionButton(Context context) {
        super(context);
    }

    public ListActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Cancel and outside events also reset the look, so an interrupted press does not stay
        // drawn as pressed.
        if(motionEvent.getAction()==MotionEvent.ACTION_UP ||
                motionEvent.getAction()==MotionEvent.ACTION_OUTSIDE ||
                motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            drawState = DrawState.NORMAL;
            this.invalidate();
        }else {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    drawState = DrawState.NORMAL;
                    this.invalidate();
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                drawState = DrawState.DOWN;
                this.invalidate();
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (drawState){
            case DOWN: drawDown(canvas); break;
            default: drawNormal(canvas); break;
        }
    }

    /**
     * This is an overload, not an override of ActionButton.drawNormal, and onDraw here calls it,
     * so the selected pill is never painted. bounds is empty before the first onSizeChanged, so
     * only the icon shows until then.
     */
    protected void drawNormal(Canvas canvas) {
        paint.setColor(Theme.COLOR_BACKGROUND);
        canvas.drawRect(bounds, paint);
        if(icon!=null) {
            canvas.drawBitmap(icon, iconSource, iconDest, paint);
        }
    }

    @Override
    protected void drawDown(Canvas canvas) {
        paint.setColor(Theme.COLOR);
        // Draws the same pill as the parent's selected look, with the same integer-divided radius.
        float radius = this.getHeight()/2;
        if(floatWeight ==  FLOAT_LEFT) {
            canvas.drawRect(radius, 0, this.getWidth(), this.getHeight(), paint);
            canvas.drawCircle(radius,radius,radius,paint);
        }

        if(floatWeight== FLOAT_RIGHT) {
            canvas.drawRect(0, 0, this.getWidth()-radius, this.getHeight(), paint);
            canvas.drawCircle(this.getWidth() - radius, radius, radius, paint);
        }

        if(icon!=null) {
            canvas.drawBitmap(icon, iconSource, iconDest, paint);
        }
    }

}
