/*
 * Decides which notices to show now by combining notices parsed from server JSON with rows in the
 * notice table. addNotices parses one type's array, reloads all stored rows, deletes stored rows
 * of that type that the server no longer lists, and then filters the notice list by days elapsed
 * and by the stored count. setDBInvisibleNotice writes the row that later addNotices calls read
 * back. One shared instance holds the state, and the notice list builds up across calls, one call
 * per type.
 */
package com.galvano.platform.notice.model;

import android.annotation.SuppressLint;

import com.galvano.android.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {

	private static final String TAG = "[NoticeManager]";
	/**
	 * A notice stored with this date passes the period > 0 test on any later day, so it is shown
	 * again by the next addNotices call.
	 */
	private static final String defaultDate = "2000-01-01";

	/**
	 * Platform codes accepted by addNotices; a notice with any other code is skipped.
	 */
	private static final int ANDROID_DEVICE = 1;

	public static NoticeManager getInstance() {
		return NoticeManagerHolder.instance;
	}

	private static final int ALL_DEVICE = 0;

	/**
	 * Appended to by addNotices and then replaced by its filtered copy, so notices from earlier
	 * calls for other types stay and are filtered again.
	 */
	private List<Notice> notices = new ArrayList<Notice>();

	private List<Notice> dbNotices = new ArrayList<Notice>();

	/**
	 * Uses the same yyyy-MM-dd form the table stores, in the device's default time zone.
	 */
	private String getNowTime() {
		long now = System.currentTimeMillis();

		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd");

		return sdfFormat.format(new Date(now));
	}

	/**
	 * Returns whole days from dbDate to nowDate, rounded, so that a daylight saving change between
	 * them doesn't lose a day. The same day gives 0 and the next day gives 1. It returns -1 if
	 * either string is null or empty.
	 */
	@SuppressLint("SimpleDateFormat")
	private int getPeriodDate(String nowDate, String dbDate) throws ParseException {
		int period = -1;
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");

		if (nowDate != null && dbDate != null && !nowDate.equals("") && !dbDate.equals("")) {
			Date nowDateDate = dataFormat.parse(nowDate);
			Date dbDateDate = dataFormat.parse(dbDate);

			// Both dates parse to local midnight, so the gap is a whole number of days except
			// across a daylight saving change. A malformed date throws, and the caller then keeps
			// -1.
			long dateDiff = nowDateDate.getTime() - dbDateDate.getTime();

			long diffDays = Math.round(dateDiff / (24.0 * 60 * 60 * 1000));

			period = (int) diffDays;
		}

		Logger.d(TAG + " getPeriodDate() period dbTime: " + dbDate + " | " + period);
		return period;
	}

	private void initDBNotices() {
		dbNotices = NoticeRepository.getNotices();

		Logger.d(TAG + "initDBNotices(), size = %d", dbNotices.size());
		for (int i = 0; i < dbNotices.size(); i++) {
			Logger.d(TAG + "DB Notice Index = %d, NoticeType = %s, UpdateTime = %s, Frequency Count = %d", dbNotices.get(i).getIdx(),
					NoticeType.valueOf(dbNotices.get(i).getNoticeType()).name(), dbNotices.get(i).getUpdateTime(), dbNotices.get(i).getFrequencyCount());
		}
	}

	/**
	 * Returns the result of the last delete only, or false when nothing was deleted. Example:
	 * stored NOTICE rows 5 and 7, and the server lists only 7: row 5 is deleted and row 7 is kept.
	 */
	private boolean setDisusedNotices(NoticeType noticeType) {
		boolean deleteResult = false;

		List<Notice> dbTypeNotices = new ArrayList<Notice>();
		List<Notice> installTypeNotices = new ArrayList<Notice>();

		for (int i = 0; i < notices.size(); i++) {
			if (notices.get(i).getNoticeType() == noticeType.getType()) {
				installTypeNotices.add(notices.get(i));
			}
		}

		for (int i = 0; i < dbNotices.size(); i++) {
			if (dbNotices.get(i).getNoticeType() == noticeType.getType()) {
				dbTypeNotices.add(dbNotices.get(i));
			}
		}

		for (int i = 0; i < dbTypeNotices.size(); i++) {	
			// Stored notices no longer in the current list are deleted
			boolean isUsedNotice = false;

			for (int j = 0; j < installTypeNotices.size(); j++) {
				if (dbTypeNotices.get(i).getIdx() == installTypeNotices.get(j).getIdx()) {
					isUsedNotice = true;

					break;
				}
			}

			if (!isUsedNotice) {
				deleteResult = NoticeRepository.deleteNotice(dbTypeNotices.get(i).getIdx());

				Logger.d(TAG + " setDisusedNotices() isUsedNotice true delete result Idx: " + deleteResult + " | " + dbTypeNotices.get(i).getIdx());
			}
		}

		Logger.d(TAG + " setDisusedNotices() delete result : " + deleteResult);

		return deleteResult;
	}

	/**
	 * A notice with no stored row is always kept. Example with the frequency flag set and an
	 * allowed count of 3: stored count 2 and a date a day old gives period 1, so the notice is
	 * shown; stored count 3 drops it; a row dated today gives period 0 and also drops it.
	 */
	private void setVisibleNotices() {
		List<Notice> tempNotices = new ArrayList<Notice>();

		for (int i = 0; i < notices.size(); i++) {
			boolean visibleNotice = true;

			for (int j = 0; j < dbNotices.size(); j++) {
				if (dbNotices.get(j).getIdx() == notices.get(i).getIdx()) {
					visibleNotice = false;

					// Stays -1 when the stored date is empty, null or unparsable, which hides the
					// notice.
					int period = -1;

					String nowTime = getNowTime();

					try {
						period = getPeriodDate(nowTime, dbNotices.get(j).getUpdateTime());
					} catch (ParseException e) {
						e.printStackTrace();
						Logger.d(TAG + " setVisibleNotices() exception e : " + e);
					}

					if (notices.get(i).isFrequency()) {
						if (dbNotices.get(j).getFrequencyCount() < notices.get(i).getFrequencyCount() && period > 0) {
							tempNotices.add(notices.get(i));
							break;
						}
					} else if (period > 0) {
						tempNotices.add(notices.get(i));
						break;
					}
				}
			}

			if (visibleNotice)
				tempNotices.add(notices.get(i));
		}

		notices = tempNotices;
	}

	public void addNotices(NoticeType type, JSONObject noticeJson) {

		JSONArray noticeJsonArray = null;

		// An urgency notice is a single object under "info", wrapped here into a one-element array
		// so that the loop handles every type the same way.
		if (type.equals(NoticeType.URGENCY_NOTICE)) {
			JSONObject obj = noticeJson.optJSONObject("info");

			if (obj != null) {
				noticeJsonArray = new JSONArray();
				noticeJsonArray.put(obj);
			}
		} else if (type.equals(NoticeType.NOTICE)) {
			noticeJsonArray = noticeJson.optJSONArray("notice");
		} else if (type.equals(NoticeType.IMAGE_NOTICE)) {
			noticeJsonArray = noticeJson.optJSONArray("imageNotice");
		} else if (type.equals(NoticeType.BANNER)) {
			noticeJsonArray = noticeJson.optJSONArray("banner");
		}

		if (noticeJsonArray != null) {

			for (int i = 0; i < noticeJsonArray.length(); i++) {

				JSONObject obj = (JSONObject) noticeJsonArray.opt(i);

				// optInt gives 0 when "platform" is missing, so such a notice counts as meant for
				// all devices.
				int deviceType = obj.optInt("platform");

				Notice notice;

				if (deviceType == ANDROID_DEVICE || deviceType == ALL_DEVICE) {
					notice = new Notice();

					notice.setIdx(obj.optInt("idx"));
					notice.setTitle(obj.optString("title"));
					notice.setDetailURL(obj.optString("url"));
					notice.setDeviceType(deviceType);

					// Only NOTICE and IMAGE_NOTICE read the frequency fields; urgency notices and
					// banners keep the flag false and are filtered by the day rule alone.
					if (type.equals(NoticeType.URGENCY_NOTICE)) {
						notice.setContent(obj.optString("content"));
						notice.setNoticeType(NoticeType.URGENCY_NOTICE.getType());
					} else if (type.equals(NoticeType.NOTICE)) {
						notice.setContent(obj.optString("content"));
						notice.setFrequency(obj.optBoolean("frequency"));
						notice.setFrequencyCount(obj.optInt("frequency_time"));
						notice.setNoticeType(NoticeType.NOTICE.getType());
					} else if (type.equals(NoticeType.IMAGE_NOTICE)) {
						notice.setImagePathMain(obj.optString("image_path"));
						notice.setImagePathOption(obj.optString("image_path2"));
						notice.setFrequency(obj.optBoolean("frequency"));
						notice.setFrequencyCount(obj.optInt("frequency_time"));
						notice.setNoticeType(NoticeType.IMAGE_NOTICE.getType());
					} else if (type.equals(NoticeType.BANNER)) {
						notice.setBannerPath(obj.optString("banner_path"));
						notice.setNoticeType(NoticeType.BANNER.getType());
					}

					notices.add(notice);
				}
			}
		}
		
		// initDBNotices must run first, because both later steps read dbNotices.
		initDBNotices();
		setDisusedNotices(type);
		setVisibleNotices();
	}

	public List<Notice> getDBNotices() {
		return dbNotices;
	}

	public List<Notice> getNotices() {
		for (int i = 0; i < notices.size(); i++) {
			Logger.d(TAG + "GetNotice = %d, NoticeType = %s, UpdateTime = %s, Frequency Count = %d", notices.get(i).getIdx(),
					NoticeType.valueOf(notices.get(i).getNoticeType()).name(), notices.get(i).getUpdateTime(), notices.get(i).getFrequencyCount());
		}

		return notices;
	}

	/**
	 * Records a notice in the table. A new row starts its count at 1; an existing row gets its
	 * stored count plus 1. The count changes only when the notice's own frequency flag is set, not
	 * the isFrequency argument. The notice itself keeps the server's allowed count.
	 */
	public boolean setDBInvisibleNotice(Notice notice, boolean isFrequency) {
		Notice tempNotice = NoticeRepository.getNotice(notice.getIdx());
		
		// Today's date makes the notice wait at least a day before it reappears; the default date
		// lets it pass the day rule at the next addNotices call.
		if (isFrequency)
			notice.setUpdateTime(getNowTime());
		else
			notice.setUpdateTime(defaultDate);

		boolean result;
		// Example: allowed 3, stored count 1, frequency flag set: the row is written with 2, and
		// the notice still holds 3 afterwards.
		int allowedCount = notice.getFrequencyCount();

		if (tempNotice == null) {
			if (notice.isFrequency())			
				notice.setFrequencyCount(1);

			result = NoticeRepository.insertNotice(notice);

		} else {	
			if (notice.isFrequency())
				notice.setFrequencyCount(tempNotice.getFrequencyCount() + 1);

			// updateNotice writes only the count and the date, so the row keeps the type it was
			// first inserted with.
			result = NoticeRepository.updateNotice(notice);
		}
		notice.setFrequencyCount(allowedCount);
		return result;
	}

	private static final class NoticeManagerHolder {
		public static NoticeManager instance = new NoticeManager();
	}
}
