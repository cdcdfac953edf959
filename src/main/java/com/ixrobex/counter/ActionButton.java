/*
 * Custom view that paints a button whose pressed and selected looks are a circle or a pill (a
 * rectangle plus a semicircle) anchored at the left or right end, as floatWeight chooses. An
 * optional icon is drawn in a square whose side equals the height, at that same end. The view is
 * its own touch listener: touch events set drawState and invalidate, and onDraw picks the painter
 * from drawState and the selected flag. onSizeChanged keeps bounds and the icon square in step
 * with the view size by calling setImage again.
 */
package com.ixrobex.counter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Action buttons for List Items
 * Has custom ondraw and ontouch method.
 *
 * Has normal drawing method and animations.
 *
 * Basic Touch and UP gestures with draw states only when inside { bounds }
 */
public class ActionButton extends View implements View.OnTouchListener {

    /**
     * These values anchor the shapes and the icon to one end; any other floatWeight makes setImage
     * and the shape painters skip their anchored drawing.
     */
    public static final int FLOAT_LEFT = 0;
    public static final int FLOAT_RIGHT = 1;

    protected static enum DrawState {
        DOWN, ANIMATE, NORMAL
    }

    /**
     * While true, drawNormal paints the filled pill, and onTouch consumes every event without
     * changing drawState.
     */
    public boolean selected = false;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int floatWeight = FLOAT_LEFT;
    protected Bitmap icon = null;
    protected RectF iconDest = new RectF();
    protected Rect iconSource = new Rect();
    protected Rect bounds = new Rect();

    private float expansionRate = 1.2f;
    private float currentExpansion = 0;
    private float circleRadius;
    private int maxExpansion;
    private boolean isAnimating = false;

    protected DrawState drawState = DrawState.NORMAL;

    public ActionButton(Context context) {
        super(context);
        this.setOnTouchListener(this);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnTouchListener(this);
    }

    public void setFloatWeight(int weight) {
        this.floatWeight = weight;
    }

    /**
     * The bitmap must not be null, since its width is read at once. The destination square depends
     * on the current size: before layout getHeight() is 0 and the square is empty, which
     * onSizeChanged corrects later. With a 300 by 100 view, FLOAT_RIGHT gives the square 200,0 to
     * 300,100.
     */
    public void setImage(Bitmap icon) {
        this.icon = icon;
        this.iconSource.set(0, 0, icon.getWidth(), icon.getHeight());
        if (floatWeight == FLOAT_LEFT) {
            this.iconDest.set(0, 0, this.getHeight(), this.getHeight());
        }
        if (floatWeight == FLOAT_RIGHT) {
            this.iconDest.set(this.getWidth() - this.getHeight(), 0, this.getWidth(), this.getHeight());
        }
        invalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event to the view's own handling, so clicks still fire; when
        // selected, the listener returns true, and both the pressed look and the click are
        // withheld.
        if (!selected) {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    drawState = DrawState.NORMAL;
                    invalidate();
                    return false;
                }
            }

            // Lifting outside the bounds resets the look and returns true, so the view's own
            // handler never sees the UP and performs no click; lifting inside sets ANIMATE, which
            // onDraw paints like NORMAL.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (!bounds.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    drawState = DrawState.NORMAL;
                    invalidate();
                    return true;
                }
                drawState = DrawState.ANIMATE;
                this.invalidate();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                drawState = DrawState.DOWN;
                this.invalidate();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (icon != null) {
            this.setImage(icon);
        }
        bounds.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (drawState) {
            case DOWN:
                drawDown(canvas);
                break;
            default:
                drawNormal(selected, canvas);
                break;
        }

    }

    protected void drawNormal(boolean selected, Canvas canvas) {
        if (selected) {
            paint.setColor(Theme.COLOR);
            // The division is done on integers before the float conversion, so a height of 101
            // gives a radius of 50.
            float radius = this.getHeight() / 2;
            // The pill is a rectangle from the circle's centre to the far edge plus a full circle
            // at the anchored end.
            if (floatWeight == FLOAT_LEFT) {
                canvas.drawRect(radius, 0, this.getWidth(), this.getHeight(), paint);
                canvas.drawCircle(radius, radius, radius, paint);
            }

            if (floatWeight == FLOAT_RIGHT) {
                canvas.drawRect(0, 0, this.getWidth() - radius, this.getHeight(), paint);
                canvas.drawCircle(this.getWidth() - radius, radius, radius, paint);
            }
        } else {
            paint.setColor(Theme.COLOR_BACKGROUND);
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
        }

        if (icon != null) {
            canvas.drawBitmap(icon, iconSource, iconDest, paint);
        }
    }

    protected void drawDown(Canvas canvas) {
        paint.setColor(Theme.COLOR);
        float radius = this.getHeight() / 2;
        if (floatWeight == FLOAT_LEFT) {
            canvas.drawCircle(radius, radius, radius, paint);
        }
        if (floatWeight == FLOAT_RIGHT) {
            canvas.drawCircle(this.getWidth() - radius, radius, radius, paint);
        }
        if (icon != null) {
            canvas.drawBitmap(icon, iconSource, iconDest, paint);
        }
    }

    /**
     * Starts a 400 ms timer ticking every 10 ms, about 40 ticks, and isAnimating lets only one
     * timer run at a time. Each tick widens the bar by expansionRate and requests a redraw, and
     * onFinish returns drawState to NORMAL.
     */
    protected void drawAnimation(final Canvas canvas) {

        if (!isAnimating) {
            circleRadius = this.getHeight() / 2;
            currentExpansion = circleRadius;
            maxExpansion = (int) (this.getWidth() - circleRadius);
            paint.setColor(Theme.COLOR);
            isAnimating = true;

            new CountDownTimer(400, 10) {

                @Override
                public void onTick(long l) {
                    currentExpansion *= expansionRate;
                    if (floatWeight == FLOAT_LEFT) {
                        canvas.drawCircle(circleRadius, circleRadius, circleRadius, paint);
                        canvas.drawRect(circleRadius, 0, currentExpansion, getHeight(), paint);
                    }
                    if (floatWeight == FLOAT_RIGHT) {
                        canvas.drawCircle(getWidth() - circleRadius, circleRadius, circleRadius, paint);
                        canvas.drawRect(getWidth() - currentExpansion - circleRadius, 0, getWidth() - circleRadius, getHeight(), paint);
                    }
                    if (icon != null) {
                        canvas.drawBitmap(icon, iconSource, iconDest, paint);
                    }
                    invalidate();
                }

                @Override
                public void onFinish() {
                    isAnimating = false;
                    drawState = DrawState.NORMAL;
                }
            }.start();

        }
    }

    public void toggleSelected() {
        this.selected = !this.selected;
        invalidate();
    }
}
