package com.mivorio.dev653868.app1073537;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server page, 7.html at the root of the stream's server, into TrackInfo2.
 * A page that is server information gives a result with displayed true; a page that is not (or an
 * answer other than 200) gives a result with displayed false and the stream address in
 * sourceHtml; a server that cannot be reached gives null.
 */
public class ShoutcastInfoTask extends MetadataTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    public ShoutcastInfoTask(MetadataTask.Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        String streamUri = params[0];
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(streamUri);
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers answer 7.html only to a browser-like agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 is parsed as an empty body. That yields displayed false
            // with sourceHtml still set.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo2.parse(streamUri, "");
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // On cancel the loop stops early, and whatever was read so far is parsed.
            while (!isCancelled() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return TrackInfo2.parse(streamUri, out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
