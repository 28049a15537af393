/*
 * Menu activity. Its onCreate fills the static fields that other classes read (application
 * context, files directory, install flag and tracker), then creates the NetworkManager singleton.
 * The Play and Favorites buttons open VideoActivity and FavoritesActivity.
 */
package com.zenrevio.pas6.pas6;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.analytics.Tracker;

import java.io.File;

/**
 * Desc: The menu the quiz returns to. It sets up what the other classes read from here and
 *       starts the NetworkManager, which downloads the list, the ad settings and the media.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The application context; ServerTask.open reads server_url through it from background
     * threads.
     */
    public static Context mContext;
    /**
     * Set from getFilesDir; downloaded media, thumbnails and their clean-up all resolve file names
     * against it.
     */
    public static File workingDirectory;
    /**
     * True only on the very first start, before the database exists, so that the bundled list is
     * stored once as downloaded initial videos.
     */
    public static boolean installationMode = false;
    public static Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = getApplicationContext();
        workingDirectory = getFilesDir();
        // Recomputed every time the menu is created, so it is false on every later start once
        // questions.db is on disk.
        installationMode = !getDatabasePath("questions.db").exists();
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        // Called only for its side effect. The downloads it starts read mContext and
        // workingDirectory, so the fields above must be set first.
        NetworkManager.getInstance();
    }

    /**
     * Starts the quiz, leaving favorites mode so that answers are scored again.
     */
    public void playIntent(View view) {
        QuizMaster.getInstance().isOnFav = false;
        startActivity(new Intent(MainActivity.this, VideoActivity.class));
    }

    public void favoritesIntent(View view) {
        startActivity(new Intent(MainActivity.this, FavoritesActivity.class));
    }
}
