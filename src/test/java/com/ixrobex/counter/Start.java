package com.ixrobex.counter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ixrobex.counter.activities.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: boots HomeScreen on a fresh install, prints what the screen shows and saves
 * a picture of the window as target/home_screen.png.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();

        System.out.println("Counter: " + ((TextView) home.findViewById(R.id.tv_counter_name)).getText());
        System.out.println("Value:   " + ((TextView) ((TextSwitcher) home.findViewById(R.id.ts_counter_value)).getCurrentView()).getText());
        System.out.println("Group:   " + ((TextView) home.findViewById(R.id.tv_home_group_name)).getText());

        View window = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home_screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/home_screen.png");
    }
}
