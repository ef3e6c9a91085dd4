/*
 * Opens the app the way a user would and records what appears on screen. The replacement sync
 * server is started first, and its URL is put in server.url before launch. Host.launch starts the
 * manifest's launcher activity and waits for its start-up database task. The same decor view is
 * then walked by printTexts and drawn into target/screen.png. The server is stopped in finally,
 * whatever step fails.
 */
package com.taltarex.companion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltarex.stubserver.SyncServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the launcher activity of the manifest, prints the screen's
 * texts and writes target/screen.png, with the replacement server running and server.url
 * pointing the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("server.url", SyncServer.start());
        try {
            Activity activity = Host.launch();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The bitmap takes the size the decor view was laid out at; the class's native
            // graphics mode is what makes the drawing real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } finally {
            SyncServer.stop();
        }
    }

    /**
     * Walks the tree depth first. A view that isn't VISIBLE is skipped along with its whole
     * subtree, and any TextView subclass prints only when its text is non-empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
