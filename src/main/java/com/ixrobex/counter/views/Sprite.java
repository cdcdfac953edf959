/*
 * A sprite sheet whose frames sit side by side horizontally, each frameSize pixels wide and as
 * tall as the whole bitmap. Bitmaps are loaded from the app assets. The draw method selects a
 * frame's source rectangle in the shared viewPort and scales it onto a destination rectangle.
 */
package com.ixrobex.counter.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Sprite {
    private Bitmap bmp;
    private int frames;
    private int frameHeight;
    /**
     * Frame width in pixels; the one-argument constructor assumes this default of 128.
     */
    private int frameSize = 128;
    private Rect viewPort = new Rect();

    public Sprite(final Bitmap bitmap) {
        // With a null bitmap the fields stay at their defaults, so frames is 0 and getLastFrame
        // returns -1.
        if (bitmap == null) {
            Log.i("TAG", "Bitmap could not be set (null) - SPRITE");
        } else {
            bmp = bitmap;
            // Shifting right by 7 divides by 128, for example a 640-pixel-wide sheet gives 5
            // frames.
            frames = bmp.getWidth() >> 7;
            frameHeight = bmp.getHeight();
        }
    }

    public Sprite(final Bitmap bitmap, final int size) {
        bmp = bitmap;
        frameSize = size;
        // Integer division drops a partial trailing frame, for example 300 wide with size 128
        // gives 2 frames.
        frames = bmp.getWidth() / frameSize;
        frameHeight = bmp.getHeight();
    }

    /**
     * Returns null if the asset cannot be opened or decoded, and load then builds an empty Sprite
     * from it.
     */
    public static Bitmap loadBmp(final Context context, final String bmpName) {
        final AssetManager assetManager = context.getAssets();
        InputStream inputStream;

        Bitmap bmp = null;

        try {
            inputStream = assetManager.open(bmpName);
            bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            Log.i("TAG", "[AssetManager:" + bmpName + " loaded successfully]");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    public static Sprite load(final Context context, final String bmpName) {
        return new Sprite(loadBmp(context, bmpName));
    }

    public Rect getFrame(final int frame) {
        // Frame n spans x from n * frameSize to (n + 1) * frameSize, for example frame 2 at size
        // 128 covers 256..384; the frame number is not range-checked.
        viewPort.set(frame * frameSize, 0, frame * frameSize + frameSize, frameHeight);
        // The same Rect is returned on every call, so the next getFrame, setFrame or draw
        // overwrites it.
        return viewPort;
    }

    public void setFrame(final int frame) {
        viewPort.set(frame * frameSize, 0, frame * frameSize + frameSize, frameHeight);
    }

    public void draw(final Canvas canvas, final Paint paint, final Rect destination, final int frame) {
        setFrame(frame);
        //the source rectangle is the viewPort (rectangle of the sprite frame)
        canvas.drawBitmap(bmp, viewPort, destination, paint);
    }

    public int getFrames() {
        return frames;
    }

    public int getLastFrame() {
        return frames - 1;
    }
}
