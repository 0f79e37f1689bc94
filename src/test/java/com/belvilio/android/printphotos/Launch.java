package com.belvilio.android.printphotos;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belvilio.android.printphotos.activities.PrintPhotos;
import com.belvilio.android.printphotosfull.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run only on request (README): PrintPhotos from the manifest's launcher intent, against
 * the print service at -Dprintphotos.host. With -Dalbum and -Dpassword it saves them in Settings as
 * a person would. After the service has answered, the screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        PrintPhotos activity = AppTestCase.launch().get();
        if (System.getProperty("album") != null) {
            ((EditText) activity.findViewById(R.id.album_text)).setText(System.getProperty("album"));
            ((EditText) activity.findViewById(R.id.password_text)).setText(System.getProperty("password"));
            activity.findViewById(R.id.setting_button).performClick();
        }
        // 60 rounds of 50 ms let the looper run for about 3 seconds while the service answers. No
        // condition is checked.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setup, and that size becomes the size of the
        // picture.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }
}
