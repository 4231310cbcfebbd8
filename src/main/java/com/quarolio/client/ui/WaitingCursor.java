/*
 * Progress dialog with a fixed message that back presses and outside touches cannot cancel; its
 * window is flagged not focusable, so it does not take key input focus.
 */
package com.quarolio.client.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

public class WaitingCursor extends ProgressDialog {
    public WaitingCursor(Context context, String msg) {
        super(context);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        setMessage(msg);
    }
}
