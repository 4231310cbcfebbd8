/*
 * Lets the user check apps in a list and saves the checked set as the app list kept under the
 * "AppVpnList" preferences. initData loads the saved titles and package names and points itemList
 * at the shared Constants.SurfingAppList, then initView builds the adapter from them, so initData
 * must run first. Row taps go through itemClickListener, which edits two position-paired lists and
 * hands them back to the adapter. The save button writes the lists to preferences, broadcasts a
 * change message and posts the package list to a server, whose replies reach
 * UpdateSurfingAppListHandler.
 */
package com.quarolio.client.xsurfing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppFragment extends Fragment {
    private static final String TAG = "AppFragment";
    /**
     * Titles of checked apps, paired by position with allowVpnPackageNameList: initData fills both
     * together, a tap appends to both together, and saving writes entry i of each under the same
     * index.
     */
    List<String> allowVPNList = new ArrayList<>();
    List<String> allowVpnPackageNameList = new ArrayList<>();
    private RecyclerView mAppList;
    private AppListAdapter mListAdapter;
    ArrayList<Map<String, Object>> itemList = new ArrayList<>();
    Button setAppBtn;
    SwipeRefreshLayout refreshLayout;

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Log.d(TAG, "data refresh");
            // Reassigns the same shared list that initData already handed to the adapter, so
            // notifyDataSetChanged redraws from it and shows any entries it has gained;
            // setRefreshing(false) then stops the spinner at once.
            itemList = Constants.SurfingAppList;
            mListAdapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    };

    OnAppListItemClickListener itemClickListener = new OnAppListItemClickListener() {
        @Override
        public void onItemClick(View v, Map<String, Object> map) {
            // v is the whole row view passed from the adapter's bind, so the checkbox is found
            // inside it and toggled here rather than by a direct tap.
            CheckBox box = (CheckBox)v.findViewById(R.id.check_box);
            if (box.isChecked()) {
                box.setChecked(false);
                int titleIndex = allowVPNList.indexOf(map.get("Title").toString());
                allowVPNList.remove(titleIndex);

                int packageIndex = allowVpnPackageNameList.indexOf(map.get("PackageName").toString());
                allowVpnPackageNameList.remove(packageIndex);
            } else {
                box.setChecked(true);
                allowVPNList.add(map.get("Title").toString());
                allowVpnPackageNameList.add(map.get("PackageName").toString());
              }
            // Passes the fragment's own list object, so from then on the adapter and fragment
            // share it and every row is rechecked by title.
            mListAdapter.UpdateallowApps(allowVPNList);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xsurfing_app, container, false);
        mAppList = (RecyclerView)view.findViewById(R.id.lv_app_list);
        setAppBtn = (Button)view.findViewById(R.id.btn_set_surfing_app);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.items_swipe_refresh);
        setAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button will not change the saved list while the VPN is connected.
                if (Constants.VPN_CONNECTED) {
                    Toast.makeText(getContext(), getResources().getString(R.string.please_disconnection_vpn),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                SharedPreferences.Editor editor = getContext().getSharedPreferences("AppVpnList",
                        Context.MODE_PRIVATE).edit();
                // The count goes under "AppVpnNum" and each pair under "app_i" and "app_package_i"
                // for i from 0 to count minus 1; initData and the adapter read back with these
                // keys, and any older higher-index keys are ignored because reads stop at the
                // count.
                editor.putInt("AppVpnNum", allowVPNList.size());
                String strAppList = "";
                for (int i = 0; i < allowVPNList.size(); i++) {
                    Log.d(TAG, "onClick: i = " + i);
                    editor.putString("app_" + i, allowVPNList.get(i));
                    editor.putString("app_package_" + i, allowVpnPackageNameList.get(i));

                    // Package names are joined with "|" and no trailing separator: packages a and
                    // b give "a|b", and an empty list gives "".
                    strAppList += allowVpnPackageNameList.get(i);
                    if (i != (allowVPNList.size() - 1)) {
                        strAppList += "|";
                    }
                }
                // commit writes synchronously, so the preferences hold the new list before the
                // broadcast below is sent.
                editor.commit();

                if (Constants.DBG) Log.d(TAG, "app list: " +strAppList);

                Toast.makeText(getContext(), getResources().getString(R.string.settings_saved),
                        Toast.LENGTH_SHORT).show();

                // tell the carrier side that the app list has changed
                Intent intent = new Intent("carrier_msg_broadcast_receiver_intent_filter");
                intent.putExtra("extra_msg", Constants.MSG_APP_ALLOW_LIST_CHANGED);
                getContext().sendBroadcast(intent);

                IoexClientApp app = (IoexClientApp) getActivity().getApplicationContext();
                CarrierMgr carrierMgr = app.getCarrierMgr();

                HashMap<String, String> paramMap = new HashMap<>();
                // The carrier's own id identifies this device, both as vUID and as input to the
                // transaction id, while vPackageName carries the joined list built above.
                paramMap.put("vTransId", Utility.getFakeTransId(carrierMgr.getSelfId()));
                paramMap.put("vToken", Utility.getFakeToken());
                paramMap.put("iType", "1");
                paramMap.put("vUID", carrierMgr.getSelfId());
                paramMap.put("vPackageName", strAppList);
                paramMap.put("iStatus", "1");

                HttpConnectionTask task = new HttpConnectionTask(getActivity().getApplicationContext(),
                        new UpdateSurfingAppListHandler(), "https://api.surfing-service.example/api/vpn/package_name/log", paramMap);
                task.execute();
            }
        });
        initData();
        initView();
        return view;
    }

    /**
     * Created inside the click handler, it binds to the main thread's looper, so task messages
     * arrive there; every outcome is only logged, and nothing in the fragment or preferences
     * changes on failure.
     */
    private class UpdateSurfingAppListHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch(what) {
                case HttpConnectionTask.MSG_TASK_START: {
                    if (Constants.DBG) Log.d(TAG, "[Update Surfing App List] MSG_TASK_START");
                }
                break;
                case HttpConnectionTask.MSG_TASK_FINISHED: {
                    Bundle bundle = msg.getData();
                    // The finished task puts its HttpResponse in the message bundle under
                    // "httpResponseParcelable", and its status code picks the branch below.
                    HttpResponse httpResponse = bundle.getParcelable("httpResponseParcelable");
                    int statusCode = httpResponse.getStatusCode();
                    if(Constants.DBG) Log.d(TAG, "[Update Surfing App List] MSG_TASK_FINISHED: statusCode: " +
                            statusCode);

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK: {
                            processResult(httpResponse);
                        }
                        break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT: {
                            Log.d(TAG, "[Update Surfing App List]: Failed: HTTP_CLIENT_TIMEOUT 408");
                        }
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                            Log.d(TAG, "[Update Surfing App List]: Failed: HTTP_GATEWAY_TIMEOUT 504");
                        }
                        break;

                        case 1001: {
                            Log.d(TAG, "[Update Surfing App List]: Failed: HTTP_CONNECTION_EXCEPTION 1001");
                        }
                        break;
                        default: {
                            Log.d(TAG, "[Update Surfing App List]: Failed: HTTP error code: " +
                                    statusCode);
                        }
                    }
                }
                break;
                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE: {
                    Log.d(TAG, "[Update Surfing App List]: Failed: INTERNET_NOT_AVAILABLE");
                }
                break;
            }
        }

        private void processResult(HttpResponse httpResponse) {
            String status = httpResponse.getValue("status");

            // HTTP 200 alone is not success here: the body's "status" value must be "1", and any
            // other value is logged as an unknown error.
            switch (status) {
                case "1": {
                    if (Constants.DBG) Log.d(TAG, "[Update Surfing App List] Success");
                }
                break;
                default: {
                    if(Constants.DBG) Log.d(TAG, "[Update Surfing App List] " +
                            getResources().getString(R.string.msg_unknown_error));
                }
            }
        }
    }

    private void initData() {
        SharedPreferences prefs = getContext().getSharedPreferences("AppVpnList", Context.MODE_PRIVATE);
        int vpnNumber = prefs.getInt("AppVpnNum", 0);
        // Clearing first stops a recreated view from appending the saved entries a second time,
        // since these lists live on the fragment instance.
        allowVPNList.clear();
        allowVpnPackageNameList.clear();
        for (int i = 0; i < vpnNumber; i++) {
            String name = prefs.getString("app_"+i, null);
            allowVPNList.add(name);

            String packageName = prefs.getString("app_package_"+i, null);
            allowVpnPackageNameList.add(packageName);
        }

        // Set here so initView, which runs next, gives this list to the adapter.
        itemList = Constants.SurfingAppList;
    }

    private void initView() {
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.mainYellow));
        refreshLayout.setDistanceToTriggerSync(500);
        refreshLayout.setOnRefreshListener(refreshListener);
        mAppList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads the saved titles itself for its initial check marks, so it agrees with
        // initData only while both use the same preference keys.
        mListAdapter = new AppListAdapter(getActivity(), itemList, itemClickListener);
        mAppList.setAdapter(mListAdapter);
    }
}
