/*
 * Launches the app's launcher activity under Robolectric, then measures and lays out its window at
 * 1080 × 2280 pixels. It prints the text of each visible TextView depth-first and saves the drawn
 * window as target/screen.png.
 */
package ru.quavoria.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: opens the launcher activity, prints its texts and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        TestSupport.device();
        // The activity class comes from the manifest's launch intent, so this runs whichever
        // activity is the launcher.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.quavoria.app");
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Exact measure specs give the screenshot the same 1080 × 2280 pixel size as the bitmap
        // drawn into below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        print(root);
        Bitmap screen = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and writing fails if the target directory
        // is missing.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) System.out.println(text.getText());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
