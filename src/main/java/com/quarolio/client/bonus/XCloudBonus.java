/*
 * Holds one bonus record made of a bonus value, a count and three nested groups (download, last
 * and upload), and exposes each nested field through a flat getter on the outer class. All values
 * are strings, and the outer fields are set only through the constructor. The nested classes have
 * no setters or accessible constructors, so their fields can be assigned only from within this
 * class or by reflection.
 */
package com.quarolio.client.bonus;

public class XCloudBonus {
	private Download download;
	private Last last;
	private Upload upload;
	private String bonus;
	private String count;

	public XCloudBonus(Download download, Last last, Upload upload, String bonus, String count) {
		this.download = download;
		this.last = last;
		this.upload = upload;
		this.bonus = bonus;
		this.count = count;
	}

	public String getBonus() {
		return bonus;
	}

	public String getCount() {
		return count;
	}

	/**
	 * The only accessor that hands out a whole group rather than one of its strings; Last is
	 * package-visible, so callers in this package can hold it.
	 */
	public Last getLast() {
		return last;
	}

	/**
	 * Flat getters dereference the nested object directly, so they throw NullPointerException when
	 * that group was passed to the constructor as null.
	 */
	public String getdownloadSize() {
		return this.download.size;
	}
	public String getdownloadCount(){
		return this.download.count;
	}

	public String getlastvFileFormat() {
		return this.last.vFileFormat;
	}

	public String getlastiDateTime() {
		return this.last.iDateTime;
	}

	public String getlastvTransId() {
		return this.last.vTransId;
	}

	public String getlastiId() {
		return this.last.iId;
	}

	public String getlastiSendSecond() {
		return this.last.iSendSecond;
	}

	public String getlastvToken() {
		return this.last.vToken;
	}

	public String getlastvUIDSource() {
		return this.last.vUIDSource;
	}

	public String getlastbType() {
		return this.last.bType;
	}

	public String getlastvUIDReceive() {
		return this.last.vUIDReceive;
	}

	public String getlastiFileSize() {
		return this.last.iFileSize;
	}

	public String getlastvOSSource() {
		return this.last.vOSSource;
	}

	public String getlastiStatus() {
		return this.last.iStatus;
	}

	public String getlastiStep() {
		return this.last.iStep;
	}

	public String getlastvOSReceive() {
		return this.last.vOSReceive;
	}

	public String getuploadSize() {
		return upload.size;
	}

	public String getuploadCount() {
		return upload.count;
	}

	/**
	 * Package-visible, unlike Download and Upload, to match getLast, which returns it; its private
	 * constructor stops code outside XCloudBonus from creating instances.
	 */
	static class Last {
		private String vFileFormat,
				iDateTime,
				vTransId,
				iId,
				iSendSecond,
				vToken,
				vUIDSource,
				bType,
				vUIDReceive,
				iFileSize,
				vOSSource,
				iStatus,
				iStep,
				vOSReceive;

		private Last() {}
	}

	private static class Download {
		private String size;
		private String count;
	}

	private static class Upload {
		private String size;
		private String count;
	}
}
