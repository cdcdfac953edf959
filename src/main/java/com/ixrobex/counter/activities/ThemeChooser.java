/*
 * Lets the user pick an accent color, a background style and a text size, and previews each choice
 * live on this screen. onCreate loads the saved MetroTheme, builds the controls from it, then
 * applies it. Every later choice (a color tile, a background button, a returned image) edits the
 * one shared theme object and calls setTheme. setTheme fades colors through animateToColor and
 * switches the indicator images. The text size lives only in textSizeProgress and is scaled from
 * the preview's base size. onPause writes the theme to its file and the size to the default shared
 * preferences.
 */
package com.ixrobex.counter.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrobex.counter.R;
import com.ixrobex.counter.model.MetroTheme;
import com.ixrobex.counter.model.MetroThemeColorItem;
import com.ixrobex.counter.util.Device;
import com.ixrobex.counter.views.DaisySeekBar;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;


/**
 * Implements Themes so the theme being edited can be read back through getMetroTheme, and acts as
 * the listener for the background buttons, the size seek bar and each color tile.
 */
public class ThemeChooser extends AppCompatActivity implements Themes, View.OnClickListener,
        DaisySeekBar.ProgressChangeListener, MetroThemeColorItem.Listener {


    /**
     * Loaded in onCreate before setupUI, which reads its accent index; all handlers mutate this
     * one instance and onPause saves it.
     */
    private MetroTheme theme;
    private ArrayList<MetroThemeColorItem> colorItems = new ArrayList<>();
    /**
     * Index into MetroTheme.ACCENT_COLORS of the tile currently marked as selected.
     */
    private int currentSelection;
    /**
     * Preview's base text size in pixels, read once from the layout before any scaling, so
     * multipliers are always applied to it and never compound.
     */
    private float textSize;
    private float textSizeMultiplier;
    /**
     * Raw seek bar value, persisted under "text_size" and read back with a default of 0.
     */
    private float textSizeProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_chooser);
        // Must run before setupUI, which reads the accent color index from theme, and before
        // setTheme.
        loadTheme();
        setupUI();
        setTheme(theme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The recents-screen entry uses the accent color for its header; TaskDescription
            // exists from API 21.
            ActivityManager.TaskDescription desc = new ActivityManager.TaskDescription("Counter - Theme Chooser", null, theme.getAccentColor());
            setTaskDescription(desc);
        }
    }

    private void setupUI() {
        findViewById(R.id.btn_theme_bck_vibrant).setOnClickListener(this);
        findViewById(R.id.btn_theme_bck_dark).setOnClickListener(this);
        findViewById(R.id.btn_theme_bck_light).setOnClickListener(this);
        findViewById(R.id.btn_theme_bck_img).setOnClickListener(this);
        textSize = ((TextView) findViewById(R.id.tv_preview)).getTextSize();
        textSizeProgress = PreferenceManager.getDefaultSharedPreferences(this).getFloat("text_size", 0);

        Bitmap[] pb = {
                BitmapFactory.decodeResource(getResources(), R.drawable.bmp_pb_default),
                BitmapFactory.decodeResource(getResources(), R.drawable.bmp_pb_progress),
                BitmapFactory.decodeResource(getResources(), R.drawable.bmp_pb_current),
                BitmapFactory.decodeResource(getResources(), R.drawable.bmp_pb_current_down)
        };

        ((DaisySeekBar) findViewById(R.id.sb_text_size))
                .setListener(this)
                .setProgressBitmaps(pb)
                .setProgress(textSizeProgress);
        // Applies the saved size once at startup. The null seek bar and false flags mark this as
        // not a user drag, and down=false leaves the scroll view free to intercept touches.
        onProgressChanged(null, textSizeProgress, false, false);
        currentSelection = theme.getAccentColorIndex();
        GridLayout contColors = (GridLayout) findViewById(R.id.cont_colors);
        // Tile size is the screen width minus both margins, divided by the column count, then
        // capped at the maximum dimension. For example, a 1080 px screen with 16 px margins and 5
        // columns gives (1080 − 32) / 5 = 209.6, which is truncated to 209 when passed in.
        float gridItemSize = (Device.getScreenDimensions(this).x - getResources().getDimension(R.dimen.grid_margin) * 2) / contColors.getColumnCount();
        float gridItemMaxSize = getResources().getDimension(R.dimen.grid_item_max_size);
        if (gridItemSize > gridItemMaxSize)
            gridItemSize = gridItemMaxSize;
        for (int i = 0; i < MetroTheme.ACCENT_COLORS.length; i++) {
            // Each tile gets the current selection so it can draw itself as selected when its
            // index matches; the ViewGroup passed is the same grid the tile's root is then added
            // to.
            colorItems.add(new MetroThemeColorItem(i, MetroTheme.getColor(i), getLayoutInflater(), (ViewGroup) findViewById(R.id.cont_colors), currentSelection, this, (int) gridItemSize));
            contColors.addView(colorItems.get(i).getRootView());
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_in);
            // Staggers the scale-in by 50 ms per tile, so tile 4 starts 200 ms after tile 0.
            anim.setStartOffset(i * 50);
            colorItems.get(i).getRootView().startAnimation(anim);
        }
    }


    @Override
    public void onItemClicked(MetroThemeColorItem item) {
        // The theme stores the index, and setTheme then fades the previews to the new accent.
        theme.setAccentColor(item.getIndex());
        setTheme(theme);
        currentSelection = item.getIndex();
        // Only the tile whose index equals the new selection is marked; every other tile is
        // cleared.
        for (MetroThemeColorItem mtci : colorItems)
            mtci.setSelected(mtci.getIndex() == currentSelection);
    }

    @Override
    public void onProgressChanged(DaisySeekBar dSeekBar, float progress, boolean fromUser, boolean down) {
        // Maps progress linearly onto a scale of the base size: 0 gives 0.75, 0.5 gives 1.0 and 1
        // gives 1.25, shown as 75%, 100% and 125%.
        textSizeMultiplier = 0.75f + 0.5f * progress;
        // Stored so onPause persists the latest value. While the thumb is held (down is true), the
        // scroll view is told not to intercept touches, so dragging the thumb is not taken over as
        // a scroll.
        textSizeProgress = progress;
        ((TextView) findViewById(R.id.tv_preview)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * textSizeMultiplier);
        ((TextView) findViewById(R.id.tv_text_size)).setText((int) (100 * textSizeMultiplier) + "%");
        ((ScrollView) findViewById(R.id.scroll_view)).requestDisallowInterceptTouchEvent(down);
    }

    @Override
    public void onClick(View view) {
        // The checks are independent ifs keyed on the view id; a click from any other view changes
        // nothing but still reapplies the theme below.
        if (view.getId() == R.id.btn_theme_bck_vibrant)
            theme.setBackgroundType(MetroTheme.BACKGROUND_VIBRANT);
        if (view.getId() == R.id.btn_theme_bck_dark)
            theme.setBackgroundType(MetroTheme.BACKGROUND_DARK);
        if (view.getId() == R.id.btn_theme_bck_light)
            theme.setBackgroundType(MetroTheme.BACKGROUND_LIGHT);
        if (view.getId() == R.id.btn_theme_bck_img) {
            // The image type is set before the picker returns. onActivityResult falls back to dark
            // if no image arrives. Request code 123 must match there.
            theme.setBackgroundType(MetroTheme.BACKGROUND_IMAGE);
            startActivityForResult(new Intent()
                    .setAction(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 123);
        }
        // Also runs for the image button before the picker returns, so the preview shows the
        // current static background image, or black if none is loaded.
        setTheme(theme);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Theme persistence is delegated to MetroTheme; loadTheme reads it back through
        // MetroTheme.loadFromFile.
        MetroTheme.saveToFile(this, theme);
        // commit writes synchronously, so the size is stored by the time this call returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("text_size", textSizeProgress).commit();
    }

    /**
     * Fades one color property of view from its current value to newColor over at most 600 ms by
     * stepping each RGB channel on a 16 ms timer. property is compared against "backgroundColor"
     * and "textColor". Alpha is not animated, since Color.rgb always yields an opaque color.
     */
    private void animateToColor(final View view, final String property, final int newColor) {

        int old = 0;
        // If the background is not a ColorDrawable, for example a BitmapDrawable left by image
        // mode, the cast fails and the fade starts from black.
        try {
            if (property.equals("backgroundColor"))
                old = ((ColorDrawable) view.getBackground()).getColor();
            if (property.equals("textColor"))
                old = ((TextView) view).getCurrentTextColor();
        } catch (Exception e) {
            old = Color.BLACK;
        }
        final int[] from = {Color.red(old), Color.green(old), Color.blue(old)};
        final int[] to = {Color.red(newColor), Color.green(newColor), Color.blue(newColor)};
        // Each step is 1/9.375 of the channel distance, and at least 1, so about 10 ticks (about
        // 160 ms) cover it. For example, 0 to 255 moves in steps of 27 and is clamped at 255 on the
        // 10th tick.
        final float[] animSpeed = {
                Math.max(1, Math.abs(from[0] - to[0]) / 9.375f),
                Math.max(1, Math.abs(from[1] - to[1]) / 9.375f),
                Math.max(1, Math.abs(from[2] - to[2]) / 9.375f)
        };

        // 600 ms at 16 ms gives up to about 37 ticks; once a channel hits its target its speed is
        // 0 and it stays there for the remaining ticks. Each call runs its own timer.
        new CountDownTimer(600, 16) {
            @Override
            public void onTick(long l) {
                for (int i = 0; i < to.length; i++) {
                    // from is an int[], so += with a float step truncates the result; the
                    // overshoot check clamps the last step to the target.
                    if (to[i] > from[i]) {
                        from[i] += animSpeed[i];
                        if (from[i] > to[i]) {
                            from[i] = to[i];
                            animSpeed[i] = 0;
                        }
                    }
                    if (to[i] < from[i]) {
                        from[i] -= animSpeed[i];
                        if (from[i] < to[i]) {
                            animSpeed[i] = 0;
                            from[i] = to[i];
                        }
                    }
                }
                // The whole color is reapplied on every tick, even after all channels have
                // arrived.
                int tempColor = Color.rgb(from[0], from[1], from[2]);
                // getActionBar is the framework action bar, not the support one; when it returns
                // null this step is skipped.
                if (getActionBar() != null)
                    getActionBar().setBackgroundDrawable(new ColorDrawable(tempColor));
                if (property.equals("backgroundColor"))
                    view.setBackgroundColor(tempColor);
                if (property.equals("textColor"))
                    ((TextView) view).setTextColor(tempColor);
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Applies theme to the preview in one of four branches chosen by background type. Each branch
     * shows exactly one of the four iv_bck_* indicator images and hides the others, and the mask
     * view is visible only in image mode.
     */
    @Override
    public void setTheme(MetroTheme theme) {
        System.out.println("Setting theme for theme chooser activity");
        // Vibrant: the accent fills both the root and the preview panel, with white preview text.
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_VIBRANT) {
            animateToColor(findViewById(R.id.root), "backgroundColor", theme.getAccentColor());
            animateToColor(findViewById(R.id.cont_theme_background_preview), "backgroundColor", theme.getAccentColor());
            animateToColor(findViewById(R.id.tv_preview), "textColor", Color.WHITE);
            findViewById(R.id.iv_background_mask).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_vibrant).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_bck_dark).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_light).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_img).setVisibility(View.GONE);
        }
        // Dark: black backgrounds with accent-colored text.
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_DARK) {
            animateToColor(findViewById(R.id.root), "backgroundColor", Color.BLACK);
            animateToColor(findViewById(R.id.cont_theme_background_preview), "backgroundColor", Color.BLACK);
            animateToColor(findViewById(R.id.tv_preview), "textColor", theme.getAccentColor());
            findViewById(R.id.iv_background_mask).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_vibrant).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_dark).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_bck_light).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_img).setVisibility(View.GONE);
        }
        // Light: an accent root around a light grey preview panel, with accent text.
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_LIGHT) {
            animateToColor(findViewById(R.id.root), "backgroundColor", theme.getAccentColor());
            animateToColor(findViewById(R.id.cont_theme_background_preview), "backgroundColor", Color.parseColor("#ececec"));
            animateToColor(findViewById(R.id.tv_preview), "textColor", theme.getAccentColor());
            findViewById(R.id.iv_background_mask).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_vibrant).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_light).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_bck_dark).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_img).setVisibility(View.GONE);
        }
        // Image: the root background is replaced outright rather than faded.
        if (theme.getBackgroundType() == MetroTheme.BACKGROUND_IMAGE) {
            animateToColor(findViewById(R.id.tv_preview), "textColor", Color.WHITE);
            findViewById(R.id.iv_background_mask).setVisibility(View.VISIBLE);

            // setBackground exists only from API 16; older versions use the deprecated
            // setBackgroundDrawable.
            if (MetroTheme.backgroundImage != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    findViewById(R.id.root).setBackground(new BitmapDrawable(getResources(), MetroTheme.backgroundImage));
                else
                    findViewById(R.id.root).setBackgroundDrawable(new BitmapDrawable(getResources(), MetroTheme.backgroundImage));
            else
                findViewById(R.id.root).setBackgroundColor(Color.BLACK);

            findViewById(R.id.iv_bck_vibrant).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_dark).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_light).setVisibility(View.GONE);
            findViewById(R.id.iv_bck_img).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The last decoded picker image, also placed in the static MetroTheme.backgroundImage that
     * setTheme reads.
     */
    private Bitmap bitmap;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled pick, takes the else branch and sets the dark
        // background.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            try {
                // The size is read first, so that a camera photo is decoded at about the screen's
                // size: the sample size is the larger of the width and height ratios, which the
                // decoder rounds down to a power of two.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated. That read uses up the stream, so a second stream is opened
                // for the real decode.
                options.inJustDecodeBounds = true;
                InputStream stream = getContentResolver().openInputStream(
                        data.getData());
                BitmapFactory.decodeStream(stream, null, options);
                if (stream != null)
                    stream.close();
                // This is integer division. A 4000 × 3000 photo on a 1080 × 1920 screen gives
                // max(3, 1) = 3, which the decoder rounds to 2. An image smaller than the screen
                // gives 0, which the decoder treats as 1.
                options.inSampleSize = Math.max(options.outWidth / getResources().getDisplayMetrics().widthPixels,
                        options.outHeight / getResources().getDisplayMetrics().heightPixels);
                options.inJustDecodeBounds = false;
                stream = getContentResolver().openInputStream(
                        data.getData());
                bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (stream != null)
                    stream.close();

                if (bitmap != null) {
                    // The previous shared bitmap is recycled only when a new one was decoded, so a
                    // failed decode keeps the old image.
                    if (MetroTheme.backgroundImage != null)
                        MetroTheme.backgroundImage.recycle();
                    MetroTheme.backgroundImage = bitmap;
                }

                // Saved as PNG to app-private storage under "background_image"; PNG is lossless,
                // so the quality of 100 has no effect. Any exception in this block is caught and
                // logged, and the theme keeps its image type.
                FileOutputStream out = openFileOutput("background_image", Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                System.out.println("Bitmap saved to file!");

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("ERROR Could not load bitmap for background");
            }
        } else {
            theme.setBackgroundType(MetroTheme.BACKGROUND_DARK);
        }
        // On success the type is still image from onClick, so setTheme now binds the root to the
        // new bitmap.
        setTheme(theme);
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public MetroTheme getMetroTheme() {
        return theme;
    }

    @Override
    public void loadTheme() {
        // Replaces the field with a fresh instance read by MetroTheme, which all the activity's
        // handlers then work on.
        theme = MetroTheme.loadFromFile(this);
    }

}
