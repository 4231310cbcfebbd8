/*
 * Fills an edit form from the fragment arguments and lets the user either save a new name and
 * location for the friend or remove the friend. The three views are filled after the click
 * listeners are set, which works because each listener reads the views only when it is clicked.
 * Saving and removing both use the id shown in the id view, so that view must keep the argument
 * id. The carrier manager is used only for removal, where it must report ready before the
 * confirmation dialog appears.
 */
package com.quarolio.client.xtalk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.ui.UIHelper;

import org.ioex.carrier.exceptions.IOEXException;

/**
 * Screen for renaming, relocating or removing one friend. The id, name and location come from the
 * arguments "bundle_device_id", "bundle_device_name" and "bundle_device_location".
 */
public class FriendEditFragment extends BaseFragment {

    private static final String TAG = "FriendEditFragment";

    /**
     * Static, so every instance shares it, and each onCreateView overwrites it with the
     * application object.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_friend_edit, container, false);

        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        ((TextView) v.findViewById(R.id.title)).setText(R.string.title_edit_friend);

        ((ImageView) v.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops at once, unlike save, which queues its pop with popBackStack.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        final EditText nameET = (EditText) v.findViewById(R.id.name_et);
        final EditText locationET = (EditText) v.findViewById(R.id.location_et);
        final TextView idTV = (TextView) v.findViewById(R.id.id);
        final UIHelper uiHelper = new UIHelper(getContext());

        Button saveBtn = (Button) v.findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameET.getText().toString();
                String location = locationET.getText().toString();

                // The name is checked before the location, so when both are empty only the name
                // warning is shown; nothing is stored until both checks pass.
                if (name.isEmpty()) {
                    uiHelper.showMessageDialog(
                            getResources().getString(R.string.msg_title_warning),
                            getResources().getString(R.string.name_empty));
                    return;
                }
                if (location.isEmpty()) {
                    uiHelper.showMessageDialog(
                            getResources().getString(R.string.msg_title_warning),
                            getResources().getString(R.string.location_empty));
                    return;
                }

                // The id is read back from the id view, which holds bundle_device_id as set
                // further down.
                FriendInfoMgr.INSTANCE.setFriendInfo(idTV.getText().toString(), name, location);
                getFragmentManager().popBackStack();
            }
        });

        TextView removeBtn = (TextView) v.findViewById(R.id.remove_friend);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before the dialog so the user is not asked to confirm a removal the
                // carrier cannot take; the toast leaves the screen open.
                if (!mCarrierMgr.isCarrierReady()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.carrier_not_ready),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                final String id = idTV.getText().toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(R.string.label_remove_friend))
                        .setMessage(getResources().getString(R.string.remove_friend_check_content))
                        .setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The app server is told first; the carrier friendship ends once
                                // it has agreed.
                                try {
                                    mCarrierMgr.removeFriend(id);
                                } catch (IOEXException e) {
                                    e.printStackTrace();
                                }
                                // Runs even when removeFriend throws, because the exception is
                                // only printed, so the local entry and the screen go away in every
                                // case.
                                FriendInfoMgr.INSTANCE.deleteFriend(id);
                                dialog.dismiss();
                                getActivity().getSupportFragmentManager().popBackStackImmediate();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        // getArguments() must be non-null here, or this line throws; a missing key gives null, and
        // setText(null) leaves the field empty.
        String name = getArguments().getString("bundle_device_name");
        String location = getArguments().getString("bundle_device_location");
        String id = getArguments().getString("bundle_device_id");

        nameET.setText(name);
        locationET.setText(location);
        idTV.setText(id);

        if (Constants.DBG) Log.d(TAG, "name: " + name + ", location: " + location);

        return v;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so the back press counts as handled; the pop is queued, not immediate.
        getFragmentManager().popBackStack();
        return true;
    }
}
