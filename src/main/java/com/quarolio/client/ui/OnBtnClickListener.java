/*
 * Callback interface for a dialog's confirm button; UIHelper calls onConfirmClick on each confirm
 * tap.
 */
package com.quarolio.client.ui;

public interface OnBtnClickListener {
    void onConfirmClick();
}
