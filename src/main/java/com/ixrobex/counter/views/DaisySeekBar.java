/*
 * A horizontal seek bar drawn from four bitmaps: bitmap 0 is the track, bitmap 1 the fill, bitmap
 * 2 the knob and bitmap 3 the knob while pressed. Bitmaps must be supplied before the view gets a
 * size, because onSizeChanged builds the destination rectangles from them. Touches set the
 * progress from the finger's x position and notify the listener. A programmatic setProgress is
 * ignored while the finger is down and never notifies.
 */
package com.ixrobex.counter.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DaisySeekBar extends View implements View.OnTouchListener {

    private float progress;

    private Paint paint;

    /**
     * onDraw and init index entries 0 to 3, so the array needs at least four bitmaps.
     */
    private Bitmap[] bmp;

    private Rect[] src;
    private RectF[] dest;
    private ProgressChangeListener listener;
    /**
     * True between a down or move and the release; it selects the pressed knob and blocks outside
     * setProgress calls.
     */
    private boolean down = false;

    public DaisySeekBar(Context context) {
        super(context);
    }

    public DaisySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DaisySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DaisySeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangles are built again for each size, then the fill and the knob are placed.
        init();
        setProgress(progress);
    }

    public DaisySeekBar setListener(final ProgressChangeListener l) {
        listener = l;
        return this;
    }

    public DaisySeekBar setProgressBitmaps(final Bitmap[] bitmaps) {
        bmp = bitmaps;
        return this;
    }

    /**
     * percent is clamped to 0..1 and stored, so onSizeChanged places the knob at it again. Before
     * init there are no rectangles, so the value is only stored.
     */
    private void setProgress(final float percent, final boolean callFromUser, final boolean alertListeners) {
        float p = percent;
        if (p < 0) {
            p = 0;
        }
        if (p > 1) {
            p = 1;
        }

        progress = p;
        if (dest == null) {
            return;
        }

        // The fill end is kept at least one radius from both edges so the round knob stays whole:
        // for width 400 and height 40, p = 0 gives 20 and p = 1 gives 380, with the knob at 0..40
        // and 360..400.
        final float rad = getHeight() / 2.0F;
        float progressWidth = getWidth() * p;

        if (progressWidth < rad) {
            progressWidth = rad;
        }
        if (progressWidth > getWidth() - rad) {
            progressWidth = getWidth() - rad;
        }

        float knobLeft = progressWidth - rad;
        if (knobLeft < 0) knobLeft = 0;
        float knobRight = knobLeft + getHeight();
        if (knobRight > getWidth()) {
            knobRight = getWidth();
            knobLeft = knobRight - getHeight();
        }

        // The fill starts at rad (set in init) and ends at the progress point; the idle and
        // pressed knobs share one position.
        dest[1].right = progressWidth;
        dest[2].set(knobLeft, 0, knobRight, getHeight());
        dest[3].set(knobLeft, 0, knobRight, getHeight());
        invalidate();

        if (listener != null) {
            // The public setProgress passes false here, so only touch-driven changes reach the
            // listener.
            if (alertListeners) {
                listener.onProgressChanged(this, p, callFromUser, down);
            }
        }
    }

    public DaisySeekBar setProgress(final float percent) {
        // While the user drags, outside updates are dropped so they do not fight the finger.
        if (!down) {
            setProgress(percent, false, false);
        }
        return this;
    }

    private void init() {
        // Each source rectangle covers its whole bitmap, so each bitmap is scaled into its
        // destination.
        src = new Rect[bmp.length];
        dest = new RectF[bmp.length];

        for (int q = 0; q < bmp.length; q++) {
            src[q] = new Rect(0, 0, bmp[q].getWidth(), bmp[q].getHeight());
        }

        final int h = getHeight();
        final int w = getWidth();
        final int rad = getHeight() / 2;
        // The track is inset by half the height on each side, where the round knob sits at the
        // ends.
        dest[0] = new RectF(rad, 0, w - rad, h);
        // The fill starts empty, with right before left, until setProgress sets its right edge.
        dest[1] = new RectF(rad, 0, 0, h);
        dest[2] = new RectF(0, 0, h, h);
        dest[3] = new RectF(0, 0, h, h);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // The touch listener is attached only here, so touches are ignored until init has run.
        setOnTouchListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (bmp != null) {
            // A null paint means init has not run yet, for example when bitmaps were set after the
            // last size change.
            if (paint == null) {
                init();
            }

            canvas.drawBitmap(bmp[0], src[0], dest[0], paint);
            canvas.drawBitmap(bmp[1], src[1], dest[1], paint);
            if (!down) {
                canvas.drawBitmap(bmp[2], src[2], dest[2], paint);
            } else {
                canvas.drawBitmap(bmp[3], src[3], dest[3], paint);
            }
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent motionEvent) {
        boolean handled = true;
        // Divided by the width below. Positions outside the view clamp to 0 or 1.
        final int x = (int) motionEvent.getX();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // down is set before the update so the listener sees true for the press and for
                // each move.
                down = true;
                setProgress((float) x / getWidth(), true, true);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // down is cleared first, so the final callback reports the release with down false
                // and the normal knob is drawn.
                down = false;
                setProgress((float) x / getWidth(), true, true);
                invalidate();
            default:
                handled = false;
        }
        return handled;
    }

    public interface ProgressChangeListener {
        /**
         * fromUser is true for touch-driven changes; down tells whether the finger is still
         * pressed.
         */
        void onProgressChanged(final DaisySeekBar seek, final float percent, final boolean fromUser, final boolean down);
    }

}
