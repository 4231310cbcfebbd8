/*
 * Shows the folder tree of a bound host device and lets the user browse it, upload a file, create
 * folders, and download, stream or delete entries, all through CarrierMgr calls. Carrier and host
 * state arrive as broadcasts, which mReceiver handles while the fragment is resumed. It redraws
 * the host status row and, on a file tree update, refreshes ItemMgr and reopens mCurrentPath.
 * openPath is the one place that rebuilds the list adapter and breadcrumbs. mCurrentPath is the
 * shared state from which back navigation, folder creation and uploads build remote paths. An
 * upload goes from the picker result through the size check in FileUpload to a registered upload
 * task plus a command message sent to the host.
 */
package com.quarolio.client.xcloud;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.fragment.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import moe.feng.common.view.breadcrumbs.BreadcrumbsView;
import moe.feng.common.view.breadcrumbs.DefaultBreadcrumbsCallback;
import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem;

import org.ioex.carrier.exceptions.IOEXException;

import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;
import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;

public class PCFragment extends BaseFragment {
    private static final String TAG = "PCFragment";
    /**
     * Static, so it is shared by every instance of this fragment; it is reassigned in each
     * onCreateView from the application context.
     */
    private static IoexClientApp mApp;
    private ImageView mHostStatusIV;
    private TextView mHostStatusTV, mHostNameTV;
    private SharedPreferences mUserInfoSP;
    private FloatingActionButton mFab;
    private BreadcrumbsView mBreadcrumbsView;
    private RecyclerView mFileRecycleView;
    private CarrierMgr mCarrierMgr;
    private ItemMgr mItemMgr;
    /**
     * Remote path now shown; empty until the first openPath call, which replaces an empty or null
     * path with "/X-Cloud".
     */
    private String mCurrentPath = "";
    /**
     * Wall-clock milliseconds at onCreateView, used by onDestroyView to store how long the view
     * existed.
     */
    private long createViewTime = 0;

    /**
     * Registered in onResume and unregistered in onPause, so status updates only reach this
     * fragment while it is resumed.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message code is read from the int extra "extra_msg"; codes not listed below fall
            // to the default and are ignored.
            int msg = intent.getExtras().getInt("extra_msg");
            IoexClientApp app = (IoexClientApp) getContext().getApplicationContext();
            // The file list container is looked up through the activity; it is shown only while
            // the host is online and hidden in every other state handled here.
            LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.items_swipe_refresh);
            switch (msg) {
                case Constants.MSG_CARRIER_IS_READY:
                    // Once the carrier is ready, the device announces itself by manufacturer and
                    // model, for example "Acme_Phone1" when MANUFACTURER is "Acme" and MODEL is
                    // "Phone1".
                    mCarrierMgr.setName(Build.MANUFACTURER + "_" + Build.MODEL);

                    // A bound host that has not yet come online shows the waiting state; with no
                    // host bound the not-bound state is shown instead.
                    if (app.isXCloudHostBind()) {
                        mHostStatusTV.setText(getResources().getString(R.string.wait_for_host));
                        mHostStatusIV.setImageResource(R.drawable.ic_host_waiting);
                        ll.setVisibility(View.GONE);
                    } else {
                        mHostStatusTV.setText(getResources().getString(R.string.no_host));
                        mHostStatusIV.setImageResource(R.drawable.ic_host_not_bound);
                        ll.setVisibility(View.GONE);
                    }

                    break;

                case Constants.MSG_HOST_ONLINE:
                    mHostStatusTV.setText(getResources().getString(R.string.host_online));
                    // Online is the only state here that sets a green text colour, and offline
                    // resets it to grey; the other cases leave whatever colour was set last.
                    mHostStatusTV.setTextColor(Color.parseColor("#1AB580"));
                    mHostStatusIV.setImageResource(R.drawable.ic_host_online);
                    ll.setVisibility(View.VISIBLE);
                    break;

                case Constants.MSG_HOST_OFFLINE:
                    mHostStatusTV.setText(getResources().getString(R.string.wait_for_host));
                    mHostStatusTV.setTextColor(Color.parseColor("#858496"));
                    mHostStatusIV.setImageResource(R.drawable.ic_host_offline);
                    ll.setVisibility(View.GONE);
                    break;

                case Constants.MSG_HOST_ADDED:
                    mHostStatusTV.setText(getResources().getString(R.string.wait_for_host));
                    mHostStatusIV.setImageResource(R.drawable.ic_host_waiting);
                    // The host name label is filled in here because a newly added host's name is
                    // only known after this message.
                    mHostNameTV.setText(app.getXCloudHostName());
                    ll.setVisibility(View.GONE);
                    break;

                case Constants.MSG_FILE_TREE_UPDATE:
                    // The item store is refreshed first so that openPath reads the new tree when
                    // it rebuilds the list.
                    mItemMgr.update();
                    // The visible list is only redrawn while the host is online; otherwise the
                    // refreshed items stay unseen until the next openPath.
                    if (mCarrierMgr.isFriendOnline(mApp.getXCloudHostId()))
                        openPath(mCurrentPath);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pc, container, false);

        // The application object is the source of the CarrierMgr and of the bound host's id and
        // name used throughout the fragment.
        mApp = (IoexClientApp) getContext().getApplicationContext();
        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        mCarrierMgr = mApp.getCarrierMgr();
        // Items are kept under the app's private files directory; clear followed by update starts
        // each view from an emptied store and then reloads it.
        mItemMgr = new ItemMgr(getActivity().getFilesDir().toString());
        mItemMgr.clear();
        mItemMgr.update();

        // Counts each time this view is created; commit writes synchronously, so the new count is
        // on disk before the view finishes building.
        mUserInfoSP.edit().putInt("XCLOUD_USAGE_COUNT", mUserInfoSP.getInt("XCLOUD_USAGE_COUNT", 0) + 1).commit();
        createViewTime = System.currentTimeMillis();

        //Normal Mode setup
        ImageView backBTN = (ImageView) view.findViewById(R.id.back_btn);
        backBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow always leaves the fragment, unlike the hardware back key, which
                // first walks up the folder tree in onBackPressed.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        mBreadcrumbsView = (BreadcrumbsView) view.findViewById(R.id.breadcrumbs_view);
        // The breadcrumb callbacks only log in debug builds, so tapping a crumb does not change
        // mCurrentPath or the list.
        mBreadcrumbsView.setCallback(new DefaultBreadcrumbsCallback<BreadcrumbItem>() {
            @Override
            public void onItemClick(BreadcrumbsView breadcrumbsView, int position) {
                if(Constants.DBG)
                    Log.d(TAG, "onItemClick: " + position);
            }

            @Override
            public void onNavigateBack(BreadcrumbItem nextItem, int position) {
                if(Constants.DBG)
                    Log.d(TAG, "onNavigateBack: " + position + " titles=" + nextItem.getSelectedItem());
            }

            @Override
            public void onNavigateNewLocation(BreadcrumbItem newItem, int position) {
                if(Constants.DBG)
                    Log.d(TAG, "onItemChange: " + position + " nextTitle=" + newItem.getSelectedItem());
            }
        });

        ((TextView) view.findViewById(R.id.title)).setText(R.string.cloud_storage);

        mHostStatusIV = (ImageView) view.findViewById(R.id.host_status_ic);
        mHostStatusTV = (TextView) view.findViewById(R.id.host_status);
        mHostNameTV   = (TextView) view.findViewById(R.id.host_name);

        mFileRecycleView = (RecyclerView) view.findViewById(R.id.file_rv);
        mFileRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with an empty list so the RecyclerView has an adapter before any data; openPath
        // swaps in a filled one.
        mFileRecycleView.setAdapter(new FileRecyclerViewAdapter(getActivity(), new ArrayList<FileDirItem>(), new OnFileItemClicked()));

        // Opens the root only if the host is already online; otherwise the list stays empty until
        // a tree update arrives and reopens mCurrentPath.
        if(mCarrierMgr.isHostOnline())
            openPath("/X-Cloud");

        mFab = (FloatingActionButton)view.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button works only while the bound host is online, because both actions
                // on its sheet send requests to the host.
                if(mCarrierMgr.isFriendOnline(mApp.getXCloudHostId())) {
                    // Open bottom dialog sheet
                    createNewItem();

                    //Avoid focus to trigger immediately
                    Utility.hideKeyboard(getContext(), view);
                } else
                    Toast.makeText(getContext(), getResources().getString(R.string.msg_host_not_online), Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Makes a path the current folder, shows its children and rebuilds the breadcrumb trail from
     * its segments.
     */
    public void openPath(String path) {

        // A null or empty path means the root "/X-Cloud", so callers can pass the result of
        // trimming the root path.
        if(path == null || path.equals(""))
            path = "/X-Cloud";

        // The path is stored before the lookup, so the breadcrumbs and later remote paths follow
        // it even if no items are found.
        mCurrentPath = path;
        if(Constants.DBG)
            Log.d(TAG, "Current Path: " + mCurrentPath);
        ArrayList<FileDirItem> items = mItemMgr.getDirectoryItems(path);

        // When ItemMgr has nothing for this path, the previous list stays on screen; swapAdapter
        // with false also drops recycled views built for the old adapter.
        if(items != null){
            mFileRecycleView.swapAdapter(new FileRecyclerViewAdapter(getActivity(), items, new OnFileItemClicked()), false);
        }

        //Update Breadcumb view
        String[] parts = mCurrentPath.replaceFirst("/", "").split("/");
        // For "/X-Cloud/Photos" the leading slash is removed first, giving "X-Cloud/Photos", which
        // splits into the crumbs "X-Cloud" and "Photos".
        List<BreadcrumbItem> breadcrumbItems = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if(Constants.DBG)
                Log.d(TAG, "Breadcumb items: " + parts[i]);
            breadcrumbItems.add(BreadcrumbItem.createSimpleItem(parts[i]));
        }

        mBreadcrumbsView.setItems(breadcrumbItems);
    }

    /**
     * Always returns true, so the back key is reported handled whether the fragment walks up a
     * folder or pops itself.
     */
    @Override
    public boolean onBackPressed() {
        // Walks up only when the host is online and the view is below the root; at the root, or
        // with the host offline, the fragment is popped instead.
        if(mCarrierMgr.isFriendOnline(mApp.getXCloudHostId()) && !mCurrentPath.equals("/X-Cloud")) {
            if(Constants.DBG)
                Log.d(TAG, "PCFragment consumed back key");

            // The parent path comes from Utility.removeAfter applied with "/"; if that yields an
            // empty string, openPath falls back to the root.
            String newPath = Utility.removeAfter(mCurrentPath, "/");
            if(Constants.DBG)
                Log.d(TAG, "newPath: " + newPath);

            openPath(newPath);

        } else {
            if(Constants.DBG)
                Log.d(TAG, "PCFragment not consumed back key");
            getFragmentManager().popBackStack();
        }

        return true;
    }

    @Override
    public void onDestroy() {
        if(Constants.DBG)
            Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if(Constants.DBG)
            Log.d(TAG, "onDestroyView");
        // Stores the duration in milliseconds since onCreateView rather than a point in time,
        // overwriting the previous value.
        mUserInfoSP.edit().putLong("XCLOUD_LAST_TIME", System.currentTimeMillis() - createViewTime).commit();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Constants.DBG)
            Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results from the QR scanner or file picker are ignored here.
        if (resultCode != android.app.Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case Constants.REQUEST_CODE_QR_SCANNER:
                String address = data.getExtras().getString("qr_address");
                Toast.makeText(getContext(), "QR result: " + address, Toast.LENGTH_SHORT).show();

                if(Constants.DBG)
                    Log.d(TAG, "QR address: "+ address);

                try {
                    // The scanned text is handed to CarrierMgr as a host address; if adding it
                    // throws, the user sees a failure toast and nothing else changes.
                    mCarrierMgr.addHost(address, "carrier");
                } catch (IOEXException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getResources().getString(R.string.add_device_failed), Toast.LENGTH_SHORT).show();
                }
                break;

            case Constants.REQUEST_CODE_FILE_PICKER:
                // Get the file path
                ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
                if (result != null && result.getCount() > 0) {
                    // The comma-joined names are built only for the debug log below.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < result.getCount(); i++) {
                        sb.append(result.getNames().get(i));
                        if (i < result.getCount() - 1) {
                            sb.append(", ");
                        }
                    }

                    // Upload starts only for a single selection, which the picker is asked for
                    // through CAN_CHOOSE_ONLY_ONE_ITEM.
                    if(result.getCount() == 1) {
                        //check if upload file is under 1024 * 1024 * 50
                        if(Constants.DBG)
                            Log.d(TAG, "mCurrentPath: " + mCurrentPath);
                        // The remote path is the current folder plus the file name, for example
                        // "/X-Cloud/Photos/a.jpg"; the local path joins the picker's directory and
                        // the name directly.
                        FileUpload(mCurrentPath + "/" + result.getNames().get(0), result.getPath() + result.getNames().get(0));
                    }

                    if(Constants.DBG)
                        Log.d(TAG, "Count: " + result.getCount() + "\nPath: " + result.getPath() + "\nSelected: " + sb.toString());
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only senders holding CARRIER_MSG_PERMISSION can deliver to this receiver.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        // Asked only once the receiver is registered, so the tree's arrival (msg 20) is not missed.
        if(mCarrierMgr.isHostOnline())
            mCarrierMgr.askFileTree();
        // Called on every resume so the status row matches the current carrier and host state even
        // if broadcasts were missed while paused.
        setupHostInfo();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // would throw.
        getContext().unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Offers a bottom sheet with two actions: upload a local file or create a folder in
     * mCurrentPath.
     */
    private void createNewItem() {
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.new_bottom_sheet_dialog, null);
        dialog.setContentView(view);
        dialog.show();

        LinearLayout upload_ll = (LinearLayout)view.findViewById(R.id.upload_ll);
        LinearLayout create_file_dir_ll = (LinearLayout)view.findViewById(R.id.create_file_dir_ll);

        upload_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The warning preference defaults to true, so the first upload shows the warning
                // dialog; once its checkbox is ticked, later uploads open the picker directly.
                if(mUserInfoSP.getBoolean("show_xcloud_warning", true)) {
                    // Null paths are passed because no file has been chosen yet; this message
                    // makes the dialog open the picker on confirm.
                    showMainWarningDialog(getResources().getString(R.string.xcloud_upload_file_check), null, null);

                } else {
                    ExFilePicker.ChoiceType choiceType = ExFilePicker.ChoiceType.ALL;
                    ExFilePicker.SortingType sortingType = ExFilePicker.SortingType.NAME_ASC;

                    Intent intent = new Intent(getContext(), ExFilePickerActivity.class);
                    intent.putExtra("CAN_CHOOSE_ONLY_ONE_ITEM", true);
                    // The picker starts at external storage root, selects files or folders, sorts
                    // by name and hides hidden files.
                    intent.putExtra("START_DIRECTORY", Environment.getExternalStorageDirectory().toString());
                    intent.putExtra("CHOICE_TYPE", choiceType);
                    intent.putExtra("SORTING_TYPE", sortingType);
                    intent.putExtra("HIDE_HIDDEN_FILES", true);
                    startActivityForResult(intent, Constants.REQUEST_CODE_FILE_PICKER);
                }
            }
        });

        create_file_dir_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_new, null);
                final EditText dialogText = (EditText)dialogView.findViewById(R.id.item_name);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.create_folder));
                // The positive button is given no listener here and a real one after show, so an
                // invalid name leaves the dialog open instead of closing it automatically.
                builder.setPositiveButton(getString(R.string.btn_confirm), null);
                builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(Constants.DBG)
                            Log.d(TAG, "Cancel");

                        Utility.hideKeyboard(getContext(), dialogText);
                        dialog.dismiss();
                    }
                });

                builder.setView(dialogView);
                // Not cancelable, so the dialog closes only through the buttons and the cancel
                // path can hide the keyboard first.
                builder.setCancelable(false);

                final AlertDialog dialog = builder.create();
                dialogText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Confirm is only enabled while a folder name is entered
                        if (TextUtils.isEmpty(editable)) {
                            dialog.getButton(
                                    AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            // getButton is only reached after dialog.show below, and AlertDialog
                            // buttons exist once the dialog is shown.
                            dialog.getButton(
                                    AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
                dialog.show();

                // Set after show because the positive button does not exist earlier.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String dir = dialogText.getText().toString();

                        //Check if dir include invalid char for file name
                        if(Utility.isValidFileName(dir)) {
                            Utility.hideKeyboard(getContext(), view);
                            dialog.dismiss();
                            // The new folder is requested under the current folder, for example
                            // "/X-Cloud/Photos/New"; the list is not changed here.
                            mCarrierMgr.createDir(mCurrentPath + "/" + dir);
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.msg_invalid_folder_name), Toast.LENGTH_SHORT).show();
                            if(Constants.DBG)
                                Log.d(TAG, "Confirm: " + dialogText);
                        }
                    }
                });

                //Open input keyboard
                Utility.showKeyboard(getContext());
            }
        });
    }

    /**
     * File.length returns 0 for a missing or unreadable path, which FileUpload then treats as a
     * read error.
     */
    private long getDataSize(String filePath) {
        File mFile = new File(filePath);
        Log.d(TAG, "get file size: " + mFile.length());
        return mFile.length();
    }

    /**
     * Routes a chosen file by size: 0 or less shows an error, over 300 MB only informs, over 50 MB
     * asks for confirmation, and anything smaller uploads at once.
     */
    private void FileUpload(String RemoteFilePath, String LocalFilePath) {
        long nFileSize = getDataSize(LocalFilePath);
        Log.d(TAG, "data Size: " + nFileSize);

        // Empty files also land here, since their length is 0.
        if(nFileSize <= 0)
            Toast.makeText(getActivity(), getResources().getString(R.string.file_read_error), Toast.LENGTH_SHORT).show();
        else if(nFileSize > 300*1024*1024) {
            // Null paths are passed since this dialog only informs and its confirm branch for this
            // message does nothing.
            showUploadInfoDialog(getResources().getString(R.string.xcloud_upload_file_more_than_300MB_check), null, null);
        } else if(nFileSize > 50*1024*1024) {
            showUploadInfoDialog(getResources().getString(R.string.xcloud_upload_file_more_than_50MB_check),
                                 RemoteFilePath, LocalFilePath);
        } else {
            // The current time in milliseconds serves as the task key, linking the local upload
            // task to the command sent to the host.
            String nTimestamp = String.valueOf(System.currentTimeMillis());

            if(Constants.DBG)
                Log.d(TAG, "RemoteFilePath: " + RemoteFilePath);
            if(Constants.DBG)
                Log.d(TAG, "LocalFilePath: " + LocalFilePath);

            // IOEX_PCCMD_UPLOAD_FILE1@eX[Timestamp:string]1@eX[RemoteFilePath:string]
            String sUploadCommand = "IOEX_PCCMD_UPLOAD_FILE1@eX" + nTimestamp + "1@eX" + RemoteFilePath;
            if(Constants.DBG)
                Log.d(TAG, "cmd: " + sUploadCommand);
            try {
                // The task is registered before the command goes out, so the host's acceptance
                // finds it however soon it comes; a failed send leaves an unused task behind.
                mApp.newUploadTask(nTimestamp, RemoteFilePath, LocalFilePath);
                mCarrierMgr.sendFriendMessage(mApp.getXCloudHostId(), sUploadCommand);
            } catch (IOEXException e) {
                e.printStackTrace();
                // Any IOEXException from the send shows the same failure toast.
                Toast.makeText(getActivity(), getResources().getString(R.string.chat_send_file_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a confirm dialog whose action depends on which string resource msg equals: open the
     * picker, do nothing, or start the upload for the given paths.
     */
    private void showUploadInfoDialog(String msg, final String remotePath, final String localPath) {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_xcloud_check);
        final CheckBox notShowCB = (CheckBox) dialog.findViewById(R.id.not_show);
        TextView dialogText = (TextView) dialog.findViewById(R.id.dialog_text);
        Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);

        dialogText.setText(msg);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Branches compare the exact resource text, so msg must be one of these strings;
                // any other text only closes the dialog.
                if(msg.equals(getResources().getString(R.string.xcloud_upload_file_check))) {
                    ExFilePicker.ChoiceType choiceType = ExFilePicker.ChoiceType.ALL;
                    ExFilePicker.SortingType sortingType = ExFilePicker.SortingType.NAME_ASC;

                    Intent intent = new Intent(getContext(), ExFilePickerActivity.class);
                    intent.putExtra("CAN_CHOOSE_ONLY_ONE_ITEM", true);
                    intent.putExtra("START_DIRECTORY", Environment.getExternalStorageDirectory().toString());
                    intent.putExtra("CHOICE_TYPE", choiceType);
                    intent.putExtra("SORTING_TYPE", sortingType);
                    intent.putExtra("HIDE_HIDDEN_FILES", true);
                    startActivityForResult(intent, Constants.REQUEST_CODE_FILE_PICKER);

                } else if(msg.equals(getResources().getString(R.string.xcloud_upload_file_more_than_300MB_check))) {
                    // Too large to upload, nothing to do
                } else if(msg.equals(getResources().getString(R.string.xcloud_upload_file_more_than_50MB_check))) {

                    // Paths are null when the dialog was opened only to inform, in which case
                    // confirming does nothing further.
                    if(remotePath != null && localPath != null) {
                        // A fresh timestamp is taken at confirm time, so the task key reflects
                        // when the user agreed, not when the file was picked.
                        String mTimeStamp = String.valueOf(System.currentTimeMillis());

                        if(Constants.DBG)
                            Log.d(TAG, "RemoteFilePath: " + remotePath);
                        if(Constants.DBG)
                            Log.d(TAG, "LocalFilePath: " + localPath);

                        // IOEX_PCCMD_UPLOAD_FILE1@eX[Timestamp:string]1@eX[RemoteFilePath:string]
                        String sUploadCommand = "IOEX_PCCMD_UPLOAD_FILE1@eX" + mTimeStamp + "1@eX" + remotePath;
                        if(Constants.DBG)
                            Log.d(TAG, "cmd: " + sUploadCommand);
                        try {
                            // As in FileUpload, the task is registered before the command is sent.
                            mApp.newUploadTask(mTimeStamp, remotePath, localPath);
                            mCarrierMgr.sendFriendMessage(mApp.getXCloudHostId(), sUploadCommand);
                        } catch (IOEXException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), getResources().getString(R.string.chat_send_file_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Same branching as showUploadInfoDialog, but the checkbox here is saved so the upload warning
     * can be turned off.
     */
    private void showMainWarningDialog(String msg, final String remotePath, final String localPath) {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_xcloud_main_warning);
        final CheckBox notShowCB = (CheckBox) dialog.findViewById(R.id.not_show);
        TextView dialogText = (TextView) dialog.findViewById(R.id.dialog_text);
        Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);

        dialogText.setText(msg);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if(notShowCB.isChecked()) {
                    // Written before any action, so the preference is off even if the picker is
                    // then cancelled.
                    mUserInfoSP.edit().putBoolean("show_xcloud_warning", false).commit();
                }

                if(msg.equals(getResources().getString(R.string.xcloud_upload_file_check))) {
                    ExFilePicker.ChoiceType choiceType = ExFilePicker.ChoiceType.ALL;
                    ExFilePicker.SortingType sortingType = ExFilePicker.SortingType.NAME_ASC;

                    Intent intent = new Intent(getContext(), ExFilePickerActivity.class);
                    intent.putExtra("CAN_CHOOSE_ONLY_ONE_ITEM", true);
                    intent.putExtra("START_DIRECTORY", Environment.getExternalStorageDirectory().toString());
                    intent.putExtra("CHOICE_TYPE", choiceType);
                    intent.putExtra("SORTING_TYPE", sortingType);
                    intent.putExtra("HIDE_HIDDEN_FILES", true);
                    startActivityForResult(intent, Constants.REQUEST_CODE_FILE_PICKER);

                } else if(msg.equals(getResources().getString(R.string.xcloud_upload_file_more_than_300MB_check))) {
                    // Too large to upload, nothing to do
                } else if(msg.equals(getResources().getString(R.string.xcloud_upload_file_more_than_50MB_check))) {

                    if(remotePath != null && localPath != null) {
                        String mTimeStamp = String.valueOf(System.currentTimeMillis());

                        if(Constants.DBG)
                            Log.d(TAG, "RemoteFilePath: " + remotePath);
                        if(Constants.DBG)
                            Log.d(TAG, "LocalFilePath: " + localPath);

                        // IOEX_PCCMD_UPLOAD_FILE1@eX[Timestamp:string]1@eX[RemoteFilePath:string]
                        String sUploadCommand = "IOEX_PCCMD_UPLOAD_FILE1@eX" + mTimeStamp + "1@eX" + remotePath;
                        if(Constants.DBG)
                            Log.d(TAG, "cmd: " + sUploadCommand);
                        try {
                            mApp.newUploadTask(mTimeStamp, remotePath, localPath);
                            mCarrierMgr.sendFriendMessage(mApp.getXCloudHostId(), sUploadCommand);
                        } catch (IOEXException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), getResources().getString(R.string.chat_send_file_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Sets the status row from three states, carrier not ready, no host bound, or host online or
     * not, clearing the item store whenever no online host can serve files.
     */
    private void setupHostInfo() {
        if(!mCarrierMgr.isCarrierReady()) {
            mHostStatusTV.setText(getResources().getString(R.string.init_stage));
            mHostStatusIV.setImageResource(R.drawable.ic_host_waiting);
            mItemMgr.clear();
        } else if(!mApp.isXCloudHostBind()) {
            mHostStatusTV.setText(getResources().getString(R.string.no_host));
            mHostStatusIV.setImageResource(R.drawable.ic_host_not_bound);
            mItemMgr.clear();
        } else {
            String hostId = mApp.getXCloudHostId();
            // Only the online state keeps the stored items; the list itself is rebuilt later
            // through openPath.
            if(mCarrierMgr.isFriendOnline(hostId)) {
                mHostStatusTV.setText(getResources().getString(R.string.host_online));
                mHostStatusTV.setTextColor(Color.parseColor("#1AB580"));
                mHostStatusIV.setImageResource(R.drawable.ic_host_online);
            } else {
                mHostStatusTV.setText(getResources().getString(R.string.wait_for_host));
                mHostStatusIV.setImageResource(R.drawable.ic_host_waiting);
                mItemMgr.clear();
            }
        }

        String mHostName = mApp.getXCloudHostName();
        // An empty stored name leaves the label as it was, for example the name set by
        // MSG_HOST_ADDED.
        if(!mApp.getXCloudHostName().equals(""))
            mHostNameTV.setText(mHostName);
    }

    /**
     * Handles taps on list rows: a tap opens folders, a long press offers actions on files and
     * folders.
     */
    public class OnFileItemClicked implements OnFileItemClickListener {
        @Override
        public void onItemClick(final FileDirItem item) {
            if(Constants.DBG)
                Log.d(TAG, "onItemClicked " + item.getPath());

            // Tapping a file does nothing; files are acted on through the long-press sheet.
            if(item.isDirectory()) {
                openPath(item.getPath());
            }
        }

        @Override
        public boolean onItemLongClick(final FileDirItem item) {
            if(Constants.DBG)
                Log.d(TAG, "onItemLongClick ");

            final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
            View view = LayoutInflater.from(getContext()).inflate(R.layout.action_bottom_sheet_dialog, null);
            dialog.setContentView(view);
            dialog.show();

            LinearLayout dialog_holder = (LinearLayout)view.findViewById(R.id.dialog_holder);
            TextView itemName = (TextView)view.findViewById(R.id.title);
            itemName.setText(item.getName());

            LinearLayout download_ll  = (LinearLayout) view.findViewById(R.id.download_ll);
            LinearLayout streaming_ll = (LinearLayout) view.findViewById(R.id.streaming_ll);
            LinearLayout delete_ll    = (LinearLayout) view.findViewById(R.id.delete_ll);

            // Folders lose the download row, so only files can be downloaded; streaming and delete
            // stay for both.
            if(item.isDirectory())
                dialog_holder.removeView(download_ll);

            download_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if(Constants.DBG)
                        Log.d(TAG, "Start download file: " + item.getName());

                    if(Constants.DBG)
                        Log.d(TAG, "Start download file: " + item.getPath());

                    // The request goes through CarrierMgr with the remote path; nothing in this
                    // listener tracks the result.
                    mCarrierMgr.downloadFile(item.getPath());
                }
            });

            streaming_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, item.getName());
                    // Streaming is only offered for names ending in ".ts" with a non-empty path;
                    // other names get a toast.
                    if(item.getName().endsWith(".ts")) {
                        if(!item.getPath().equals("")) {

                            //New activity
                            Intent i = new Intent(getActivity(), StreamingViewActivity.class);
                            // StreamingViewActivity receives the remote path under the extra
                            // "XCloud_File_Path".
                            i.putExtra("XCloud_File_Path", item.getPath());
                            startActivity(i);
                        }
                    } else
                        Toast.makeText(getContext(), "Only supports .ts files", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });

            delete_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if(Constants.DBG)
                        Log.d(TAG, "Start delete file or directory: " + item.getName());

                    // Deletion is requested with the item's remote path for both files and
                    // folders, with no confirmation step.
                    mCarrierMgr.deleteFileDir(item.getPath());
                }
            });

            // Returning true marks the long press as handled.
            return true;
        }
    }
}
