/*
 * Fetches the question's two files from media/ followed by each file name, and writes each one
 * into the working directory under that same name. It then returns the same Question to the
 * delegate on the main thread. The two saves are independent, so the video can be stored even when
 * the thumbnail fails.
 */
package com.zenrevio.pas6.pas6;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads a question's video and thumbnail into MainActivity.workingDirectory. A file is
 * written only when it arrived whole; videoDownloadCompletion is called either way.
 */
public class DownloadMediaTask extends ServerTask<Question, Question> {

    private TaskDelegate delegate;

    public DownloadMediaTask(TaskDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Question doInBackground(Question... questions) {
        Question question = questions[0];
        save(question.fileNameVideo);
        save(question.fileNameThumbnail);
        return question;
    }

    private void save(String fileName) {
        try {
            byte[] data = download("media/" + fileName);
            // The file is opened only after download has returned every byte, so a non-200 answer
            // or a timeout throws before anything is created.
            FileOutputStream out = new FileOutputStream(new File(MainActivity.workingDirectory, fileName));
            out.write(data);
            out.close();
        } catch (Exception e) {
            // The error is only printed; the returned Question carries no record of which save
            // failed.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Question question) {
        delegate.videoDownloadCompletion(question);
    }
}
