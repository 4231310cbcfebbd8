/*
 * Shows and edits the settings of one remote device. Name, location and id come from the fragment
 * arguments. A device-info request then goes through CarrierMgr, and the reply arrives as a
 * broadcast that fills the storage source, the cloud backup switch and the size seekbar. Save
 * turns the chosen values into JSON with Gson and sends them back through CarrierMgr, and the save
 * result also arrives by broadcast. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so replies are handled only while the view exists.
 */
package com.quarolio.client.devicesetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.ui.UIHelper;

import java.io.StringReader;

public class DeviceSettingFragment extends BaseFragment implements View.OnClickListener{
	private static final String TAG = "DeviceSettingFragment";
	/**
	 * Assigned from the application context on every onCreateView and used by the click handler to
	 * read and change the stored host id.
	 */
	private static IoexClientApp mApp;
	private CarrierMgr mCarrierMgr;
	private UIHelper mUIHelper;
	private TextView mNameTV;
    private TextView mLocationTV;
    private TextView mDeviceIdTV;
    private ImageButton mEditBtn;
    private RadioGroup mStorageSourceRG;
    private SeekBar mCBStorageSizeSB;
    private SwitchCompat mCBEnableSC;
    private AppCompatCheckBox mSetPCHostCB;
    private Button mSaveBtn;
    private Button mCancelBtn;
    private String mDeviceID;
    private String mDeviceName;    
    private String mDeviceLocation;
    private RadioGroup mCBBandwidthLimitationRG;
    private TextView mCBStorageSizeTV;
    /**
     * The seekbar runs from 0 to SB_MAX/SB_STEP = 10, and each position stands for SB_STEP
     * megabytes, so position 7 means 700 MB and the top is 1000 MB.
     */
    private int SB_MAX = 1000;
    private int SB_STEP = 100;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_device_setting, container, false);
		
		mUIHelper = new UIHelper(this.getContext());
		mApp = (IoexClientApp) this.getContext().getApplicationContext();
		mCarrierMgr = mApp.getCarrierMgr();
		
		// Only senders holding CARRIER_MSG_PERMISSION can reach mReceiver. This registration must
		// stay paired with the unregisterReceiver call in onDestroyView.
		getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
		Bundle bundle = getArguments();
		mDeviceName = bundle.getString("bundle_device_name");
		mDeviceLocation = bundle.getString("bundle_device_location");
		// The device id must be present, because it is dereferenced for the host check and is the
		// key for every request sent below.
		mDeviceID = bundle.getString("bundle_device_id");
		
		TextView title = (TextView) rootView.findViewById(R.id.title);
		title.setText(R.string.title_device_setting);
		
		//Back Button Click event
		final ImageView backBtn = (ImageView) rootView.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		});
		
		/**  Init UI Components 
		 *      1. Device Name
		 *      2. Location
		 *      3. Storage Source
		 *      4. Cloud backup size
		 *      5. if the device is host?
		 *      6. Save/Cancel button
		 */
		mNameTV = (TextView) rootView.findViewById(R.id.name);
		mNameTV.setText(mDeviceName);
		mLocationTV = (TextView) rootView.findViewById(R.id.location);
		mLocationTV.setText(mDeviceLocation);
		mDeviceIdTV = (TextView) rootView.findViewById(R.id.device_id);
		mDeviceIdTV.setText(mDeviceID);
		mEditBtn = (ImageButton) rootView.findViewById(R.id.edit_btn);
		mEditBtn.setOnClickListener(this);
		
		mStorageSourceRG = (RadioGroup) rootView.findViewById(R.id.storage_space_radio_group);
		
		/* Init instructions for R.id.storage_space_seekbar */
		mCBStorageSizeSB = (SeekBar) rootView.findViewById(R.id.storage_space_seekbar);
	    // With SB_MAX 1000 and SB_STEP 100 this gives a maximum of 10.
	    mCBStorageSizeSB.setMax(SB_MAX/SB_STEP);
	    mCBStorageSizeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
	         @Override
	         public void onStopTrackingTouch(SeekBar seekBar) {
	        }
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	       }
	       @Override
	       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            // Turns the position back into megabytes, so position 4 shows "400 MB".
	            String s = String.valueOf((progress*SB_STEP)) + " MB";
	            mCBStorageSizeTV.setText(s);
	       }
	   });
	   // The listener above reads this field. Nothing in this method changes the progress before
	   // this assignment.
	   mCBStorageSizeTV = (TextView) rootView.findViewById(R.id.seekbar_value);
	   
	   mCBEnableSC = (SwitchCompat)rootView.findViewById(R.id.enable_cloud_backup);
	   mSetPCHostCB = (AppCompatCheckBox) rootView.findViewById(R.id.set_as_pc_host);
	   
	   mSaveBtn = (Button)rootView.findViewById(R.id.save_btn);
	   mCancelBtn = (Button)rootView.findViewById(R.id.cancel_btn);
	   mSaveBtn.setOnClickListener(this);
	   mCancelBtn.setOnClickListener(this);
	   
	   /* Using XCloudHostId to identify whether this device is the PC host */
	   if (mDeviceID.equals(mApp.getXCloudHostId()))
    	{
    		// The checkbox is ticked only when this device's id equals the host id stored in the
    		// application object.
    		mSetPCHostCB.setChecked(true);
    	}
    	else
    	{
    		mSetPCHostCB.setChecked(false);
    	}
	   
	   /* Request the device profile; the result arrives through mReceiver */
		mCarrierMgr.askDeviceInfo(mDeviceID);
		// The cursor stays up until MSG_DEVICE_INFO_RECEIVED arrives or back is pressed.
		mUIHelper.showWaitingCursor();
	    return rootView;
	}
	
	
	@Override
	public boolean onBackPressed() {
		//terminate the dialog
		mUIHelper.dismissWaitingCursor();
		// Dismissing the cursor first keeps it from outliving the fragment if no reply ever comes.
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
		
		// Unregistering here means broadcasts that come after the view is gone never touch
		// released widgets.
		getContext().unregisterReceiver(mReceiver);
		
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		// Reloads the labels from DeviceMgr on every resume, so changes made in DeviceEditFragment
		// show when the user comes back. getDevice must return a device for this id, since its
		// result is dereferenced directly.
		Device device = DeviceMgr.INSTANCE.getDevice(mDeviceID);
		mNameTV.setText(device.getName());
		mLocationTV.setText(device.getLocation());
		mDeviceIdTV.setText(device.getId());
		super.onResume();
	}
	
	@Override
    public void onPause() {
        super.onPause();
    }
	
	@Override
    public void onClick(View v) {
		
		switch (v.getId()){
		case R.id.save_btn:
			// Ticked makes this device the host. Unticked clears the host only if this device was
			// it. Unticked while another device is host leaves that host in place.
			if (mSetPCHostCB.isChecked()) {
				if (Constants.DBG) Log.d(TAG, "Set host as device id: " + mDeviceID);
				mApp.setXCloudHostId(mDeviceID);
			} else if (mDeviceID.equals(mApp.getXCloudHostId())) {
				mApp.clearXCloudHost();
			}
			
			// Stays system storage when no radio button is checked, because
			// getCheckedRadioButtonId then returns -1 and no case matches.
			IoexDeviceInfo.StorageSource storageSource = IoexDeviceInfo.StorageSource.STORAGE_SYSTEM;
			
			switch (mStorageSourceRG.getCheckedRadioButtonId()) {
				case R.id.system_storage:
					storageSource = IoexDeviceInfo.StorageSource.STORAGE_SYSTEM;
					break;
				case R.id.sdcard_storage:
					storageSource = IoexDeviceInfo.StorageSource.STORAGE_SDCARD;
					break;	
				case R.id.usb_storage:
					storageSource = IoexDeviceInfo.StorageSource.STORAGE_USB;
					break;
				case R.id.sata_storage:
					storageSource = IoexDeviceInfo.StorageSource.STORAGE_SATA;
					break;
			}
			
			/* default bandwidth is auto mode (CB_BANDWIDTH_AUTO) */
			IoexDeviceInfo deviceInfo = new IoexDeviceInfo("", "", storageSource, mCBEnableSC.isChecked(),
			        mCBStorageSizeSB.getProgress() * SB_STEP, IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_AUTO);
			
			// The name and location are sent as empty strings and the bandwidth is always auto.
			// The size is position times SB_STEP, so position 3 sends 300.
			Gson gson = new Gson();
			String deviceInfoGson = gson.toJson(deviceInfo);
			// The outcome comes back as MSG_SAVE_DEVICE_INFO_RESULT, and that handler dismisses
			// the cursor shown next.
			mCarrierMgr.saveDeviceInfo(mDeviceID, deviceInfoGson);
			mUIHelper.showWaitingCursor();	
			break;
			
		case R.id.cancel_btn:
			// pop off this fragment to go back
			getFragmentManager().popBackStack();
			break;
			
		case R.id.edit_btn:
			// DO NOT create Device Edit Fragment again when it's been displayed
		   if (!Utility.isFragmentVisible((AppCompatActivity)this.getActivity(), "tag_device_edit")) {
				if (Constants.DBG) Log.d(TAG, "Device Edit Fragment not exist or not showed! => create and show");
				
				// The edit fragment replaces this one in main_content and goes on the back stack.
				// Back then returns here, and onResume refreshes the labels. Its arguments come
				// from the labels currently shown, not from the original bundle.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
				Bundle bundle = new Bundle();
				/**Put below parameters, FRAGMENT $DeviceEditFragment can get them to do get view value.
				**/
				bundle.putString("bundle_device_name", mNameTV.getText().toString());
				bundle.putString("bundle_device_location", mLocationTV.getText().toString());
				bundle.putString("bundle_device_id", mDeviceIdTV.getText().toString());
				
				//Transmit created instance to DeviceEditFragment
				DeviceEditFragment deviceEditFragment = new DeviceEditFragment();
				deviceEditFragment.setArguments(bundle);
				
				fragmentTransaction.replace(R.id.main_content, deviceEditFragment, "tag_device_edit");
				fragmentTransaction.addToBackStack("tag_device_edit");
				fragmentTransaction.commit();
		   }
			break;
		}
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast on this filter is expected to carry extras, since getExtras is
			// dereferenced without a check.
			int msg = intent.getExtras().getInt("extra_msg");
			
			switch (msg) {
				case Constants.MSG_DEVICE_INFO_RECEIVED:
					mUIHelper.dismissWaitingCursor();
					String deviceInfoGson = intent.getExtras().getString("extra_device_info");
					if (Constants.DBG) Log.d(TAG, "deviceInfoGson: " + deviceInfoGson);
					
					// A null or empty payload leaves all controls as they were, and the cursor is
					// still dismissed above.
					if (null != deviceInfoGson && !deviceInfoGson.equals("")){
						Gson gson = new Gson();
						IoexDeviceInfo deviceInfo = gson.fromJson(new StringReader(deviceInfoGson), IoexDeviceInfo.class);
						
						if (Constants.DBG) Log.d(TAG, "deviceInfo.getCBBandwidthLimitation()" + deviceInfo.getCBBandwidthLimitation());
						if (Constants.DBG) Log.d(TAG, "deviceInfo.getCBStorageSize()" + deviceInfo.getCBStorageSize());
						
						/* the source radio button is checked, by default system storage is checked */
						int radioBtnID = R.id.system_storage;
						switch (deviceInfo.getStorageSource()) {
							case STORAGE_SYSTEM:
								radioBtnID = R.id.system_storage;
								break;
							case STORAGE_SDCARD:
								radioBtnID = R.id.sdcard_storage;
								break;	
							case STORAGE_USB:
								radioBtnID = R.id.usb_storage;
								break;
							case STORAGE_SATA:
								radioBtnID = R.id.sata_storage;
								break;
						}
						mStorageSourceRG.check(radioBtnID);
						
						/* --end-- the source is checked */
						if (Constants.DBG) Log.d(TAG, "deviceInfo.isCBEnabled() = "+deviceInfo.isCBEnabled());
						if (deviceInfo.isCBEnabled()) {
							mCBEnableSC.setChecked(true);
						}
						else {
							mCBEnableSC.setChecked(false);
						}
						
						//Init instructions for R.id.storage_space_seekbar
						mCBStorageSizeSB.setProgress((deviceInfo.getCBStorageSize()/SB_STEP));
						String s = String.valueOf(deviceInfo.getCBStorageSize()) + " MB";
			            mCBStorageSizeTV.setText(s);
					}
					
					break;
				case Constants.MSG_SAVE_DEVICE_INFO_RESULT:
					mUIHelper.dismissWaitingCursor();
					// getBoolean returns false when the extra is missing, so a reply without a
					// result is reported as a failed save.
					Boolean isSaved = intent.getExtras().getBoolean("extra_save_device_info_result");
					
					if (isSaved) {
						mUIHelper.showMessageDialog(getResources().getString(R.string.title_result), 
								getResources().getString(R.string.msg_save_success));
					}
					else {
						mUIHelper.showMessageDialog(getResources().getString(R.string.title_result), 
								getResources().getString(R.string.msg_save_fail));
					}
					break;
			}
		}
	};
}
