/*
 * Callbacks through which finished JSON, video and ad downloads report their results.
 */
package com.zenrevio.pas6.pas6;

public interface TaskDelegate {
    public void jsonDownloadCompletion(String results);
    public void videoDownloadCompletion(Question question);
    public void adDownloadCompletion(String results);

}
