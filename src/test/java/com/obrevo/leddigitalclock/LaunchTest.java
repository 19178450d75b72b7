/*
 * The loop builds the activity named by the current intent and records its class name and visible
 * texts. It saves a picture of the screen, lets the main looper run, and then takes whatever
 * activity was started as the next intent. It stops when nothing more is started or the intent
 * names no component. The text list is cleared for each screen, so the final text check covers
 * only the last screen, the menu.
 */
package com.obrevo.leddigitalclock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher activity the manifest names is started as Android would, and each
 * activity it starts is followed. Every screen's texts are printed and its picture is saved as
 * target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherLeadsThroughTheSplashToTheMenu() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> screens = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        while (intent != null && intent.getComponent() != null) {
            // The component's class is loaded and must be an Activity; asSubclass throws
            // ClassCastException otherwise.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            texts.clear();
            collectTexts(activity.getWindow().getDecorView(), texts);
            screens.add(type.getSimpleName());
            System.out.println(type.getSimpleName() + ": " + texts);
            save(activity, new File("target/screens/" + type.getSimpleName() + ".png"));

            // Runs tasks already due on the main looper, so an activity started from posted work
            // is seen by the lookup that follows.
            shadowOf(Looper.getMainLooper()).idle();
            // Null when nothing was started, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals(List.of("SplashActivity", "AboutActivity"), screens);
        assertEquals(List.of("Night clock", "Live wallpaper", "Set alarm", "Settings", "Rate", "Remove ads"), texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped along with all its children; since the walk starts at
        // the root, a text is kept only if every view above it is visible too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; views are visited depth first in child order, which sets the
        // order the assertion expects.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        assertNotNull(root);
        // Uses the size the decor view got in layout; createBitmap throws if the width or height
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screens under the working directory if needed; an existing file of the
        // same name is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
