package org.talleria.nirnay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): brings up the calendar service stand-in on 127.0.0.1, launches Splash as the
 * launcher intent does, lets it run until MainActivity shows, prints the main screen and writes a
 * PNG of it to target/main-window.png. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity main = Harness.start();
        System.out.println("Title:    " + text(main, R.id.tbtvtitle));
        System.out.println("Subtitle: " + text(main, R.id.tbtvtitle2));
        System.out.println("Day row:  " + text(main, R.id.tvCalDate) + " | " + text(main, R.id.tvCalTithi)
                + " | " + text(main, R.id.tvCalText) + " | " + text(main, R.id.tvCalEvents));

        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-window.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window:   " + png.getAbsolutePath());
    }

    private static String text(MainActivity main, int id) {
        TextView view = main.findViewById(id);
        return view == null ? "-" : String.valueOf(view.getText());
    }
}
