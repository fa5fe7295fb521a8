/*
 * Runs as a Robolectric test. It prepares the host and location through AppTestBase, brings
 * MainActivity through its full start with setup(), then polls until the feed has rows or 8
 * seconds pass. The decor view is then measured and laid out at a fixed 1080 by 1920, walked for
 * visible texts and drawn into a bitmap saved as a PNG.
 */
package com.syvavik.yak;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would, with the host's part done here: a network, both location
 * providers and a fix at -Dlat, -Dlon. Prints the texts on screen and writes target/screen.png.
 * Run it with the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppTestBase.setUpHost(RuntimeEnvironment.getApplication());
        // These defaults apply when -Dlat or -Dlon is not given.
        AppTestBase.moveTo(RuntimeEnvironment.getApplication(),
                Double.parseDouble(System.getProperty("lat", "48.8566")), Double.parseDouble(System.getProperty("lon", "2.3522")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView feed = (ListView) activity.findViewById(R.id.listView);
        long deadline = System.currentTimeMillis() + 8000;
        // The loop ends on the first row or at the deadline, whichever comes first, and an empty
        // feed is still printed and drawn; the feed's adapter must already be set.
        while (feed.getAdapter().getCount() == 0 && System.currentTimeMillis() < deadline) {
            AppTestBase.idle();
            Thread.sleep(20);
        }
        View screen = activity.getWindow().getDecorView();
        // No real window sizes the view here, so it is measured exactly before layout and drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
