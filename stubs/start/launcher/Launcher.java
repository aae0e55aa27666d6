/*
 * Stand-in for the device's home screen launcher (and the Play Store being installed): starts the
 * app's launcher activity under Robolectric, prints what the screen shows, and ends.
 */
package launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Play Store answers the billing intent, as on a device that has it. */
    public static void installPlayStore() {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        IBinder binder = Robolectric.setupService(PlayBillingService.class).onBind(billing);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), binder);
    }

    /** Starts the activity that the manifest names as MAIN/LAUNCHER. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Unlike a home screen, which only sends the intent, this drives the activity through
        // create, start, resume and visible at once, and the next line runs queued main-thread
        // work before returning.
        Activity activity = Robolectric.buildActivity(main, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What the screen shows: the action bar, the visible texts, and the open dialog. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                sb.append("[action bar] ").append(bar.getTitle()).append('\n');
                if (bar.getCustomView() != null) {
                    texts(bar.getCustomView(), sb);
                }
            }
        }
        sb.append("[screen]\n");
        texts(activity.getWindow().getDecorView(), sb);
        // Only the most recently created dialog is looked at, so a showing dialog under a newer
        // dismissed one is left out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("[dialog]\n");
            if (dialog instanceof AlertDialog) {
                sb.append("  title: ").append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
            }
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(view instanceof Button ? "  (" : "  ").append(((TextView) view).getText())
                    .append(view instanceof Button ? ")" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Device {
        @Test
        public void start() throws Exception {
            installPlayStore();
            System.out.print(screen(launch()));
        }
    }
}
