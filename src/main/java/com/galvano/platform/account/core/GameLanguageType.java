/*
 * Maps each game language to its code. The static valueOf(GameLanguageType) returns that code,
 * e.g. "ko" for GameLanguageKorean, unlike the built-in valueOf(String).
 */
package com.galvano.platform.account.core;

/**
 * Languages a game can run in, with the language code the SDK's pages take.
 */
public enum GameLanguageType {
    GameLanguageKorean("ko"),
    GameLanguageEnglish("en");

    private final String code;

    GameLanguageType(String code) {
        this.code = code;
    }

    public static String valueOf(GameLanguageType language) {
        return language.code;
    }
}
