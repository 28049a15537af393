/*
 * Fetches the image at links[0] on a background thread through ServerTask.download and decodes it.
 * Back on the main thread, it sets the bitmap on the button given to the constructor.
 */
package com.zenrevio.pas6.pas6;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageButton;

/**
 * Downloads the banner image and shows it on the given button. Nothing changes on failure.
 */
public class DownloadAdImageTask extends ServerTask<String, Bitmap> {

    private ImageButton imageButton;

    public DownloadAdImageTask(ImageButton imageButton) {
        this.imageButton = imageButton;
    }

    @Override
    protected Bitmap doInBackground(String... links) {
        try {
            // A full link is used as it is and a relative one is resolved against server_url. Any
            // answer other than 200 throws and lands in the catch below.
            byte[] data = download(links[0]);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            // decodeByteArray also returns null for bytes it cannot decode, so both kinds of
            // failure reach onPostExecute the same way.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageButton.setImageBitmap(bitmap);
        }
    }
}
