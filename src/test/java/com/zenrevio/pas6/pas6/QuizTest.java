/*
 * Robolectric tests of the quiz screen. They cover scoring an answer and the streak, highest and
 * view-count preferences, and how the question pool picks, empties and refills. They also cover
 * the sound switch and the drawer toolbar with swipe paging. Static helpers fake a downloaded
 * question, the end of a clip and a horizontal swipe; FavoritesTest reuses download and working.
 */
package com.zenrevio.pas6.pas6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

public class QuizTest extends QuizTestBase {

    /** Adds the server's list and makes question id downloaded, with its files when it has any. */
    static void download(int id) throws Exception {
        // The server list is added only when the id is not yet stored, so calling this for several
        // ids adds it once.
        if (!QuizMaster.dbHelper.existsInDB(id)) {
            NetworkManager.instance.jsonDownloadCompletion(ServerTest.serverList());
        }
        Question question = QuizMaster.dbHelper.getQuestion(id);
        // The question is saved as downloaded, then empty files are created under its video and
        // thumbnail names, so the app sees media that holds no bytes.
        question.downloaded = true;
        QuizMaster.dbHelper.updateQuestion(question);
        working(question.fileNameVideo).createNewFile();
        working(question.fileNameThumbnail).createNewFile();
    }

    static void clipEnds(VideoActivity video) {
        // Invokes the completion listener that VideoActivity gave the VideoView, as if the clip
        // had finished.
        shadowOf((VideoView) video.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
    }

    static void swipe(VideoActivity video, float from, float to) {
        // A down event and an up event at y 100 and time 0; only x changes, moving from the from
        // value to the to value.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 100, 0));
    }

    static String text(VideoActivity video, int id) {
        return ((TextView) video.findViewById(id)).getText().toString();
    }

    @Test
    public void answeringScoresStoresShowsTheResultAndCleansUp() throws Exception {
        startApp();
        download(2001);
        // Starts the view count at 99, so the two answers below should leave it at 101.
        RuntimeEnvironment.getApplication().getSharedPreferences("gameDetails", Context.MODE_PRIVATE).edit()
                .putInt("questionViewCount", 99).commit();
        final AtomicInteger consumed = new AtomicInteger();
        // Counts local "video-consumed" broadcasts; one answer should send exactly one.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumed.incrementAndGet();
            }
        }, new IntentFilter("video-consumed"));

        VideoActivity video = openQuiz();
        assertEquals(2001, video.question.id);
        // 2001 is the only downloaded server question, so the quiz opens on it. Answering No
        // stores didAnswer as true and answer as false.
        video.answerNo(null);
        idle();
        Question answered = QuizMaster.dbHelper.getQuestion(2001);
        assertTrue(answered.didAnswer && !answered.answer);
        assertEquals(1, consumed.get());
        // Next stays hidden until the clip ends.
        assertEquals(View.INVISIBLE, video.findViewById(R.id.nextButton).getVisibility());
        clipEnds(video);
        ImageView mark = (ImageView) video.findViewById(R.id.imageViewCorrect);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // No counts as correct for 2001, and the correct mark is shown.
        assertEquals(R.drawable.game_correct_image, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, video.findViewById(R.id.nextButton).getVisibility());

        // Leaving 2001 deletes both its files and clears its downloaded flag; the next clip is
        // 306.
        video.findViewById(R.id.nextButton).performClick();
        assertEquals(306, video.question.id);
        assertFalse(working("video2001.mp4").exists() || working("video2001_thumb.jpg").exists());
        assertFalse(QuizMaster.dbHelper.getQuestion(2001).downloaded);

        // A new VideoActivity shows a streak and best score of 1 from the correct answer.
        video = (VideoActivity) open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class));
        assertEquals("1", text(video, R.id.textStreak));
        assertEquals("1", text(video, R.id.textMaxScore));
        // No is wrong for 306: the streak drops to 0, highest stays at 1, and the view count has
        // risen once per answer, from 99 to 101.
        video.answerNo(null);
        clipEnds(video);
        assertEquals(R.drawable.game_incorrect_image, shadowOf(((ImageView) video.findViewById(R.id.imageViewCorrect)).getDrawable()).getCreatedFromResId());
        android.content.SharedPreferences preferences = video.getSharedPreferences("gameDetails", Context.MODE_PRIVATE);
        assertEquals(0, preferences.getInt("streak", -1));
        assertEquals(1, preferences.getInt("highest", -1));
        assertEquals(101, preferences.getInt("questionViewCount", -1));
    }

    @Test
    public void thePoolTakesTheMostFavoritedRestartsAndEmptiesToTheMenu() throws Exception {
        startApp();
        // 2002 and 2003 get their files; 2001 from the list is left without any.
        download(2002);
        download(2003);
        VideoActivity video = openQuiz();
        // 2001 has more favorites but isn't downloaded; 2002 comes before the bundled ones.
        assertEquals(2002, video.question.id);
        QuizMaster quizMaster = QuizMaster.getInstance();
        // Every bundled and server question except 2004 is marked answered.
        for (int id : new int[]{306, 330, 368, 431, 503, 643, 672, 828, 837, 1007, 1085, 2001, 2002, 2003}) {
            quizMaster.registerAnswer(QuizMaster.dbHelper.getQuestion(id), true);
        }
        // 2004 is unanswered but not downloaded: nothing to play, and no restart yet.
        video.nextVideo();
        // With nothing playable, the quiz shows a toast and starts MainActivity.
        assertEquals("Video is not available at the moment. Please wait.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());

        // Once 2004 is answered as well, every question has been answered and the pool restarts at
        // 306.
        quizMaster.registerAnswer(QuizMaster.dbHelper.getQuestion(2004), true);
        video.nextVideo();
        assertEquals(306, video.question.id);
        // The restart marks bundled clips such as 1085 as downloaded again and resets server clips
        // such as 2003, clearing both downloaded and didAnswer.
        assertTrue(QuizMaster.dbHelper.getQuestion(1085).downloaded);
        assertFalse(QuizMaster.dbHelper.getQuestion(2003).downloaded || QuizMaster.dbHelper.getQuestion(2003).didAnswer);
    }

    @Test
    public void theSoundSwitchMutesAndIsRemembered() {
        VideoActivity video = openQuiz();
        AudioManager audio = (AudioManager) video.getSystemService(Context.AUDIO_SERVICE);
        // Muting sets the music stream to mute and switches both sound buttons to sound_off.
        video.findViewById(R.id.soundOnOffButton).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        for (int id : new int[]{R.id.soundOnOffButton, R.id.hiddenSoundOnOffButton}) {
            assertEquals(R.drawable.sound_off, shadowOf(((ImageButton) video.findViewById(id)).getDrawable()).getCreatedFromResId());
        }
        // A new VideoActivity comes up with the off icon, so the choice is kept across screens.
        video = (VideoActivity) open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class));
        assertEquals(R.drawable.sound_off, shadowOf(((ImageButton) video.findViewById(R.id.hiddenSoundOnOffButton)).getDrawable()).getCreatedFromResId());
        // Calling toggleSound with null, as the click would, turns the sound back on.
        video.toggleSound(null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.sound_on, shadowOf(((ImageButton) video.findViewById(R.id.soundOnOffButton)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theDrawerShowsAtStartOnceAfterTheClipAndFollowsSwipes() {
        VideoActivity video = openQuiz();
        View hiddenToolBar = video.findViewById(R.id.hiddenToolBar);
        View handle = video.findViewById(R.id.drawer);
        // The toolbar is showing 400 ms after the quiz opens; 3000 ms later it has hidden again,
        // leaving the drawer handle.
        idleFor(400);
        assertEquals(View.VISIBLE, hiddenToolBar.getVisibility());
        idleFor(3000);
        assertEquals(View.INVISIBLE, hiddenToolBar.getVisibility());
        assertEquals(View.VISIBLE, handle.getVisibility());

        // Swipes that start 10 px inside the right edge: a leftward swipe opens the toolbar and a
        // rightward swipe closes it back to the handle.
        int edge = VideoActivity.screen_width - 10;
        swipe(video, edge, edge - 150);
        idleFor(400);
        assertEquals(View.VISIBLE, hiddenToolBar.getVisibility());
        swipe(video, edge, edge + 150);
        idleFor(400);
        assertEquals(View.VISIBLE, handle.getVisibility());

        swipe(video, 200, 50);
        // Before any answer, a leftward swipe away from the edge keeps the same clip.
        assertEquals(306, video.question.id);
        video.answerYes(null);
        swipe(video, 200, 50);
        // Once answered but with the clip still playing, the swipe is ignored as well.
        assertEquals(306, video.question.id);
        clipEnds(video);
        idleFor(400);
        // The clip's end shows the toolbar again, and it later hides back to the handle.
        assertEquals(View.VISIBLE, hiddenToolBar.getVisibility());
        idleFor(3000);
        assertEquals(View.VISIBLE, handle.getVisibility());
        clipEnds(video);
        idleFor(400);
        // A second clip end does not bring the toolbar back.
        assertEquals(View.VISIBLE, handle.getVisibility());
        swipe(video, 200, 50);
        // After the clip has ended, the same swipe moves on to the next question, 330.
        assertEquals(330, video.question.id);
    }
}
