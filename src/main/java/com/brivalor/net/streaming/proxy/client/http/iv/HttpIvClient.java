/*
 * Answers a 401 challenge through the base client's reconnect cycle. receiveResponse reads the
 * challenge, code and session from the WWW-Authenticate header and has the IvConfig compute an
 * answer, then reconnects. The retried request passes through appendUrlHeaders, which sends the
 * security ID and, once, an Authorization header built from mSession and mIvAns, the state the two
 * overrides share.
 */
package com.brivalor.net.streaming.proxy.client.http.iv;

import com.brivalor.net.streaming.proxy.client.http.HttpClient;
import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Igor Vision HTTP client. 
 */
public class HttpIvClient extends HttpClient {
    private String mIvAns;
    private String mSession;
    private IvConfig mIvConfig;


    /**
     * The configuration that gives the security ID and computes the challenge answers.
     */
    public void setIvConfig(IvConfig ivConfig) {
        mIvConfig = ivConfig;
    }


    @Override
    protected void appendUrlHeaders(HttpURLConnection urlConnection) {
        super.appendUrlHeaders(urlConnection);

        if (mIvConfig != null) {
            // Always add the security ID
            urlConnection.addRequestProperty("X-STW-IgorVision-SecID", mIvConfig.getSecId());

            // Add an authorization response
            if (mIvAns != null) {
                urlConnection.addRequestProperty("Authorization", "STW-IgorVision session=\"" + mSession + "\", response=\"" + mIvAns + "\"");
                // Clearing the answer limits it to one request; later ones carry only the security
                // ID until another 401 brings a new challenge.
                mIvAns = null;
            }
        }
    }


    @Override
    protected void receiveResponse(HttpURLConnection urlConnection) throws IOException {
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Get the authentication data
            String authenticate = urlConnection.getHeaderField("WWW-Authenticate");

            String challenge = getValue("challenge", authenticate);
            String code = getValue("code", authenticate);
            mSession = getValue("session", authenticate);

            // Compute the response
            try {
                // A throwing computation is only logged, and the reconnection still goes ahead.
                mIvAns = mIvConfig.callingCode(challenge, code);
            }
            catch(Exception exception) {
                Log.e(TAG, exception.toString());
            }

            // Force a reconnection
            reconnect();
        }
        else {
            super.receiveResponse(urlConnection);
        }
    }


    private String getValue(String key, String inStr) {
        String value = null;
        String keyPrefix = key + "=";
        int keyPos = inStr.indexOf(keyPrefix);

        if (keyPos >= 0) {
            // The extra 1 skips the opening quote: for key session in session="ab12", the start
            // lands on a and the closing quote ends it, giving ab12; a missing key or closing
            // quote yields null.
            int valueStartPos = keyPrefix.length() + keyPos + 1;
            int valueEndPos = inStr.indexOf("\"", valueStartPos);
            if (valueEndPos >= 0)
                value = inStr.substring(valueStartPos, valueEndPos);
        }

        return value;
    }
}
