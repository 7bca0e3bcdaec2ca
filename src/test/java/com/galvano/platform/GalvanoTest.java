/*
 * Runs Galvano against the server that ServerTestCase starts. It checks the settings that
 * initialize read, and that requestKeyInfo reports success, a wrong secret and an unreachable
 * server through the receiver's events. The receiver records each callback in outcome, and each
 * test waits with await until slot 0 is set.
 */
package com.galvano.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.android.utils.CryptUtil;
import com.galvano.platform.GameInfoManager.Market;

import org.json.JSONObject;
import org.junit.Test;

public class GalvanoTest extends ServerTestCase {

    /**
     * Slot 0 takes the event, and slots 1 and 2 take a failure's error code and message. JUnit
     * builds a new test object per test, so every test starts with empty slots.
     */
    private final Object[] outcome = new Object[3];

    private final GalvanoEventReceiver receiver = new GalvanoEventReceiver() {
        @Override
        public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
            outcome[0] = event;
        }

        @Override
        public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
            outcome[0] = event;
            outcome[1] = errorCode;
            outcome[2] = errorMessage;
        }
    };

    @Test
    public void initializeReadsTheSettingsFromTheManifest() {
        assertEquals("example-client-secret", Galvano.getClientSecret());
        assertEquals(1001, Galvano.getGameCode());
        assertEquals(Market.GOOGLE, Galvano.getMarket());
        assertEquals(Market.GOOGLE.getCode(), Galvano.getMarketCode());
        assertTrue(Galvano.getMarketConsumable());
        assertEquals("http://127.0.0.1:18089", GalvanoConfig.getContentsServer());
        assertEquals(LogLevel.DEBUG, GalvanoLogger.getLogLevel());
    }

    @Test
    public void keyInfoFillsTheKeyThatEncryptsForTheServer() throws Exception {
        Galvano.requestKeyInfo(Galvano.getClientSecret(), receiver);
        await(() -> outcome[0] != null);

        assertEquals(GalvanoEvent.KEY_INFO_SUCCESS, outcome[0]);
        // A successful key request leaves a 16-character key in CryptUtil.gKey. Encrypting with it
        // and decrypting on the server with the same key must give back the plain text.
        assertEquals(16, CryptUtil.gKey.length());
        String encrypted = CryptUtil.aes_encrypt("user-key-1", CryptUtil.gKey, CryptUtil.encryptType);
        assertEquals("user-key-1", server.decrypt(encrypted, CryptUtil.gKey));
    }

    @Test
    public void keyInfoWithAWrongSecretFails() throws Exception {
        Galvano.requestKeyInfo("wrong-secret", receiver);
        await(() -> outcome[0] != null);

        assertEquals(GalvanoEvent.KEY_INFO_FAILED, outcome[0]);
        assertEquals(-101, outcome[1]);
        assertEquals("INVALID_CLIENT_SECRET", outcome[2]);
    }

    @Test
    public void anUnreachableServerFailsWithTheNetworkCode() throws Exception {
        // Stopping the server before the request makes the connection fail, so the failure carries
        // the handler's network code rather than a server error code.
        server.stop();
        Galvano.requestKeyInfo(Galvano.getClientSecret(), receiver);
        await(() -> outcome[0] != null);

        assertEquals(GalvanoEvent.KEY_INFO_FAILED, outcome[0]);
        assertEquals(GalvanoResponseHandler.NETWORK_ERROR_CODE, outcome[1]);
    }

    @Test
    public void serverEncryptedValuesDecryptWithTheClientSecret() throws Exception {
        String secret = Galvano.getClientSecret();
        assertEquals("market-public-key", CryptUtil.deCrypt(server.encrypt("market-public-key", secret), secret));
    }
}
