/*
 * Runs the app against the GameServer stub started by startServer(). The network work is
 * asynchronous, so each test polls with waitFor or idles the main looper before asserting.
 * serverList() reads the same questions.json the stub serves, which lets other tests push that
 * list through jsonDownloadCompletion without a server. Buffering depth depends on the connection:
 * setWifi() raises it from 10 to 25, as StartTest shows.
 */
package com.zenrevio.pas6.pas6;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class ServerTest extends QuizTestBase {

    /**
     * The path is relative, so tests must run from the project directory.
     */
    static String serverList() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/data/questions.json")), "UTF-8");
    }

    @Test
    public void theListAddsNewQuestionsWithoutMedia() throws Exception {
        startServer();
        startApp();
        // The list is fetched in the background; waiting for question 2004 to exist means all four
        // new questions, 2001 to 2004, are stored.
        waitFor(() -> QuizMaster.dbHelper.existsInDB(2004));
        Question offside = QuizMaster.dbHelper.getQuestion(2001);
        assertEquals("O", offside.type);
        assertEquals("video2001.mp4", offside.fileNameVideo);
        // New questions arrive with no media and are not counted as bundled.
        assertFalse(offside.downloaded || offside.initialVideo);
        // On mobile the 11 bundled clips already fill the buffer of 10.
        assertFalse(NetworkManager.buffering);
    }

    @Test
    public void mediaIsBufferedIntoTheWorkingDirectory() throws Exception {
        startServer();
        setWifi();
        startApp();
        // 15 is the 11 bundled clips plus the 4 new ones, which fits under the wifi buffer of 25,
        // so buffering ends with everything fetched.
        waitFor(() -> QuizMaster.dbHelper.getNumberOfBufferedVideos() == 15 && !NetworkManager.buffering);
        for (int id = 2001; id <= 2004; id++) {
            // Each buffered question gets both a video and a _thumb.jpg, and neither may be empty.
            assertTrue(working("video" + id + ".mp4").length() > 0);
            assertTrue(working("video" + id + "_thumb.jpg").length() > 0);
        }
    }

    @Test
    public void adSettingsShowTheBannerInTheOverlay() throws Exception {
        startServer();
        VideoActivity video = openQuiz();
        // The ad settings also arrive asynchronously; link stays null until they are applied.
        waitFor(() -> QuizMaster.link != null);
        assertTrue(QuizMaster.display_middle_banner);
        assertFalse(QuizMaster.display_bottom_banner);
        assertEquals("media/banner.png", QuizMaster.banner_link);

        video.nextVideo();
        final ImageButton banner = (ImageButton) video.findViewById(R.id.imageButtonAd);
        // The banner image is fetched in the background; a BitmapDrawable shows it has been
        // decoded and set.
        waitFor(() -> banner.getDrawable() instanceof BitmapDrawable);
        // Advances the Robolectric clock by 6507 ms in total; 2907 matches question 306's pause
        // time.
        idleFor(2907 + 2000 + 1600);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void reportsReachTheServerWithTheQuestionId() throws Exception {
        startServer();
        VideoActivity video = openQuiz();
        video.findViewById(R.id.setFavoriteButton).performClick();
        video.findViewById(R.id.setUnverifiedButton).performClick();
        video.findViewById(R.id.setDeleteCountButton).performClick();
        // Reports are posted asynchronously, and the stub records them in order of arrival, so the
        // list must match the click order.
        waitFor(() -> server.reports.size() == 3);
        assertEquals(Arrays.asList("favorite 306", "unverified 306", "delete 306"), server.reports);
    }

    @Test
    public void withTheServerDownNothingIsMarkedDownloaded() throws Exception {
        // No startServer() here, so every request the app makes fails.
        setWifi();
        startApp();
        NetworkManager.instance.jsonDownloadCompletion(serverList());
        // With wifi the buffer of 25 exceeds the 11 bundled clips, so buffering starts.
        assertTrue(NetworkManager.buffering);
        // The real sleep lets the failing background requests finish, and idle() then runs
        // whatever they posted to the main looper.
        Thread.sleep(500);
        idle();
        assertFalse(QuizMaster.dbHelper.getQuestion(2001).downloaded);
        assertFalse(working("video2001.mp4").exists());
        // A failed ad request leaves the settings unset.
        assertNull(QuizMaster.link);
    }

    @Test
    public void anUnchangedListIsIgnored() throws Exception {
        startApp();
        Question bundled = QuizMaster.dbHelper.getQuestion(306);
        bundled.favoriteCount = 9;
        QuizMaster.dbHelper.updateQuestion(bundled);
        // Feeding back the list last handled, then an empty string, changes nothing: the edited
        // count of 9 survives. Only the different server list resets it to 3.
        NetworkManager.instance.jsonDownloadCompletion(NetworkManager.json);
        NetworkManager.instance.jsonDownloadCompletion("");
        assertEquals(9, QuizMaster.dbHelper.getQuestion(306).favoriteCount);
        NetworkManager.instance.jsonDownloadCompletion(serverList());
        assertEquals(3, QuizMaster.dbHelper.getQuestion(306).favoriteCount);
    }

    @Test
    public void aMissingAdKeyKeepsEveryOldValue() {
        startApp();
        NetworkManager.instance.adDownloadCompletion("{\"banner_link\": \"a.png\", \"link\": \"http://a\", \"display_middle_banner\": 1, \"display_bottom_banner\": 1}");
        // This JSON lacks display_bottom_banner, and none of its keys are applied, not even the
        // ones it has.
        NetworkManager.instance.adDownloadCompletion("{\"banner_link\": \"b.png\", \"link\": \"http://b\", \"display_middle_banner\": 0}");
        assertEquals("a.png", QuizMaster.banner_link);
        assertEquals("http://a", QuizMaster.link);
        assertTrue(QuizMaster.display_middle_banner && QuizMaster.display_bottom_banner);
        // 2 turns the middle banner off just as 0 does, so in these cases only 1 counts as true.
        NetworkManager.instance.adDownloadCompletion("{\"banner_link\": \"b.png\", \"link\": \"http://b\", \"display_middle_banner\": 2, \"display_bottom_banner\": 0}");
        assertFalse(QuizMaster.display_middle_banner || QuizMaster.display_bottom_banner);
    }

    @Test
    public void bufferingStopsAtTheBufferSizeAndOnAnEmptyPool() throws Exception {
        startApp();
        // A buffer of 11 is already filled by the bundled clips, so the new list starts no
        // buffering.
        NetworkManager.bufferSize = 11;
        NetworkManager.instance.jsonDownloadCompletion(serverList());
        assertFalse(NetworkManager.buffering);

        QuizMaster quizMaster = QuizMaster.getInstance();
        // Once all four new questions are answered, nothing remains to buffer, and even room for
        // 25 starts nothing.
        for (int id = 2001; id <= 2004; id++) {
            quizMaster.registerAnswer(QuizMaster.dbHelper.getQuestion(id), true);
        }
        NetworkManager.bufferSize = 25;
        NetworkManager.instance.bufferVideo();
        assertFalse(NetworkManager.buffering);
    }
}
