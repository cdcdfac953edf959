/*
 * A View that shows one frame of a Sprite scaled to its full size, or a yellow rectangle when no
 * sprite is set. Frames change directly or through CountDownTimers: a one-shot forward or reverse
 * run, or a continuous loop. Only one timer runs at a time, because each start cancels the
 * previous one. The paint and bounds are created lazily on the first draw, so the bounds reflect
 * the size at that moment.
 */
package com.ixrobex.counter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

public class SpriteView extends View {
    Sprite sprite;

    private int frame;

    private CountDownTimer animTimer;

    private Rect bounds;
    private Paint paint;

    private boolean isAnimating;

    public SpriteView(final Context context) {
        super(context);
    }

    public SpriteView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SpriteView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public SpriteView setSprite(final Sprite s) {
        sprite = s;
        return this;
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // Created on first draw so the size is known; later resizes do not update these bounds.
        bounds = new Rect(0, 0, getWidth(), getHeight());
    }

    public void setCurrentFrame(final int frame) {
        this.frame = frame;

        // Clamps to 0..last frame; a sprite must be set before this is called.
        if (this.frame > sprite.getLastFrame()) {
            this.frame = sprite.getLastFrame();
        }

        if (this.frame < 0) {
            this.frame = 0;
        }

        invalidate();
    }

    public void setLastFrame() {
        frame = sprite.getLastFrame();
        invalidate();
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public int getCurrentFrame() {
        return frame;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (paint == null) {
            init();
        }

        if (sprite != null) {
            sprite.draw(canvas, paint, bounds, frame);
        } else {
            paint.setColor(Color.YELLOW);
            canvas.drawRect(bounds, paint);
        }
    }

    public void reverseAnimation(final int interval, final boolean animateFromPresentFrame) {
        if (animTimer != null) {
            animTimer.cancel();
        }

        // With true the run always restarts from the last frame, otherwise it continues from the
        // current frame, and it returns at once if that frame is already 0.
        if (animateFromPresentFrame) {
            frame = sprite.getLastFrame();
        } else if (frame == 0) {
            return;
        }
        isAnimating = true;
        // The duration allows twice as many ticks as frames, and the run ends early through cancel
        // once frame 0 has been passed; for example, last frame 9 at 50 ms gives a 900 ms timer
        // with 50 ms ticks.
        animTimer = new CountDownTimer(sprite.getLastFrame() * interval * 2, interval) {
            @Override
            public void onTick(final long l) {
                frame--;
                if (frame < 0) {
                    frame = 0;
                    // cancel() skips onFinish, so the run is marked ended here.
                    isAnimating = false;
                    cancel();
                }
                invalidate();
            }

            @Override
            public void onFinish() {
                isAnimating = false;
            }
        }.start();
    }

    public void playAnimation(final int interval, final boolean animateFromPresentFrame) {
        if (animTimer != null) {
            animTimer.cancel();
        }

        // The forward mirror of reverseAnimation: true restarts from frame 0, and false returns at
        // once when already on the last frame.
        if (animateFromPresentFrame) {
            frame = 0;
        } else if (frame == sprite.getLastFrame()) {
            return;
        }
        isAnimating = true;
        animTimer = new CountDownTimer(sprite.getLastFrame() * interval * 2, interval) {
            @Override
            public void onTick(final long l) {
                frame++;
                if (frame > sprite.getLastFrame()) {
                    frame = sprite.getLastFrame();
                    // cancel skips onFinish, so the run is marked ended here.
                    isAnimating = false;
                    cancel();
                }
                invalidate();
            }

            @Override
            public void onFinish() {
                isAnimating = false;
            }
        }.start();
    }

    public SpriteView playContinuousAnimation(final int interval) {
        if (animTimer != null) animTimer.cancel();
        // The cancelled timer is dropped, so that a new one is started below.
        animTimer = null;

        if (sprite != null) {
            if (animTimer == null) {
                isAnimating = true;
                // A one-interval timer that restarts itself from onFinish, advancing one frame
                // each time and wrapping to 0 after the last one; it loops until another animation
                // call or stopAnimation cancels it.
                animTimer = new CountDownTimer(interval, interval) {
                    @Override
                    public void onTick(final long l) {
                    }

                    @Override
                    public void onFinish() {
                        frame++;
                        if (frame > sprite.getLastFrame()) {
                            frame = 0;
                        }
                        invalidate();
                        start();
                    }
                }.start();
            }
        }
        return this;
    }

    public SpriteView stopAnimation() {
        if (animTimer != null) animTimer.cancel();
        // Resets to frame 0 without invalidating, so the reset frame shows on the next redraw.
        frame = 0;
        isAnimating = false;
        return this;
    }
}
