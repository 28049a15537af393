/*
 * AsyncTask base class with three static helpers for its subclasses. open builds a connection with
 * timeouts, download reads a whole 200 answer into memory, and downloadText turns that answer into
 * a UTF-8 string. The subclasses shown call these helpers only from doInBackground. All of them
 * need MainActivity.mContext to be set.
 */
package com.zenrevio.pas6.pas6;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Desc: Base of the tasks that talk to the game server. Paths are resolved against the
 *       server_url setting, so a full link is taken as it is.
 */
public abstract class ServerTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    protected static HttpURLConnection open(String path) throws IOException {
        // Uses URL(base, spec) resolution: a relative path such as "ad/" replaces whatever follows
        // the last slash of server_url, and a spec with its own scheme replaces the base entirely.
        URL url = new URL(new URL(MainActivity.mContext.getString(R.string.server_url)), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds, 10 s to connect and 30 s per read. Either expiry throws an
        // IOException, which callers treat as failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * Throws IOException on any answer but 200.
     */
    protected static byte[] download(String path) throws IOException {
        HttpURLConnection connection = open(path);
        try {
            // getResponseCode sends the request. Any other status, such as 404 or 500, becomes an
            // IOException whose message carries the code and the path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1; the whole body is held in memory.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Disconnects on success and on every throw, including the non-200 case.
            connection.disconnect();
        }
    }

    /**
     * Returns an empty string on any failure.
     */
    protected static String downloadText(String path) {
        try {
            // Always decodes as UTF-8, whatever charset the answer declares.
            return new String(download(path), "UTF-8");
        } catch (Exception e) {
            // A bad URL, a timeout and a non-200 answer all become "", so callers cannot tell them
            // apart.
            return "";
        }
    }
}
