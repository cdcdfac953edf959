/*
 * A custom View that draws progress as a pie wedge over a grey background sector and can
 * optionally cover the center with a mask circle to leave a ring. Progress is a fraction of the
 * configured arc. It is set directly or animated by a 16 ms CountDownTimer that moves it 1/36 per
 * tick toward a target. Size, arc and colors come from XML attributes in the two-argument
 * constructor, and the bounds are taken once from the first draw with a nonzero width.
 */
package com.ixrobex.counter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import com.ixrobex.counter.R;

public class ArcedProgress extends View {
    private float progress = 0;

    private CountDownTimer animationTimer;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();

    private int arcStart = 0;
    private int arcEnd = 360;
    private int arcOffset = 0;
    /**
     * Sweep in degrees; the XML constructor recomputes it after reading arcStart and arcEnd,
     * because this initializer only sees the defaults (360).
     */
    private int totalArc = arcEnd - arcStart;
    private int maskColor = Color.parseColor("#FFFFFF");
    private int progressColor = Color.parseColor("#FF0000");
    private int progressBackground = Color.parseColor("#B6B6B6");
    private float strokeWidth;
    /**
     * The value the animation timer steps toward; progress is the value currently drawn.
     */
    private float targetProgress = 0;

    public ArcedProgress(Context context) {
        super(context);
    }

    public ArcedProgress(Context context, AttributeSet attr) {
        super(context, attr);

        // Each attribute falls back to the field default when it is absent from the layout; the
        // TypedArray must be recycled, hence the finally.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attr, R.styleable.ArcedProgress, 0, 0);
        try {
            progress = a.getFloat(R.styleable.ArcedProgress_progress, 0);
            arcOffset = a.getInt(R.styleable.ArcedProgress_arcOffset, 0);
            arcStart = a.getInt(R.styleable.ArcedProgress_arcStart, 0);
            arcEnd = a.getInt(R.styleable.ArcedProgress_arcEnd, 360);
            strokeWidth = a.getDimension(R.styleable.ArcedProgress_strokeWidth, 0);
            totalArc = arcEnd - arcStart;
            progressColor = a.getColor(R.styleable.ArcedProgress_progressColor, progressColor);
            progressBackground = a.getColor(R.styleable.ArcedProgress_progressBackgroundColor, progressBackground);
            maskColor = a.getColor(R.styleable.ArcedProgress_maskColor, maskColor);
        } finally {
            a.recycle();
        }
    }

    /**
     * Not clamped, so a value above 1 sweeps past totalArc and a negative value sweeps backwards.
     */
    public void setProgress(final float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgress(final float progress, final boolean animate) {
        if (!animate) {
            setProgress(progress);
        } else {
            targetProgress = progress;
            // One timer is reused: a running one is cancelled and restarted toward the new target,
            // and it is only created on the first animated call.
            if (animationTimer != null) {
                animationTimer.cancel();
            } else {
                makeTimer();
            }
            animationTimer.start();
        }
    }


    private void makeTimer() {
        // Equal duration and interval give a single 16 ms frame; onFinish moves one step and
        // restarts the timer until the target is reached. From 0 to 0.5 that is 18 steps of 1/36,
        // about 18 frames or roughly 0.3 s.
        animationTimer = new CountDownTimer(16, 16) {
            @Override
            public void onTick(final long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (targetProgress < progress) {
                    setProgress(progress - (float)1/36);
                } else if (targetProgress > progress) {
                    setProgress(progress + (float)1/36);
                }

                // Snaps to the target once it is within one step, so float rounding cannot leave
                // progress oscillating around it.
                if (Math.abs(progress - targetProgress) < (float)1/36) {
                    setProgress(targetProgress);
                }

                if (targetProgress != progress) {
                    start();
                }
            }
        };
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are set only once, from the first draw after layout, and later size changes do
        // not update them.
        if (bounds.width() == 0 && getWidth() > 0) {
            bounds.set(0, 0, getWidth(), getHeight());
        }
        drawProgress(canvas);
    }


    private void drawProgress(final Canvas canvas) {
        paint.setColor(progressBackground);
        // useCenter true draws filled wedges from the center, not just the arc lines; the
        // background always covers the full totalArc.
        canvas.drawArc(bounds, arcStart + arcOffset, totalArc, true, paint);

        paint.setColor(progressColor);

        // The sweep is totalArc scaled by progress, for example 270 degrees times 0.5 gives a
        // 135-degree wedge.
        canvas.drawArc(bounds, arcStart + arcOffset, totalArc * progress, true, paint);

        if (strokeWidth > 0) {
            paint.setColor(maskColor);
            // The mask circle is inset by strokeWidth from the edge, so only a ring strokeWidth
            // thick stays visible.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2 - strokeWidth, paint);
        }
    }

    /**
     * These color setters do not invalidate, so a new color appears on the next redraw.
     */
    public ArcedProgress setMaskColor(final int maskColor) {
        this.maskColor = maskColor;
        return this;
    }

    public ArcedProgress setProgressColor(final int progressColor) {
        this.progressColor = progressColor;
        return this;
    }

    public ArcedProgress setProgressBackgroundColor(final int progressBackground) {
        this.progressBackground = progressBackground;
        return this;
    }
}
