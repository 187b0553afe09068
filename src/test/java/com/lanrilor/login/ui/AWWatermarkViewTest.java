package com.lanrilor.login.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AWWatermarkViewTest {

    @Test
    public void textSetAfterLayoutDrawsAScreenfulOfCopies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AWWatermarkView view = new AWWatermarkView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        view.setText("Internal use only");
        shadowOf(Looper.getMainLooper()).idle();

        int[] copies = {0};
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                // one translate per copy; a screen holds a handful
                if (++copies[0] > 1000) throw new AssertionError("more than 1000 copies drawn");
            }
        };
        view.draw(canvas);
        assertTrue(copies[0] > 0);
    }
}
