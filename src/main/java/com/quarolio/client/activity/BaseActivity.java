/*
 * Gives activities a shared exit confirmation: exitApp shows a yes/no dialog and, on yes, hands
 * over to ExitActivity, which ends the app's task.
 */
package com.quarolio.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.quarolio.client.R;

public class BaseActivity extends AppCompatActivity {

    /** Asks whether to leave the app and leaves it on yes. */
    protected void exitApp() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.exit_dialog_title));
        // Not cancelable, so back presses and outside taps do not dismiss it; only the two buttons
        // close it.
        dialog.setMessage(getResources().getString(R.string.exit_dialog_msg))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.exit_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Passes the application context; ExitActivity adds
                        // FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs in order to
                        // start an activity.
                        ExitActivity.exitApplication(getApplicationContext());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.exit_dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // No only closes the dialog, and the app keeps running.
                        dialogInterface.cancel();
                    }
                });
        dialog.create().show();
    }
}
