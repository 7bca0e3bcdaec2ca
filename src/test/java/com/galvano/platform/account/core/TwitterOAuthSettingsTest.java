/*
 * Builds a twitter4j client with only a consumer key and secret, so every OAuth endpoint comes
 * from twitter4j's own settings. It then fetches a request token and checks that the authorization
 * URL returned is the local server's authorize page carrying that token.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.ServerTestCase;

import org.junit.Test;

import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

import static org.junit.Assert.assertEquals;

/**
 * twitter4j finds Twitter's OAuth endpoints in its own settings (twitter4j.properties), which point
 * it at the stand-in server: the request-token step as AuthClientTwitter makes it.
 */
public class TwitterOAuthSettingsTest extends ServerTestCase {

    @Test
    public void requestTokenComesFromTheStandInServer() throws Exception {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey("example-twitter-consumer-key");
        builder.setOAuthConsumerSecret("example-twitter-consumer-secret");
        RequestToken token = new TwitterFactory(builder.build()).getInstance().getOAuthRequestToken();

        // The expected URL is built from the token the server just issued, so the check holds
        // whatever token value comes back.
        assertEquals("http://127.0.0.1:18089/oauth/authorize?oauth_token=" + token.getToken(), token.getAuthorizationURL());
    }
}
