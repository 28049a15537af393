/*
 * Robolectric test of the quiz screen's question overlay. After the main looper has run past a
 * fixed delay, the question background, the goal icon and the Yes and No buttons are shown, while
 * the ad button stays hidden.
 */
package com.zenrevio.pas6.pas6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class QuizScreenTest extends QuizTestBase {

    @Test
    public void theClipPausesAndTheQuestionOverlayShows() {
        VideoActivity video = openQuiz();
        ImageView icon = (ImageView) video.findViewById(R.id.imageQuestion);
        assertEquals(View.INVISIBLE, video.findViewById(R.id.yesButton).getVisibility());

        // Advances the looper clock by the sum in milliseconds and runs every message that falls
        // due by then.
        idleFor(2907 + 2000 + 1600);
        assertEquals(View.VISIBLE, video.findViewById(R.id.questionBackground).getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.mipmap.ic_game_goal, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, video.findViewById(R.id.yesButton).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.noButton).getVisibility());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.imageButtonAd).getVisibility());
    }
}
