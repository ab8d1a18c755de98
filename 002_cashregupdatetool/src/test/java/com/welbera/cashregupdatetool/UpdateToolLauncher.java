package com.welbera.cashregupdatetool;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the update tool as a user would (activity launched, Vi218 service installed and bound,
 * card reader stand-in on USB), presses the buttons named in -Dpress (bind_service, unbind_service,
 * update_service, update_firmware, clear_message) and prints the log lines on screen after each,
 * answering a question with its positive button.
 * Run: mvn -q -pl 002_cashregupdatetool surefire:test -Dtest=UpdateToolLauncher -Dpress=update_firmware
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateToolLauncher {

    @Test
    public void run() throws Exception {
        ServiceApp.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView log = activity.findViewById(R.id.tv_result);
        settle(log);
        System.out.print(log.getText());
        for (String button : System.getProperty("press", "").split(",")) {
            if (button.isEmpty()) {
                continue;
            }
            int id = activity.getResources().getIdentifier("btn_" + button, "id", activity.getPackageName());
            System.out.println("> " + button);
            if (id == 0) {
                System.out.println("  no such button");
                continue;
            }
            int shown = log.getText().length();
            activity.findViewById(id).performClick();
            settle(log);
            String text = log.getText().toString();
            System.out.print(text.length() >= shown ? text.substring(shown) : text);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[dialog] " + shadowOf(dialog).getMessage() + " -> 是");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null) {
                    System.out.println("[started] " + started.getAction() + " " + started.getDataString());
                }
            }
        }
    }

    /** Runs the main looper until the log has not changed for two seconds. */
    private static void settle(TextView log) throws InterruptedException {
        String last = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = log.getText().toString();
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }
}
