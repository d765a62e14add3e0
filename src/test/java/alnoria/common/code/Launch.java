/*
 * Drives the app from SplashScreen as a device would, under Robolectric, with free storage, Wi-Fi
 * and an expansion file set from system properties. Each loop turn builds the activity that the
 * previous one started, advances the main looper 50 ms, prints each new dialog and presses the
 * button that -Dpress names. The run ends when MainActivity appears, when the app finishes without
 * starting anything, or when a dialog waits for a press that was not given. Five minutes without
 * the home screen fails the test.
 */
package alnoria.common.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

// Starts the app as a device would, under Robolectric: mvn test -Dtest=Launch [-Dfree=MB] [-Dwifi=off] [-Dobb=FILE] [-Dpress=positive|negative]
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // -Dfree is in megabytes, and a megabyte is 256 blocks of 4,096 bytes, so the default of
        // 1024 registers 262,144 blocks.
        int blocks = Integer.getInteger("free", 1024) * 256;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        // Any value other than off, including none, keeps Wi-Fi connected.
        boolean wifi = !"off".equals(System.getProperty("wifi"));
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, wifi, wifi));
        if (System.getProperty("obb") != null)
            Files.copy(Paths.get(System.getProperty("obb")), new File(context.getObbDir(), Helpers.getExpansionAPKFileName(context, true, 1)).toPath());

        Intent next = new Intent(context, SplashScreen.class);
        Activity activity = null;
        // Counts the dialogs already handled across loop turns, so each shown dialog is printed
        // and pressed only once.
        int seen = 0;
        for (long end = System.currentTimeMillis() + 300_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (next != null) {
                // The class comes from the started Intent's component name, and the Intent itself
                // becomes the new activity's launch Intent.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("screen: " + activity.getClass().getName());
                if (activity instanceof MainActivity)
                    return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (List<Dialog> dialogs = ShadowDialog.getShownDialogs(); seen < dialogs.size(); seen++) {
                AlertDialog dialog = (AlertDialog) dialogs.get(seen);
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
                        + " | " + text(dialog, DialogInterface.BUTTON_POSITIVE) + " | " + text(dialog, DialogInterface.BUTTON_NEGATIVE));
                // Only a showing dialog with a visible positive button waits for a choice; any
                // other dialog is just printed.
                if (dialog.isShowing() && text(dialog, DialogInterface.BUTTON_POSITIVE) != null) {
                    String press = System.getProperty("press");
                    int which = "positive".equals(press) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                    // With -Dpress unset, or naming a button this dialog lacks, the run stops
                    // instead of guessing; any value but positive selects negative.
                    if (press == null || text(dialog, which) == null) {
                        System.out.println("stopped: the dialog waits for -Dpress=positive or -Dpress=negative");
                        return;
                    }
                    dialog.getButton(which).performClick();
                    System.out.println("pressed: " + press);
                    // Runs the click's handlers before the next dialog or started activity is
                    // read.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null && activity.isFinishing()) {
                System.out.println("the app closed");
                return;
            }
        }
        throw new AssertionError("no home screen within five minutes");
    }

    /**
     * Gives null both for a missing button and for a hidden one, so callers treat the two alike.
     */
    private static CharSequence text(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        return button != null && button.getVisibility() == View.VISIBLE ? button.getText() : null;
    }
}
