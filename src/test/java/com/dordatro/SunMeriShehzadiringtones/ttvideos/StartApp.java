/*
 * Launches the player activity and checks that the rows on screen show, in order, the titles of
 * the track_titles string array, printing each. It then draws the whole window into a bitmap with
 * native graphics and saves it as target/start.png.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app as the phone would: the launcher activity with its bound services. Prints the
 * title of each row on screen and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Audioplayer_1600676064_3a35e56246 activity = new AppHost().launch();

        List<String> rows = new ArrayList<>();
        for (View row : AppHost.rows(activity)) {
            // The title is read from each row's row_title view; a row without it would throw here.
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        for (String title : rows) {
            System.out.println(title);
        }
        assertEquals(Arrays.asList(activity.getResources().getStringArray(
                R.array.Audioplayer_1600676064_3a35e56246_track_titles)), rows);

        View root = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target first so the stream can open; try-with-resources closes it after the PNG
        // is written.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
