package com.quavelia.everybody.network;

import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.sync.callback.CallbackHandler;
import com.quavelia.everybody.sync.callback.HandlerCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request to the API and hands the outcome to the handler's thread. Blocking, so callers
 * run it through BackgroundExecutor. The reply body is a ServerResponse whatever the HTTP status.
 */
public class ApiClient {
    // Both stay below the caller-ID popup's 30 s progress, so a slow server still ends the popup.
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    public static void sendRequest(CallbackHandler handler, String url, EncodedValue body, HandlerCallback onReply, HandlerCallback onError) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            try (OutputStream out = connection.getOutputStream()) {
                out.write(GsonHelper.toJson(body).getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            String reply = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();

            ServerResponse response = GsonHelper.fromJson(reply, ServerResponse.class);
            if (response == null)
                throw new IOException("Unreadable reply from " + url + " (HTTP " + status + ")");

            handler.postCallback(onReply, response);
        } catch (Exception e) {
            Logger.logError(e);
            handler.postCallback(onError, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = stream.read(chunk)) != -1)
                buffer.write(chunk, 0, n);
            return buffer.toString("UTF-8");
        }
    }
}
