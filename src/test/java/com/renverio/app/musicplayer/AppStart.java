/*
 * Runs the app once on the Robolectric host and reports what a user would see. It fills the media
 * provider from the music folder and grants storage permissions before MainActivity is built at
 * 360x640 dp. It then idles the main looper and draws the window into a PNG. Finally it walks the
 * view tree, printing visible texts, then those of dialogs still showing and the latest toast.
 */
package com.renverio.app.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renverio.app.musicplayer.host.DeviceEqualizer;
import com.renverio.app.musicplayer.host.HostMedia;
import com.renverio.app.musicplayer.host.ShadowTimedMediaExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: `mvn test -Dtest=AppStart`. Does the host's part (media provider over the music folder, storage
 * permission), launches MainActivity, saves a screenshot to target/screens/main.png and prints the shown texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTimedMediaExtractor.class, DeviceEqualizer.class}, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // HostMedia.install runs inside the print, so the song count shown is the size of the list
        // it returned.
        System.out.println("Music folder: " + HostMedia.musicDir().getAbsolutePath() + ", songs: " + HostMedia.install(HostMedia.musicDir()).size());
        // The permissions are granted before the activity is built, so its start-up already sees
        // storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the work posted during setup, so the screenshot shows the settled first
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();

        File png = new File("target/screens/main.png");
        // Creates target/screens on the first run, since the output stream needs the folder to
        // exist.
        png.getParentFile().mkdirs();
        // The bitmap matches the decor view's laid-out size. The class's NATIVE graphics mode lets
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");

        System.out.println("Shown texts:");
        printTexts(root);
        // Dialogs that are no longer showing are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        // Only the most recent toast is printed, not every toast shown during start-up.
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void printTexts(View view) {
        // isShown is false for every descendant of a hidden view, so returning here skips the
        // whole hidden subtree.
        if (!view.isShown()) return;
        // Shown and on screen: pages a pager keeps beside the current one are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
