/*
 * Holds a list position and a view holder for a background task whose background step does no work
 * and returns null.
 */
package co.eldarix.chatui.adapters;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

class ThumbnailTask extends AsyncTask {
    private int mPosition;
    private RecyclerView.ViewHolder mHolder;

    public ThumbnailTask(int position, RecyclerView.ViewHolder holder) {
        mPosition = position;
        mHolder = holder;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return null;
    }
}
