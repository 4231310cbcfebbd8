/*
 * Holds one device's reported settings: gas account, wallet address and storage source, plus CB
 * enablement, storage size and bandwidth tier. DeviceSettingHomeFragment builds it from a JSON
 * broadcast with Gson and reads only isCBEnabled, to decide whether to open PCFragment.
 */
package com.quarolio.client.devicesetting;

public class IoexDeviceInfo {
	enum StorageSource {
		STORAGE_SYSTEM,
		STORAGE_SDCARD,
		STORAGE_SATA,
		STORAGE_USB
	}
	
	/**
	 * The tiers run from AUTO through rising upper bounds to an open-ended top tier; Gson maps
	 * JSON strings to these constants by their exact names.
	 */
	enum CBBandwidth {
		CB_BANDWIDTH_AUTO,
		CB_BANDWIDTH_SMALLER_THAN_10KB,
		CB_BANDWIDTH_SMALLER_THAN_100KB,
		CB_BANDWIDTH_SMALLER_THAN_500KB,
		CB_BANDWIDTH_SMALLER_THAN_1MB,
		CB_BANDWIDTH_LARGER_THAN_1MB
	}
	
	private String mGasAccount;
	private String mWalletAddress;
	private StorageSource mStorageSource;
	
	// CB
	private boolean mIsCBEnabled;
	/**
	 * Stored exactly as given; this class neither checks nor converts the value.
	 */
	private int mCBStorageSize;
	private CBBandwidth mCBBandwidthLimitation;
	
	public IoexDeviceInfo(String gasAccount, String walletAddr, StorageSource storageSource,
						  boolean isCBEnable, int cbStorageSize, CBBandwidth cbBandwidth) {
		mGasAccount = gasAccount;
		mWalletAddress = walletAddr;
		mStorageSource = storageSource;
		
		mIsCBEnabled = isCBEnable;
		mCBStorageSize = cbStorageSize;
		mCBBandwidthLimitation = cbBandwidth;
	}
	
	public void setStorageSource(StorageSource source) { mStorageSource = source; }
	public StorageSource getStorageSource() { return mStorageSource; }
	
	public String getGasAccount() { return mGasAccount; }
	public void setGasAccount(String gas) { mGasAccount = gas; }
	
	public String getWalletAddress() { return mWalletAddress; }
	public void setWalletAddress(String wallet) { mWalletAddress = wallet; }
	
	public boolean isCBEnabled() { return mIsCBEnabled; }
	public void setCBEnabled (boolean flag) { mIsCBEnabled = flag; }
	
	public int getCBStorageSize () { return mCBStorageSize; }
	public void setCBStorageSize(int size) { mCBStorageSize = size; }
	
	public CBBandwidth getCBBandwidthLimitation() { return mCBBandwidthLimitation; }
	public void setCBBandwidthLimitation(CBBandwidth bandwidth) { mCBBandwidthLimitation = bandwidth; }
}
