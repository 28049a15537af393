/*
 * Robolectric tests of the favorites flow. They cover list order and row images, playing a
 * favorite, dropping a favorite whose thumbnail is missing, and deleting an unfavorited clip's
 * files when the user steps away. They also cover moving one favorite on after a restart and
 * wrap-around stepping. Each test starts fresh through QuizTestBase and calls the screens' click
 * handlers directly with null views.
 */
package com.zenrevio.pas6.pas6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FavoritesTest extends QuizTestBase {

    /**
     * Returns the drawable resource that an ImageView in a list row was set from, read through
     * Robolectric's shadow of its drawable.
     */
    static int resId(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void favoritesAreListedNewestFirstAndPlayedInFavoritesMode() {
        // The quiz opens on 306 (the later asserts rely on this), which is answered Yes and
        // favorited; 330 is then favorited without an answer.
        VideoActivity video = openQuiz();
        video.answerYes(null);
        video.setFavorite(null);
        video.nextVideo(null);
        assertEquals(330, video.question.id);
        video.setFavorite(null);
        video.favoritesIntent(null);

        FavoritesActivity favorites = (FavoritesActivity) open(shadowOf(video).getNextStartedActivity());
        ListView list = (ListView) favorites.findViewById(R.id.favoritesList);
        ListAdapter adapter = list.getAdapter();
        // Two rows, newest first: 330, then 306.
        assertEquals(2, adapter.getCount());
        View newest = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        assertEquals("G", ((TextView) newest.findViewById(R.id.favoriteType)).getText().toString());
        // 330 was never answered, so its row shows the incorrect mark.
        assertEquals(R.drawable.game_incorrect_image, resId(newest, R.id.favoriteAnswered));
        assertEquals(R.drawable.game_correct_image, resId(second, R.id.favoriteAnswered));
        // 306's thumbnail exists as a bundled drawable, so that row uses setImageResource instead
        // of a downloaded file.
        assertEquals(R.drawable.video306_thumb, resId(second, R.id.favoriteThumbnail));

        // Clicking position 1 calls startFavoritesAt(1) and starts VideoActivity on that favorite.
        list.performItemClick(second, 1, 1);
        VideoActivity favorite = (VideoActivity) open(shadowOf(favorites).getNextStartedActivity());
        assertEquals(306, favorite.question.id);
        // previousButton is visible in favorites mode.
        assertEquals(View.VISIBLE, favorite.findViewById(R.id.previousButton).getVisibility());

        // Unfavoriting from the clip reopens FavoritesActivity, which now lists one row.
        favorite.setFavorite(null);
        favorites = (FavoritesActivity) open(shadowOf(favorite).getNextStartedActivity());
        assertEquals(1, ((ListView) favorites.findViewById(R.id.favoritesList)).getAdapter().getCount());
        // Play from the menu scores the quiz again.
        openQuiz();
        assertFalse(QuizMaster.getInstance().isOnFav);
    }

    @Test
    public void aFavoriteWithoutItsThumbnailIsDroppedAndNoneLeavesTheEmptyLine() throws Exception {
        startApp();
        // Adds the server list to the database; no media files are created, so question 2001 has
        // no thumbnail on disk.
        NetworkManager.instance.jsonDownloadCompletion(ServerTest.serverList());
        QuizMaster.getInstance().toggleFavorite(2001);
        // Building the screen calls getFavoritesIDs, which drops 2001 because its thumbnail is
        // missing; the null branch then shows the empty text.
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        assertFalse(QuizMaster.dbHelper.getQuestion(2001).isFav);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.noFavoritesText).getVisibility());
        assertEquals(View.GONE, favorites.findViewById(R.id.favoritesList).getVisibility());
        QuizMaster quizMaster = QuizMaster.getInstance();
        // After the drop, the three other getters agree on zero length.
        assertEquals(0, quizMaster.getFavoritesThumbnails().length);
        assertEquals(0, quizMaster.getFavoritesQuestions().length);
        assertEquals(0, quizMaster.getAnsweredCorrectly().length);
    }

    @Test
    public void anUnfavoritedClipIsCleanedUpWhenLeftEitherWay() throws Exception {
        startApp();
        // Both questions are marked downloaded and get empty files in the working directory.
        QuizTest.download(2001);
        QuizTest.download(2002);
        QuizMaster quizMaster = QuizMaster.getInstance();
        // They are favorited in this order, so startFavoritesAt(0) opens on 2002, the newest.
        for (int id : new int[]{306, 2001, 2002}) {
            quizMaster.toggleFavorite(id);
        }
        quizMaster.startFavoritesAt(0);
        VideoActivity video = (VideoActivity) open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class));
        assertEquals(2002, video.question.id);
        // Unfavoriting 2002 and then stepping forward deletes its video and clears its downloaded
        // flag.
        video.setFavorite(null);
        video.nextVideo(null);
        assertEquals(306, video.question.id);
        assertFalse(working("video2002.mp4").exists() || QuizMaster.dbHelper.getQuestion(2002).downloaded);

        // Stepping back from 306 reaches 2001. Unfavoriting it and stepping back again wraps to
        // 306 and cleans up 2001 the same way.
        video.previousVideo(null);
        assertEquals(2001, video.question.id);
        video.setFavorite(null);
        video.previousVideo(null);
        assertEquals(306, video.question.id);
        assertFalse(working("video2001.mp4").exists() || QuizMaster.dbHelper.getQuestion(2001).downloaded);
    }

    @Test
    public void comingBackToAFavoriteStepsOnByOne() {
        startApp();
        QuizMaster quizMaster = QuizMaster.getInstance();
        for (int id : new int[]{306, 503, 1085}) {
            quizMaster.toggleFavorite(id);
        }
        quizMaster.startFavoritesAt(0);
        // setup runs create, start and resume, which lands on 1085, the newest favorite.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        assertEquals(1085, controller.get().question.id);
        // A full stop and restart moves on one favorite, to 503, instead of replaying 1085.
        controller.pause().stop().restart().start().resume();
        assertEquals(503, controller.get().question.id);
    }

    @Test
    public void favoritesSteppingWrapsAroundBothWays() {
        startApp();
        QuizMaster quizMaster = QuizMaster.getInstance();
        for (int id : new int[]{306, 503, 1085}) {
            quizMaster.toggleFavorite(id);
        }
        assertEquals(306, QuizMaster.dbHelper.getFavorite(5).id);
        quizMaster.startFavoritesAt(2);
        // The order is [1085, 503, 306]. The first getNextQuestion after startFavoritesAt(2)
        // returns the favorite at position 2, which is 306; the next call wraps round to 1085.
        assertEquals(306, quizMaster.getNextQuestion().id);
        assertEquals(1085, quizMaster.getNextQuestion().id);
        // Stepping back from position 0 wraps to 306.
        assertEquals(306, quizMaster.getPreviousQuestion().id);
        quizMaster.startFavoritesAt(0);
        assertEquals(1085, quizMaster.getNextQuestion().id);
        // Stepping back from the first favorite comes round to the last.
        assertEquals(306, quizMaster.getPreviousQuestion().id);
        // Outside favorites mode, getPreviousQuestion gives null instead of wrapping.
        quizMaster.isOnFav = false;
        assertNull(quizMaster.getPreviousQuestion());
    }
}
