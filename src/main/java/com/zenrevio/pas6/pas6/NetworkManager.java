/*
 * Keeps a local pool of question videos downloaded ahead of use, sized by the current connection.
 * The constructor seeds the question database from a built-in JSON list, registers for
 * connectivity changes and "video-consumed" local broadcasts, and starts the list and ad
 * downloads, whose tasks report back through the TaskDelegate methods. bufferVideo starts one
 * media download at a time and videoDownloadCompletion calls it again, so downloads chain until
 * the buffered count reaches bufferSize or no unbuffered question is left. The static buffering
 * flag marks a running chain, so the receivers and list updates only start a new chain when none
 * is running.
 */
package com.zenrevio.pas6.pas6;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc: NetworkManager downloads the question list and the ad settings and stores them
 *       through the QuizMaster.
 *
 *       Videos are buffered one after another until the buffer size is reached.
 *       The buffer size depends on the connection type (WIFI: 25, cellular: 10, none: 0).
 *       Buffering is resumed whenever a "video-consumed" broadcast is received.
 */

public class NetworkManager implements TaskDelegate {

    /**
     * Set once by getInstance; the constructor does not assign it.
     */
    public static NetworkManager instance = null;
    /**
     * Built-in question list handed to updateDB at construction and kept as the first value of
     * json.
     */
    private static String jsonFirst = "[{\"model\": \"youtube.processedvideo\", \"pk\": 306, \"fields\": {\"file\": \"./video306\", \"thumbnail\": \"./video306_thumb.jpg\", \"pause\": 2.90773, \"question_text\": \"G\", \"correct_answer\": \"Y\", \"difficulty\": \"D\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 330, \"fields\": {\"file\": \"./video330\", \"thumbnail\": \"./video330_thumb.jpg\", \"pause\": 4.05899999999997, \"question_text\": \"G\", \"correct_answer\": \"Y\", \"difficulty\": \"D\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 368, \"fields\": {\"file\": \"./video368\", \"thumbnail\": \"./video368_thumb.jpg\", \"pause\": 2.55759699999999, \"question_text\": \"G\", \"correct_answer\": \"Y\", \"difficulty\": \"E\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 431, \"fields\": {\"file\": \"./video431\", \"thumbnail\": \"./video431_thumb.jpg\", \"pause\": 4.41899999999998, \"question_text\": \"G\", \"correct_answer\": \"N\", \"difficulty\": \"D\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 503, \"fields\": {\"file\": \"./video503\", \"thumbnail\": \"./video503_thumb.jpg\", \"pause\": 2.98, \"question_text\": \"C\", \"correct_answer\": \"Y\", \"difficulty\": \"E\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 643, \"fields\": {\"file\": \"./video643\", \"thumbnail\": \"./video643_thumb.jpg\", \"pause\": 18.169411, \"question_text\": \"C\", \"correct_answer\": \"Y\", \"difficulty\": \"E\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 672, \"fields\": {\"file\": \"./video672\", \"thumbnail\": \"./video672_thumb.jpg\", \"pause\": 2.74099999999999, \"question_text\": \"G\", \"correct_answer\": \"N\", \"difficulty\": \"E\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 828, \"fields\": {\"file\": \"./video828\", \"thumbnail\": \"./video828_thumb.jpg\", \"pause\": 2.23900000000003, \"question_text\": \"G\", \"correct_answer\": \"N\", \"difficulty\": \"E\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 837, \"fields\": {\"file\": \"./video837\", \"thumbnail\": \"./video837_thumb.jpg\", \"pause\": 9.982675, \"question_text\": \"C\", \"correct_answer\": \"Y\", \"difficulty\": \"E\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 1007, \"fields\": {\"file\": \"./video1007\", \"thumbnail\": \"./video1007_thumb.jpg\", \"pause\": 5.75999999999999, \"question_text\": \"G\", \"correct_answer\": \"Y\", \"difficulty\": \"E\", \"favorites\": 3}}," +
            "{\"model\": \"youtube.processedvideo\", \"pk\": 1085, \"fields\": {\"file\": \"./video1085\", \"thumbnail\": \"./video1085_thumb.jpg\", \"pause\": 2.259, \"question_text\": \"G\", \"correct_answer\": \"N\", \"difficulty\": \"E\", \"favorites\": 3}}]";
    /**
     * True while a download chain is running; cleared when bufferVideo finds the buffer full or
     * nothing left to fetch.
     */
    public static boolean buffering = false;

    public static QuizMaster quizMaster;
    public static NetworkInfo netInfo;
    /**
     * Target number of downloaded videos: 25 on WIFI, 10 on mobile, 0 without a network.
     */
    public static int bufferSize;
    /**
     * Last list given to updateDB; a downloaded list is applied only when it differs from this
     * text.
     */
    public static String json;

    /**
     * Order matters: quizMaster must be set before getNetInfo, which reads quizMaster.dbHelper,
     * and json must be set before any list download completes and is compared against it.
     */
    public NetworkManager() {
        // Without a context nothing is set up, yet getInstance still stores the object, so later
        // calls get an instance with no receivers or downloads.
        if (MainActivity.mContext != null) {
            quizMaster = QuizMaster.getInstance();
            json = jsonFirst;
            quizMaster.updateDB(json);
            // The first call always sees netInfo as null, so with a connection it sets bufferSize,
            // starts a list download and may start buffering.
            getNetInfo(MainActivity.mContext);
            LocalBroadcastManager.getInstance(MainActivity.mContext).registerReceiver(videoConsumeListener, new IntentFilter("video-consumed"));
            MainActivity.mContext.registerReceiver(connectivityListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            DownloadListTask downloadJSON = new DownloadListTask(this);
            downloadJSON.execute();
            DownloadAdTask downloadAd = new DownloadAdTask(this);
            downloadAd.execute();
        }
    }

    /**
     * The first call runs the constructor, with all its downloads and receiver registrations.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public void getNetInfo(Context mContext) {
        if (mContext != null) {
            ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo currentNetInfo = conMan.getActiveNetworkInfo();

            // Acts only when a connection appears, vanishes or changes type; staying on the same
            // type does nothing. Example: moving from WIFI to mobile sets bufferSize to 10,
            // fetches the list again and resumes buffering if no chain is running.
            if ((netInfo == null || currentNetInfo == null || netInfo.getType() != currentNetInfo.getType())) {
                netInfo = currentNetInfo;
                if (netInfo != null) {

                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        bufferSize = 25;
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        bufferSize = 10;
                    }
                /*
                    Get the new JSON list from the server here
                 */
                    DownloadListTask downloadJSON = new DownloadListTask(this);
                    downloadJSON.execute();
                    // dbHelper is checked so no buffering starts before the question store exists,
                    // and buffering is checked so a second chain is not started.
                    if (quizMaster.dbHelper != null && !buffering) {
                        bufferVideo();
                    }
                } else {
                    //No connection
                    bufferSize = 0;
                }
            }
        }
    }


    /**
     * Each call starts at most one download; the chain continues because videoDownloadCompletion
     * calls back into this method.
     */
    public void bufferVideo() {
        int bufferedCount = quizMaster.getNumberOfBufferedVideos();

        // With bufferSize 0 (no connection) this branch is always taken, so buffering stops.
        if (bufferedCount >= bufferSize) {
            //Stop buffering
            buffering = false;
        } else {
            buffering = true;
            // Example: bufferSize 25 with 20 buffered asks for up to 5 questions, but only the
            // first one is downloaded now.
            Question[] unbufferedQuestion = quizMaster.getUnbufferedVideos(bufferSize-bufferedCount);
            if (unbufferedQuestion.length == 0) {
                // The flag is cleared so a later broadcast or list update can start a new chain.
                buffering = false;
                return;
            }
            DownloadMediaTask downloadVideo = new DownloadMediaTask(this);
            downloadVideo.execute(unbufferedQuestion[0]);
        }
    }

    @Override
    public void videoDownloadCompletion(Question question) {
        /*
            Mark the question as downloaded once both video and thumbnail exist
         */
        File videoFile = new File(MainActivity.workingDirectory, question.fileNameVideo);
        // The question counts as downloaded only when both files are present in the working
        // directory.
        File thumbnailFile = new File(MainActivity.workingDirectory, question.fileNameThumbnail);
        if (videoFile.exists() && thumbnailFile.exists()) {
            question.downloaded = true;
            quizMaster.updateQuestion(question);
        }
        // Called whether or not the files were found, so the chain moves on to the next unbuffered
        // question.
        bufferVideo();
    }

    @Override
    public void jsonDownloadCompletion(String newJson) {
        // An empty result or an unchanged list leaves the database as it is.
        if (!newJson.isEmpty()) {
            if (!json.equals(newJson)) {
                json = newJson;
                quizMaster.updateDB(json);
                // If a chain is already running, its next bufferVideo call picks up the newly
                // inserted questions.
                if (!buffering) {
                    bufferVideo();
                }
            }
        }
    }

    @Override
    public void adDownloadCompletion(String adJson) {
        if (!adJson.isEmpty()){
            try {
                // All four values are read before any field is assigned, so a missing key or wrong
                // type throws before QuizMaster changes and the previous ad settings stay intact.
                JSONObject jsonAd = new JSONObject(adJson);
                String temp_banner_link = jsonAd.getString("banner_link");
                String temp_link = jsonAd.getString("link");
                // The value 1 means true; any other integer means false.
                boolean temp_display_middle_banner = jsonAd.getInt("display_middle_banner") == 1;
                boolean temp_display_bottom_banner = jsonAd.getInt("display_bottom_banner") == 1;
                quizMaster.banner_link = temp_banner_link;
                quizMaster.link = temp_link;
                quizMaster.display_middle_banner = temp_display_middle_banner;
                quizMaster.display_bottom_banner = temp_display_bottom_banner;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Each connection change sets the buffer size again, fetches a fresh list and resumes buffering.
    BroadcastReceiver connectivityListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            getNetInfo(context);
        }
    };

    /**
     * Restarts a stopped chain after a video is consumed; bufferVideo itself checks whether the
     * buffer is below bufferSize.
     */
    BroadcastReceiver videoConsumeListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!buffering) {
                bufferVideo();
            }
        }
    };
}
