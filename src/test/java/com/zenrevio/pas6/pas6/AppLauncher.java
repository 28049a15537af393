/*
 * JUnit entry point that brings the app up through QuizTestBase. It uses a local GameServer on
 * port 8765 and a faked Wi-Fi connection. It waits until QuizMaster.link is set and buffering has
 * stopped, then prints the menu labels and the count of buffered clips.
 */
package com.zenrevio.pas6.pas6;

import android.widget.Button;

import org.junit.Test;

import java.io.IOException;

/**
 * The app's start here: launches MainActivity in Robolectric against the game server's stand-in
 * (started here unless one already listens on its port), runs its looper until the start's
 * downloads settle, and prints the menu and how many clips are buffered.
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
        // Called before startApp, so the menu's first network work already sees a connection.
        setWifi();
        MainActivity main = startApp();
        // waitFor fails the run if both conditions do not hold within 10 s.
        waitFor(() -> QuizMaster.link != null && !NetworkManager.buffering);
        System.out.println("Menu: " + ((Button) main.findViewById(R.id.playButton)).getText()
                + " | " + ((Button) main.findViewById(R.id.favoritesButton)).getText());
        System.out.println("Clips buffered: " + QuizMaster.dbHelper.getNumberOfBufferedVideos());
    }
}
