/*
 * Plain data holder for one notice. NoticeManager fills it from server JSON with the fields for
 * its type, while NoticeRepository fills only idx, frequency count, type and update time from a
 * table row, leaving the other fields null, false or zero.
 */
package com.galvano.platform.notice.model;

public class Notice {
	private int idx;
	private String title;
	/**
	 * Platform code from the server; addNotices keeps only 0 (all devices) and 1 (Android).
	 */
	private int deviceType;
	private String detailURL;
	/**
	 * NoticeType code from 1 to 4; NoticeType.valueOf maps it back and gives URGENCY_NOTICE for
	 * any other value.
	 */
	private int noticeType;
	/**
	 * When set, a notice that already has a stored row is shown again only while the stored count
	 * is below frequencyCount and at least a day has passed.
	 */
	private boolean frequency;

	private String bannerPath;
	private String content;

	private String imagePathMain;
	private String imagePathOption;
	
	/**
	 * From the server, the allowed number of showings; from a table row, how many times the notice
	 * has been recorded.
	 */
	private int frequencyCount;
	/**
	 * A yyyy-MM-dd date, set only on notices written to or read from the table.
	 */
	private String updateTime;

	public String getBannerPath() {
		return bannerPath;
	}

	public String getContent() {
		return content;
	}

	public String getDetailURL() {
		return detailURL;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getFrequencyCount() {
		return frequencyCount;
	}

	public int getIdx() {
		return idx;
	}

	public String getImagePathMain() {
		return imagePathMain;
	}

	public String getImagePathOption() {
		return imagePathOption;
	}

	public int getNoticeType() {
		return noticeType;
	}

	public String getTitle() {
		return title;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public boolean isFrequency() {
		return frequency;
	}

	public void setBannerPath(String bannerPath) {
		this.bannerPath = bannerPath;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDetailURL(String detailURL) {
		this.detailURL = detailURL;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setFrequency(boolean frequency) {
		this.frequency = frequency;
	}

	public void setFrequencyCount(int frequencyCount) {
		this.frequencyCount = frequencyCount;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public void setImagePathMain(String imagePathMain) {
		this.imagePathMain = imagePathMain;
	}

	public void setImagePathOption(String imagePathOption) {
		this.imagePathOption = imagePathOption;
	}

	public void setNoticeType(int noticeType) {
		this.noticeType = noticeType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
