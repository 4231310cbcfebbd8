/*
 * Shows an editable form for one device whose name, location and id arrive as fragment arguments,
 * then writes edits back or removes the device. Saving pushes the same three values to both
 * DeviceMgr and SurfingMgr and then leaves the screen. Deleting asks DeviceMgr first, then
 * SurfingMgr, which store holds the id, and the first match decides the path. Each path blanks the
 * matching host id on the app when it equals this device, removes the friend through CarrierMgr
 * and drops the local record. Copying the id and deleting both require the carrier to be ready.
 */
package com.quarolio.client.devicesetting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.quarolio.client.ui.OnBtnClickListener;
import com.quarolio.client.ui.UIHelper;
import com.quarolio.client.xsurfing.SurfingMgr;

import org.ioex.carrier.exceptions.IOEXException;

public class DeviceEditFragment extends BaseFragment {

    private static final String TAG = "DeviceEditFragment";

    /**
     * Static, so it is overwritten each time a view is created; the delete callbacks read and
     * clear host ids through it.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_device_edit, container, false);

        // The cast requires the application object to be an IoexClientApp, otherwise it throws
        // ClassCastException.
        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        ((TextView) v.findViewById(R.id.title)).setText(R.string.title_edit_device);

        ((ImageView) v.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops synchronously, unlike the queued popBackStack used by save and
                // onBackPressed.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        final EditText nameET = (EditText) v.findViewById(R.id.name_et);
        final EditText locationET = (EditText) v.findViewById(R.id.location_et);
        final TextView idTV = (TextView) v.findViewById(R.id.id);
        final UIHelper uiHelper = new UIHelper(getContext());

        //tapping the id copies it to the clipboard
        idTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy is refused while the carrier is not ready, even though the id text is
                // already on screen.
                if (mCarrierMgr.isCarrierReady()) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("device id", idTV.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), getResources().getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.device_not_ready),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });


        Button saveBtn = (Button) v.findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String device_name = nameET.getText().toString();
                String location = locationET.getText().toString();

                // Validation stops at the first empty field, so with both empty only the name
                // warning shows, and no store is written until both pass.
                if (device_name.isEmpty()) {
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

                // DeviceMgr rewrites only an existing three-part record and keeps its stored flag;
                // with no record for this id it writes nothing.
                DeviceMgr.INSTANCE.setDeviceInfo(idTV.getText().toString(),
                        nameET.getText().toString(), locationET.getText().toString());
                // Also called unconditionally, so the same values reach both stores whichever one
                // owns the id.
                SurfingMgr.INSTANCE.setDeviceInfo(idTV.getText().toString(),
                        nameET.getText().toString(), locationET.getText().toString());
                // Queued pop that runs after both writes above have been made.
                getFragmentManager().popBackStack();
            }
        });

        TextView deleteBtn = (TextView) v.findViewById(R.id.delete_device);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A carrier that is not ready blocks deletion from either store before any dialog
                // appears.
                if (!mCarrierMgr.isCarrierReady()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.device_not_ready),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                final String id = idTV.getText().toString();
                // DeviceMgr wins when both stores hold the id. getDevice returns null for a
                // missing or malformed record, so such an id falls through to the SurfingMgr
                // check, and when neither store has it the tap does nothing.
                if (DeviceMgr.INSTANCE.getDevice(id) != null) {
                    //delete device from different SharedPreferences
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getString(R.string.xcloud_delete_check))
                            .setMessage(getResources().getString(R.string.xcloud_delete_check_content))
                            .setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only when this device is the current cloud host are the
                                    // stored host id and name blanked to empty strings.
                                    if (id.equals(mApp.getXCloudHostId())) {
                                        mApp.setXCloudHostId("");
                                        mApp.setXCloudHostName("");
                                    }

                                    // A failed carrier removal is only printed; the local record
                                    // is still deleted and success is still reported.
                                    try {
                                        mCarrierMgr.removeDevice(id);
                                    } catch (IOEXException e) {
                                        e.printStackTrace();
                                    }

                                    // Removes the id from the stored list and drops its record in
                                    // one commit.
                                    DeviceMgr.INSTANCE.deleteDevice(id);
                                    dialog.dismiss();

                                    uiHelper.showMessageDialog(getResources().getString(R.string.title_result), getResources().getString(R.string.content_delete_device_success), new OnBtnClickListener() {
                                        @Override
                                        public void onConfirmClick() {
                                            // Runs only after the user confirms the result dialog,
                                            // then leaves this screen.
                                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (SurfingMgr.INSTANCE.getDevice(id) != null) {
                    // This path deletes at once without a confirmation dialog, and checks the
                    // surfing host id rather than the cloud one.
                    if (id.equals(mApp.getXSurfingHostId())) {
                        mApp.setXSurfingHostId("");
                        mApp.setXSurfingHostName("");
                    }

                    // As in the cloud path, a carrier failure does not stop the local delete or
                    // the success message.
                    try {
                        mCarrierMgr.removeDevice(id);
                    } catch (IOEXException e) {
                        e.printStackTrace();
                    }

                    SurfingMgr.INSTANCE.deleteDevice(id);

                    uiHelper.showMessageDialog(getResources().getString(R.string.title_result), getResources().getString(R.string.content_delete_device_success), new OnBtnClickListener() {
                        @Override
                        public void onConfirmClick() {
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        }
                    });
                }

            }
        });

        // getArguments must be non-null here; a missing key yields null, which leaves the matching
        // field empty.
        String deviceName = getArguments().getString("bundle_device_name");
        String deviceLocation = getArguments().getString("bundle_device_location");
        String deviceId = getArguments().getString("bundle_device_id");

        nameET.setText(deviceName);
        locationET.setText(deviceLocation);
        // Save and delete both read the id back from this view, so it is the only place the
        // fragment keeps it.
        idTV.setText(deviceId);


        if (Constants.DBG) Log.d(TAG, "name: " + deviceName);
        if (Constants.DBG) Log.d(TAG, "location: " + deviceLocation);

        return v;
    }

    @Override
    public boolean onBackPressed() {
        // Uses the queued pop, like save.
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onDestroy() {
        if (Constants.DBG) Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (Constants.DBG) Log.d(TAG, "onDestroyView");
        super.onDestroyView();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
