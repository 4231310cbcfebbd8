/*
 * Ends the whole app from any context: exitApplication starts this activity on a fresh task, and
 * onCreate removes that task at once.
 */
package com.quarolio.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Started on a cleared task, it removes that task and so leaves the app. */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }

    public static void exitApplication(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        // With NEW_TASK, CLEAR_TASK finishes the task's existing activities before this one
        // starts, so removing the task leaves nothing behind. The activity stays out of Recents
        // and shows no transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
