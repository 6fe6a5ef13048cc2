/*
 * Builds the app's first two screens the way a launcher start would, then renders the second one
 * to a PNG. start() creates IntroActivity from a MAIN/LAUNCHER intent and advances the main looper
 * past the intro. It then looks up which class the intro's started intent resolves to and builds
 * that class with the same intent. run() gives the resulting decor view a fixed 480×800 layout,
 * draws it into a bitmap and writes the bitmap under target/. StartTest reuses start().
 */
package kr.co.draledor.pops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the launcher does: IntroActivity, then the screen it starts
 * after its intro, and writes that screen to target/main_screen.png.
 * Run: mvn -q test -Dtest=PopsStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopsStart {

    /** Builds IntroActivity, lets its intro run, and builds the activity it starts next. */
    static Activity start() {
        // setup() takes the activity through create, start and resume, so its intro begins here.
        Activity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Three seconds of main-looper time must cover the intro's delay; otherwise no intent has
        // been started yet and there is nothing to resolve below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(intro).getNextStartedActivity();
        // The started intent may name only an action, so the package manager resolves it to the
        // concrete activity class declared in the manifest.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next, 0).activityInfo;
        try {
            // asSubclass fails with ClassCastException if the resolved class is not an Activity; a
            // missing class becomes an IllegalStateException below.
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        Activity main = start();
        // One more second lets work the new screen posted during setup run before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = main.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480×800 regardless of the emulated display, so the
        // PNG always has that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root when Maven runs
        // the test.
        File out = new File("target/main_screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + main.getClass().getSimpleName() + "; screen written to " + out);
    }
}
