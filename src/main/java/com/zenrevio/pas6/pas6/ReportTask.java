/*
 * Background POST with an empty body to the subclass's path followed by ids[0]. The response code
 * is read only to complete the exchange, and the task returns nothing.
 */
package com.zenrevio.pas6.pas6;

import java.net.HttpURLConnection;

/**
 * Reports a question id to the server by posting to path + id. Failures are ignored.
 */
public abstract class ReportTask extends ServerTask<String, Void> {

    private String path;

    protected ReportTask(String path) {
        this.path = path;
    }

    @Override
    protected Void doInBackground(String... ids) {
        try {
            HttpURLConnection connection = open(path + ids[0]);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Opening and closing the output stream sends the empty body; getResponseCode then
            // blocks until the server answers, and only after that is the connection dropped.
            connection.getOutputStream().close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
