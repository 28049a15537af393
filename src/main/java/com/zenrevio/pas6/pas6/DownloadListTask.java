/*
 * Fetches the questions/ path as text in the background and passes the result, an empty string
 * after any failure, to the TaskDelegate on the main thread.
 */
package com.zenrevio.pas6.pas6;

/**
 * Downloads the question list and hands it to jsonDownloadCompletion, or "" on failure.
 */
public class DownloadListTask extends ServerTask<Void, String> {

    private TaskDelegate delegate;

    public DownloadListTask(TaskDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(Void... params) {
        return downloadText("questions/");
    }

    @Override
    protected void onPostExecute(String json) {
        // Runs on the main thread; an empty string here means the download failed.
        delegate.jsonDownloadCompletion(json);
    }
}
