/*
 * Lists the profile screens and maps a numeric index to one of them.
 */
package com.galvano.platform.account.core;

public enum JoypleProfileViewType {
	JoypleProfileUserInfo, JoypleProfileAdGames,  JoypleProfileManageAccount, JoypleProfileSettings, JoypleProfileSupportCenter, JoypleProfileEULA;

	public static JoypleProfileViewType valueOf(int index) {
		switch (index) {
		
		case 1: // 회원 정보
			return JoypleProfileUserInfo;
			
		case 2: // 광고 게임
			return JoypleProfileAdGames;

		case 3: // 계정관리
			return JoypleProfileManageAccount;
			
		case 4: // 설정
			return JoypleProfileSettings;
			
		case 5: // 고객센터
			return JoypleProfileSupportCenter;
			
		case 6: // EULA
			return JoypleProfileEULA;
		// Any index outside 1 to 6, including 0 and negatives, falls back to the user info screen,
		// so indexes start at 1 while ordinal 0 is JoypleProfileUserInfo.
		default:
			return JoypleProfileUserInfo;
		}

	}
}
