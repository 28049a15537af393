package com.zenrevio.pas6.pas6;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import java.io.IOException;

/**
 * The app's start here: launches MainActivity in Robolectric against the game server's stand-in
 * (started here unless one already listens on its port), taps Play and plays one question.
 * Run: mvn -q test -Dtest=AppLauncher
 */
public class AppLauncher extends QuizTestBase {

    @Test
    public void launch() throws Exception {
        try {
            startServer();
        } catch (IOException e) {
            System.out.println("Using the game server stand-in already running on port 8765");
        }
        setWifi();
        MainActivity main = startApp();
        System.out.println("Menu: " + ((Button) main.findViewById(R.id.playButton)).getText()
                + " | " + ((Button) main.findViewById(R.id.favoritesButton)).getText());
        waitFor(() -> QuizMaster.link != null && !NetworkManager.buffering);
        System.out.println("Questions buffered: " + QuizMaster.dbHelper.getNumberOfBufferedVideos()
                + ", files in " + MainActivity.workingDirectory + ": " + MainActivity.workingDirectory.list().length);

        VideoActivity video = openQuiz();
        System.out.println("Playing question " + video.question.id + " (type " + video.question.type + "), pause at "
                + (long) video.question.pauseTime + " ms");
        idleFor((long) video.question.pauseTime + 4000);
        System.out.println("Overlay shown: " + (video.findViewById(R.id.yesButton).getVisibility() == View.VISIBLE)
                + ", banner shown: " + (video.findViewById(R.id.imageButtonAd).getVisibility() == View.VISIBLE));
        video.answerYes(null);
        QuizTest.clipEnds(video);
        idleFor(400);
        System.out.println("Answered yes: " + (video.question.isYES ? "right" : "wrong") + "; streak "
                + ((TextView) video.findViewById(R.id.textStreak)).getText() + ", best "
                + ((TextView) video.findViewById(R.id.textMaxScore)).getText());
    }
}
