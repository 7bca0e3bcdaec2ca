/*
 * Each constant fixes its screen's MenuType in the constructor, and its name() is the tag used by
 * showLayerFragment, so renaming a constant changes the tag its fragment is found under. Each
 * BaseFragment subclass sets its own constant in its constructor.
 */
package com.galvano.platform.account.ui.common;

/**
 * The SDK's screens. The name is the fragment's tag; the menu type tells the account screen
 * whether a screen is one of its tabs, a screen under a tab, or a layer above everything.
 */
public enum FragmentType {
    LOGIN_ACCOUNT_FRAGMENT(MenuType.SUB_MENU),
    JOYPLE_JOIN_FRAGMENT(MenuType.SUB_MENU),
    CLICK_WRAP_FRAGMENT(MenuType.SUB_MENU),
    FIND_PASSWORD_FRAGMENT(MenuType.SUB_MENU),
    FIND_END_PASSWORD_FRAGMENT(MenuType.SUB_MENU),
    PROFILE_INFO_FRAGMENT(MenuType.TOP_MENU),
    JOYPLE_GAMES_WEBVIEW(MenuType.TOP_MENU),
    ACCOUNT_MANAGE_FRAGMENT(MenuType.TOP_MENU),
    SETTING_INFO_FRAGMENT(MenuType.TOP_MENU),
    EMAIL_ENROLL_FRAGMENT(MenuType.SUB_MENU),
    ADDINFO_INFO_FRAGMENT(MenuType.SUB_MENU),
    EMAIL_SETUP_FRAGMENT(MenuType.SUB_MENU),
    MYINFO_INFO_FRAGMENT(MenuType.SUB_MENU),
    PHONEINFO_INFO_FRAGMENT(MenuType.SUB_MENU),
    NOTICE_WEBVIEW_FRAGMENT(MenuType.SUB_MENU),
    CLICKWRAP_WEBVIEW_FRAGMENT(MenuType.SUB_MENU),
    GAME_QUIT_FRAGMENT(MenuType.SUB_MENU);

    public enum MenuType {
        TOP_MENU, SUB_MENU, LAYER
    }

    /**
     * Final and set once per constant, so a screen's menu type cannot change at runtime.
     */
    private final MenuType menuType;

    FragmentType(MenuType menuType) {
        this.menuType = menuType;
    }

    public MenuType getMenuType() {
        return menuType;
    }
}
