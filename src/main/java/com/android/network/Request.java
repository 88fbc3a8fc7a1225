package com.android.network;

import com.android.common.SdkLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request to run on a background thread. Status 200 hands the open connection to
 * onSuccess; any other status, a connection error or a throw from onSuccess goes to onFailure.
 */
public abstract class Request implements Runnable {

    private final String url;

    public Request(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        // Stays -1 when opening the connection or reading the status throws first.
        int code = -1;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // The connection is open only during onSuccess and is disconnected right after, so
                // the body must be read inside it.
                onSuccess(connection);
            } else {
                onFailure(code, connection.getResponseMessage());
            }
        } catch (Exception e) {
            // Also catches a throw from onSuccess, which then reports the 200 already read.
            onFailure(code, e.toString());
        } finally {
            if (connection != null) {
                // Runs after onFailure as well as after onSuccess.
                connection.disconnect();
            }
        }
    }

    public abstract void onSuccess(HttpURLConnection connection) throws Exception;

    /**
     * A code of -1 means no status was read.
     */
    public void onFailure(int code, String exception) {
        SdkLog.log("Request#failure " + code + " " + exception + " url: " + url);
    }
}
