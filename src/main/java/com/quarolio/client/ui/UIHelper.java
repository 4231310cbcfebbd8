/*
 * Shows a wait indicator and single-button message dialogs on the Context given at construction.
 * showWaitingCursor and dismissWaitingCursor share one WaitingCursor field, so calls should be
 * paired. The two showMessageDialog variants differ only in whether the confirm button runs a
 * callback.
 */
package com.quarolio.client.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.quarolio.client.R;

public class UIHelper {

    private Context mContext;
    private WaitingCursor mProgressDialog = null;

    public UIHelper(Context context) {
        mContext = context;
    }

    public void dismissWaitingCursor() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showWaitingCursor() {
        // Each call builds a new WaitingCursor and replaces the field, so dismissWaitingCursor
        // reaches only the most recent one.
        mProgressDialog = new WaitingCursor(mContext,
                mContext.getResources().getString(R.string.msg_wait));
        mProgressDialog.show();
    }

    public void showMessageDialog(final String title, final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Back presses and outside touches do not close the dialog, so the confirm button, which
        // AlertDialog dismisses automatically, is the way out.
        builder.setCancelable(false);
        builder.setPositiveButton(mContext.getResources().getString(R.string.btn_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                    }
                });
        builder.show();
    }

    public void showMessageDialog(final String title, final String msg, final OnBtnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(mContext.getResources().getString(R.string.btn_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                        // The listener is called on every confirm tap without a check, so it must
                        // be non-null.
                        listener.onConfirmClick();
                    }
                });
        builder.show();
    }
}
