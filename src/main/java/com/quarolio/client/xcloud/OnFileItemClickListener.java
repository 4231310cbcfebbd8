/*
 * Callback for taps and long presses on a file or folder entry.
 */
package com.quarolio.client.xcloud;

public interface OnFileItemClickListener {
    void onItemClick(FileDirItem fileDirItem);
    boolean onItemLongClick (FileDirItem fileDirItem);
}
