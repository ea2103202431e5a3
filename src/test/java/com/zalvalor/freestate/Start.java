package com.zalvalor.freestate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.PrivateConstants;

import backend.Backend;

import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not one of the tests): starts the replacement backend on the
 * configured ports, launches MainActivity under Robolectric with the real manifest and Global,
 * prints the texts the first screen shows and writes target/start.png. With -Dcode=... it then
 * types that unlock code and continues, and with -Demail=... -Dpassword=... it logs in, printing
 * each screen it reaches (target/start-2.png, target/start-3.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(URI.create(PrivateConstants.apiUrl).getPort(), PrivateConstants.realtimePort);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(main, "start");
            if (System.getProperty("code") != null) {
                ((EditText) main.findViewById(R.id.field1)).setText(System.getProperty("code"));
                main.findViewById(R.id.continuebtn).performClick();
                show(main, "start-2");
            }
            if (System.getProperty("email") != null) {
                ((EditText) main.findViewById(R.id.email)).setText(System.getProperty("email"));
                ((EditText) main.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                main.findViewById(R.id.login).performClick();
                show(main, "start-3");
            }
        } finally {
            backend.stop();
        }
    }

    /** Lets the app's calls come back for two seconds, then prints the screen and draws it. */
    private static void show(Activity main, String name) throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = main.getWindow().getDecorView();
        System.out.println("Screen texts:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + name + ".png");
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
