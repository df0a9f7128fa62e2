/*
 * Starts the data server on port 8765 and takes MainActivity through its full lifecycle with
 * setup. It treats an enabled connect button as the sign that loading has ended. Native graphics
 * mode lets the drawn bitmap hold the window's rendered pixels.
 */
package com.telroto.ariavpn.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apistub.ApiServer;

/**
 * The start: plays the host. It serves stubs/api-data with the web API stand-in, opens
 * MainActivity, waits for the server list, prints what the screen shows and saves
 * target/screenshot.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(new File("stubs/api-data"), 8765);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Polls with MainActivityTest's shared helper, which runs the main looper and fails
            // after ten seconds.
            MainActivityTest.waitFor(() -> activity.connectButton.isEnabled());
            View root = activity.getWindow().getDecorView();
            print(root);
            // Sized from the decor view after setup; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        } finally {
            // Stopping in finally frees the port even when loading times out, so a later run can
            // bind it again.
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped with its whole subtree, so only what the screen shows is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is checked first, so buttons and edit fields, which extend it, print their text
        // and disabled state.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextInputLayout) {
            System.out.println("TextInputLayout: " + ((TextInputLayout) view).getHint());
        } else if (view instanceof ImageView) {
            System.out.println("ImageView: " + view.getResources().getResourceEntryName(view.getId()));
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            // Lists every adapter item, not only the selected one.
            for (int i = 0; i < spinner.getCount(); i++) {
                System.out.println("Spinner item: " + spinner.getItemAtPosition(i));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
