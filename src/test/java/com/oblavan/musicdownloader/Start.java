/*
 * Runs the Launch class through JUnitCore from a plain main method, so Robolectric's runner sets
 * up the app just as in a test run. Launch finds the launcher activity through the package
 * manager, builds it through the full lifecycle, prints its visible texts and renders its decor
 * view into a bitmap. The exit code reports whether that run failed.
 */
package com.oblavan.musicdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in Robolectric the way the system does: sends the manifest's launcher intent,
 * brings the activity it names up, prints the texts showing on its screen and writes a PNG of it to
 * target/screen.png. Not a test: run it with the README's start command.
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        // JUnitCore.run with no listener prints nothing, so each failure's full stack trace goes
        // to stderr here.
        for (org.junit.runner.notification.Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Robolectric leaves non-daemon threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode is what lets the draw call below render real pixels into the bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0);
            // The first match is taken; with no launcher activity in the manifest, get(0) throws
            // and the run fails.
            String name = found.get(0).activityInfo.name;
            intent.setClassName(RuntimeEnvironment.getApplication(), name);
            // setup drives create, start and resume, and the idle after it runs whatever those
            // steps posted.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Started " + name);

            View root = activity.getWindow().getDecorView();
            printTexts(root);

            // createBitmap rejects zero sizes, so an unmeasured decor view still gets a 1 by 1
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream fails if target
            // does not exist.
            File png = new File("target", "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getPath());
        }

        private static void printTexts(View view) {
            // A view that is not shown hides its whole subtree, so the walk stops there.
            if (!view.isShown())
                return;
            // Only TextViews with text are printed, each tagged with its simple class name, so
            // buttons and edit fields appear as well.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
