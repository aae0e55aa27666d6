/*
 * Counts app launches in a private preferences file and asks the user whether they like the app
 * once both the launch and day thresholds are reached. appLaunched updates the counters and calls
 * showRateDialog, passing it its own preferences editor. The dialog buttons later write into that
 * same editor and commit again. A "dontshowagain" flag, set by any final answer, stops all further
 * counting, while "Later" only restarts the day timer.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class AppRater {
    private final static String APP_PNAME = AppRater.class.getPackage().getName();// Package Name
    private final static int DAYS_UNTIL_PROMPT = 2;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches
    private final static String TAG = AppRater.class.getSimpleName();

    public static void appLaunched(final Activity aContext) {
        // The rating keys live in their own preferences file, separate from the settings file read
        // elsewhere in the app.
        final SharedPreferences prefs = aContext.getSharedPreferences("com.talrevia.apps.chatsim.conversationId", Context.MODE_PRIVATE);
        // Once the user has given a final answer, the method returns before touching the counter,
        // so launches are no longer counted.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        Log.i(TAG, "Package: " + APP_PNAME);
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet. The current time then becomes
        // the start of the waiting period, and "Later" overwrites it to restart that wait.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Both conditions are needed: at least 7 launches, and 2 days (2*24*60*60*1000 =
            // 172,800,000 ms) since the recorded start. Example: a 7th launch 30 hours after the
            // first shows nothing, and an 8th launch at 50 hours shows the dialog. The count is
            // never reset, so after "Later" only the 2-day wait gates the next prompt.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(aContext, editor);
            }
        }
        // This runs as soon as the dialog is shown, since showing it does not block. The new count
        // and start date are therefore saved before the user answers.
        editor.commit();
    }

    /**
     * The editor may be null. In that case each button only closes its dialog and records no
     * answer.
     */
    public static void showRateDialog(final Activity aContext, final SharedPreferences.Editor editor) {
        AlertDialog.Builder yesnoDialog = new AlertDialog.Builder(aContext);
        AlertDialog d = yesnoDialog.create();
        d.setTitle(aContext.getString(R.string.rate_do_you_like));
        d.setIcon(android.R.drawable.btn_star);
        // "Yes" replaces the question with a second dialog built from the rate layout, whose three
        // buttons decide what is stored.
        d.setButton(DialogInterface.BUTTON_POSITIVE, aContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                //Open Dialog for Rating
                final View v = aContext.getLayoutInflater().inflate(R.layout.rate, null);
                AlertDialog.Builder builder_rdialog = new AlertDialog.Builder(aContext);
                final AlertDialog dialog = builder_rdialog.create();
                dialog.setView(v);
                dialog.setTitle(aContext.getResources().getString(R.string.rate_app_title));
                dialog.setIcon(android.R.drawable.btn_star_big_on);


                Button b1 = (Button) v.findViewById(R.id.rate_ok_btn);
                b1.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Opens the store listing for this app's package name.
                            aContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + APP_PNAME)));
                        } catch (ActivityNotFoundException e) {
                            // No store app on the device: the answer is still saved below.
                        }
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });

                // "Later" resets the start date to now, so the day threshold counts again from
                // this moment; dontshowagain stays false.
                Button b2 = (Button) v.findViewById(R.id.rate_later_btn);
                b2.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (editor != null) {
                            editor.putLong("date_firstlaunch", System.currentTimeMillis());
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });

                Button b3 = (Button) v.findViewById(R.id.rate_no_btn);
                b3.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();

                // The first question dialog is dismissed only after the rating dialog has been
                // shown.
                dialogInterface.dismiss();
            }
        });
        // "No" records a final answer, the same as rating or refusing inside the second dialog.
        d.setButton(DialogInterface.BUTTON_NEGATIVE, aContext.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();

            }
        });
        d.show();
    }

}
