// Part of the launcher stand-in: starts SplashActivity, follows each activity the app starts,
// then prints the visible texts of the screen it lands on and writes a PNG of it.
package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrolia.mirubee.CredentialsCheck;
import com.valrolia.mirubee.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Runs the app under Robolectric on a 360×640 dp screen: it saves a launch.user account if one is
 * given, starts SplashActivity, then follows each activity the current one starts, and stops once
 * none starts within 5 seconds. It then prints the visible texts of that last screen and of any
 * showing dialog, and writes the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRun {

    @Test
    public void run() throws Exception {
        String user = System.getProperty("launch.user");
        if (user != null) {
            CredentialsCheck.savePreferences(Robolectric.buildActivity(Activity.class).get(), user, "", System.getProperty("launch.password", ""), 1);
        }
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName());
        Intent next;
        while ((next = waitForNext(activity)) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Started " + activity.getClass().getSimpleName());
        }
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("launch.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png);
    }

    /** Idles the app until it starts another activity; null when it starts none within 5 s. */
    private static Intent waitForNext(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
