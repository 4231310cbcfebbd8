/*
 * Shows the invitees chosen so far as avatar chips. Each item is cast to Friends and shown with
 * its name and first letter in the layout_avatar layout. The caller owns the list and must notify
 * the adapter when it changes.
 */
package com.quarolio.client.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarolio.client.R;
import com.quarolio.client.xtalk.Friends;

import java.util.ArrayList;

public class SelectedInviteItemRecyclerViewAdapter extends RecyclerView.Adapter<SelectedInviteItemRecyclerViewAdapter.ViewHolder> {

    private final static String TAG = "SelectedInviteItemAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Every element must be a Friends, or the cast in onBindViewHolder fails.
     */
    private ArrayList<Object> mDataset;

    public SelectedInviteItemRecyclerViewAdapter(Context context, ArrayList<Object> myDataset) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = inflater.inflate(R.layout.layout_avatar, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = ((Friends)mDataset.get(position)).getName();
        // A null or empty name skips both setText calls, so a recycled holder keeps its previous
        // text. Otherwise, e.g., "Bob" shows B as the avatar.
        if (name != null && !name.equals("")) {
            holder.mAvatar.setText(name.substring(0, 1));
            holder.mName.setText(name);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mAvatar;
        public TextView mName;

        public ViewHolder(View pView) {
            super(pView);
            mAvatar = (TextView) pView.findViewById(R.id.avatar);
            mName = (TextView) pView.findViewById(R.id.name);
        }
    }
}
