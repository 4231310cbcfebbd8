/*
 * Binds the app rows to a RecyclerView, showing each map's icon and title next to a checkbox that
 * is checked when that title is in appList. appList starts from the titles saved in the
 * "AppVpnList" preferences and is later replaced through UpdateallowApps. Row taps are not handled
 * here; each is forwarded with the row's map to the listener given to the constructor.
 */
package com.quarolio.client.xsurfing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.client.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
    private static final String TAG = "AppListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Map<String, Object>> mItemList;
    /**
     * Titles of checked apps; each row's check state depends only on whether its title is in this
     * list, so rows are matched by title, not package name.
     */
    private List<String> appList = new ArrayList<>();
    private OnAppListItemClickListener appListItemClickListener;

    AppListAdapter(Context context, List<Map<String, Object>> itemList, OnAppListItemClickListener itemClickListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItemList = itemList;
        appListItemClickListener = itemClickListener;
        initAppListStatus();
    }

    private void initAppListStatus() {
        SharedPreferences prefs = mContext.getSharedPreferences("AppVpnList", Context.MODE_PRIVATE);
        int vpnNumber = prefs.getInt("AppVpnNum", 0);
        appList.clear();
        for (int i = 0; i < vpnNumber; i++) {
            String name = prefs.getString("app_"+i, null);
            appList.add(name);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox check;

        ViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.app_image);
            name = (TextView) v.findViewById(R.id.app_name);
            check = (CheckBox) v.findViewById(R.id.check_box);
        }

        /**
         * The listener is set on the whole row view, so the callback receives that row and the map
         * bound to it and must find the checkbox inside it.
         */
        void bind(Map<String, Object> map, int pos) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick pos: " + pos);
                    appListItemClickListener.onItemClick(v, map);
                }
            });
        }
    }

    @Override
    public AppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        View view = mInflater.inflate(R.layout.app_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppListAdapter.ViewHolder holder, int position) {
        holder.bind(mItemList.get(position), position);
        holder.icon.setImageDrawable((Drawable) mItemList.get(position).get("Icon"));
        holder.name.setText(mItemList.get(position).get("Title").toString());
        // Any change listener is removed before the state is reset, then the box is set unchecked
        // first so a recycled view does not keep the previous row's check.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(false);
        if (appList.contains(mItemList.get(position).get("Title").toString())) {
            holder.check.setChecked(true);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void UpdateallowApps(List<String> list) {
        // Keeps the given list itself rather than a copy, so the caller's later changes show up on
        // the next rebind.
        appList = list;
        this.notifyDataSetChanged();
    }
}
