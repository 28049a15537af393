/*
 * Covers a first and a second launch against the bundled question list, and how a connectivity
 * broadcast resets NetworkManager.bufferSize. The same database persists across resetApp(), which
 * lets the second launch be checked against what the first one stored.
 */
package com.zenrevio.pas6.pas6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends QuizTestBase {

    @Test
    public void firstStartStoresTheBundledListOnceAndPlayOpensTheQuiz() throws Exception {
        MainActivity main = startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.favoritesButton).getVisibility());
        // All 11 bundled clips count as buffered on first start.
        assertEquals(11, QuizMaster.dbHelper.getNumberOfBufferedVideos());
        Question bundled = QuizMaster.dbHelper.getQuestion(1085);
        assertTrue(bundled.downloaded && bundled.initialVideo);

        // A second launch takes the bundled list through the normal update, which refreshes counts.
        bundled.favoriteCount = 7;
        QuizMaster.dbHelper.updateQuestion(bundled);
        // After the relaunch the count returns to 3 from the list, and the buffered total stays
        // 11, so bundled questions are not inserted twice.
        resetApp();
        VideoActivity video = openQuiz();
        assertEquals(3, QuizMaster.dbHelper.getQuestion(1085).favoriteCount);
        assertEquals(11, QuizMaster.dbHelper.getNumberOfBufferedVideos());

        VideoView videoView = (VideoView) video.findViewById(R.id.videoView);
        // The first question plays from the app's raw resource, not from a file.
        assertEquals("android.resource://com.zenrevio.pas6.pas6/" + R.raw.video306, shadowOf(videoView).getVideoURIString());
    }

    @Test
    public void aConnectionChangeSetsTheBufferSizeAgain() {
        startApp();
        // On mobile the buffer is 10.
        assertEquals(10, NetworkManager.bufferSize);
        setWifi();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle() is needed to deliver the broadcast before the new size of 25 can be read.
        idle();
        assertEquals(25, NetworkManager.bufferSize);
    }
}
