/*
 * Maps each market to its numeric code; Galvano.initialize picks one by constant name from the
 * market setting.
 */
package com.galvano.platform;

/**
 * Markets the SDK sells on. The code is what the billing server knows the market by.
 */
public class GameInfoManager {

    public enum Market {
        GOOGLE(1), ONESTORE(2), MYCARD(3), GOOGLE_BETA(4);

        private final int code;

        Market(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
