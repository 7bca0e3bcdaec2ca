/*
 * Four notice kinds with the integer codes that Notice and the table store. valueOf(int) maps a
 * code back and returns URGENCY_NOTICE for any unknown code.
 */
package com.galvano.platform.notice.model;

public enum NoticeType {

    URGENCY_NOTICE(1), 
	NOTICE(2), 
	IMAGE_NOTICE(3), 
	BANNER(4);

	private int type;

	NoticeType(int type) {
		this.type = type;
	}
	
	public static NoticeType valueOf(int type) {
		NoticeType noticeType = null;
		
		switch (type) {
		case 1:             
			noticeType = URGENCY_NOTICE;
			break;
			
		case 2:
			noticeType = NOTICE;
			break;
			
		case 3:
			noticeType = IMAGE_NOTICE;
			break;
			
		case 4:
			noticeType = BANNER;
			break;

		default:
			noticeType = URGENCY_NOTICE;
			break;
		}
		
		return noticeType;
	}

	public int getType() {
		return type;
	}
}
