/*
 * Walks through the app's first screens under Robolectric, drawing each screen into a PNG with
 * native graphics. Each activity is built from the intent the previous one started.
 */
package fingerprint.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: launches MainActivity, follows each screen it opens and saves a picture of
 * every screen under target/screens. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric gives the package no signature; the run uses one that is not the app's own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("fingerprint.applock")
                .signatures = new Signature[]{new Signature("00")};
        Intent next = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Stops after five screens, or when no activity was started, or when the started intent
        // names no explicit component.
        for (int screen = 1; next != null && next.getComponent() != null && screen <= 5; screen++) {
            // The component class name is loaded and narrowed to an Activity subclass so
            // Robolectric can build it with the intent as its starting intent.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // One second of looper time lets delayed launches and posted UI work run before
            // drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A screen that finished during setup is not drawn, but any activity it started is
            // still followed.
            if (!activity.isFinishing()) {
                save(activity.getWindow().getDecorView(), screen + "-" + type.getSimpleName());
            }
            // Takes the next entry in the started-activity queue, which may come from any earlier
            // screen.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    private static void save(View view, String name) throws Exception {
        // Bitmap.createBitmap rejects zero sizes, so a view that was never laid out is drawn at
        // 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screens/" + name + ".png");
    }
}
