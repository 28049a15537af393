/*
 * Fetches the ad/ path as text in the background and passes the result, an empty string after any
 * failure, to the TaskDelegate on the main thread.
 */
package com.zenrevio.pas6.pas6;

/**
 * Downloads the ad settings and hands them to adDownloadCompletion, or "" on failure.
 */
public class DownloadAdTask extends ServerTask<Void, String> {

    private TaskDelegate delegate;

    public DownloadAdTask(TaskDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(Void... params) {
        return downloadText("ad/");
    }

    @Override
    protected void onPostExecute(String adJson) {
        // Called for the empty string too, so the delegate sees every outcome.
        delegate.adDownloadCompletion(adJson);
    }
}
