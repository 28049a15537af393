/*
 * Wraps the QuizSQLiteHelper question store behind a singleton and holds the ad banner settings
 * that NetworkManager fills in. updateDB turns a JSON question list into database rows, the
 * navigation methods walk questions in normal order or step through the favorites by a moving
 * index, and the cleanup methods delete the media files of viewed questions and mark them not
 * downloaded. Lists read through getFavorites are preceded by a pass that unfavorites non-initial
 * questions whose thumbnail file is missing. dbHelper and the banner fields are static, so every
 * QuizMaster shares them.
 */
package com.zenrevio.pas6.pas6;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc: QuizMaster. Holds the question database and provides access to questions,
 *       favorites, answers and the cleanup of downloaded media.
 *       Also keeps the ad banner settings.
 */

public class QuizMaster extends VideoActivity {

    /**
     * Created lazily by getInstance; the constructor is protected, so other code goes through
     * getInstance.
     */
    private static QuizMaster instance = null;
    /**
     * Static and replaced each time the constructor runs.
     */
    public static QuizSQLiteHelper dbHelper;

    public static boolean display_middle_banner = false;
    public static boolean display_bottom_banner = false;

    public static String link;
    public static String banner_link;

    /**
     * When true, getNextQuestion and getPreviousQuestion step through favorites instead of the
     * normal order; startFavoritesAt sets it.
     */
    protected boolean isOnFav = false;
    /**
     * Position in the favorites list, moved by one before each favorites lookup.
     */
    public int favoriteIndex = 0;


    /**
     * Needs MainActivity.mContext to open the database.
     */
    protected QuizMaster() {
        dbHelper = new QuizSQLiteHelper(MainActivity.mContext);
    }

    public static QuizMaster getInstance() {
        if (instance == null) {
            instance = new QuizMaster();
        }
        return instance;
    }

    public int getNumberOfBufferedVideos() {
        return dbHelper.getNumberOfBufferedVideos();
    }

    public Question[] getUnbufferedVideos(int number) {
        return dbHelper.getUnbufferedVideos(number);
    }




    /**
     * Inserts every record as downloaded and as part of the initial installation, so
     * cleanupQuestion never deletes these files.
     */
    private void updateDBInstallationMode(String json) {
        try {
            JSONArray installQuestions = new JSONArray(json);
            for (int x = 0; x < installQuestions.length(); x++) {
                JSONObject installObj = installQuestions.getJSONObject(x);
                int installID = installObj.getInt("pk");
                Question newQuestion = new Question(); //Data holder
                newQuestion.id = installID;
                // Keeps the part after the first slash: "./video306" splits into "." and
                // "video306", so the stored name is "video306".
                newQuestion.fileNameVideo = installObj.getJSONObject("fields").getString("file").split("/")[1];
                newQuestion.fileNameThumbnail = installObj.getJSONObject("fields").getString("thumbnail").split("/")[1];
                newQuestion.pauseTime = installObj.getJSONObject("fields").getDouble("pause");
                newQuestion.isYES = installObj.getJSONObject("fields").getString("correct_answer").equals("Y");
                newQuestion.isEasy = installObj.getJSONObject("fields").getString("difficulty").equals("E");
                newQuestion.type = installObj.getJSONObject("fields").getString("question_text");
                newQuestion.favoriteCount = installObj.getJSONObject("fields").getInt("favorites");
                newQuestion.downloaded = true;
                newQuestion.initialVideo = true;     //This is part of the initial video
                saveQuestion(newQuestion);
            }

        } catch (JSONException e) {
            // A malformed record stops the loop; records before it are already saved.
            e.printStackTrace();
        }
    }

    public void updateDB(String json) {
        // The flag is cleared before parsing, so the next call takes the normal path even if this
        // one fails.
        if (MainActivity.installationMode) {
            MainActivity.installationMode = false;
            updateDBInstallationMode(json);
        } else {
            try {
                JSONArray jsonQuestions = new JSONArray(json);
                for (int x = 0; x < jsonQuestions.length(); x++) {
                    //Either this item exists. And we update it <- Favorites
                    JSONObject localJSONObj = jsonQuestions.getJSONObject(x);
                    int localID = localJSONObj.getInt("pk");
                    // Known ids are updated in place; unknown ids become new rows.
                    Question knownQuestion = dbHelper.getQuestion(localID);
                    if (knownQuestion != null) {
                        //Update some data
                        int localFavCount = localJSONObj.getJSONObject("fields").getInt("favorites");  //Only the favorite count is updated for known items
                        // Only the favorite count is written back, and only when it changed; every
                        // other stored field of a known question is kept.
                        if (knownQuestion.favoriteCount != localFavCount) {
                            //Update
                            knownQuestion.favoriteCount = localFavCount;
                            dbHelper.updateQuestion(knownQuestion);
                        }
                    } else {
                        //Or this object does not exist
                        Question newQuestion = new Question(); //Data holder
                        newQuestion.id = localID;
                        newQuestion.fileNameVideo = localJSONObj.getJSONObject("fields").getString("file").split("/")[1];
                        newQuestion.fileNameThumbnail = localJSONObj.getJSONObject("fields").getString("thumbnail").split("/")[1];
                        newQuestion.pauseTime = localJSONObj.getJSONObject("fields").getDouble("pause");
                        newQuestion.isYES = localJSONObj.getJSONObject("fields").getString("correct_answer").equals("Y");
                        newQuestion.isEasy = localJSONObj.getJSONObject("fields").getString("difficulty").equals("E");
                        newQuestion.type = localJSONObj.getJSONObject("fields").getString("question_text");
                        newQuestion.favoriteCount = localJSONObj.getJSONObject("fields").getInt("favorites");
                        // New questions start as not downloaded, so their media must still be
                        // fetched.
                        newQuestion.downloaded = false;
                        newQuestion.initialVideo = false;
                        saveQuestion(newQuestion);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean existsInDB(int id) {
        return dbHelper.existsInDB(id);
    }

    /**
     * In favorites mode the index is incremented before the lookup. Example: after
     * startFavoritesAt(3), favoriteIndex is 2, and the first call fetches favorite 3.
     */
    public Question getNextQuestion() {
        Question temp;
        if (isOnFav) {
            temp = dbHelper.getFavorite(++favoriteIndex);
        } else {
            temp = dbHelper.getNextQuestion();
        }
        return temp;
    }

    /**
     * Returns null outside favorites mode; in favorites mode the index is decremented before the
     * lookup, the mirror of getNextQuestion.
     */
    public Question getPreviousQuestion() {
        Question temp = null;
        if (isOnFav) {
            temp = dbHelper.getFavorite(--favoriteIndex);
        }
        return temp;
    }

    /**
     * cleanupQuestion checks again and skips favorites and initial videos.
     */
    public void cleanupViewed() {
        /*
            Any items that are viewed and not favorite:
                -> delete the files
                -> mark them as not downloaded
         */
        Question[] toDelete = dbHelper.getViewedNonFavorite();
        for (int index = 0; index < toDelete.length; ++index) {
            //Delete it if it is not favorited
            cleanupQuestion(toDelete[index]);
        }
    }

    public void toggleFavorite(Question question) {
        // favDate is computed from the old isFav before it flips: turning a favorite on stamps the
        // current time, turning it off resets favDate to 0.
        question.favDate = (!question.isFav ? System.currentTimeMillis() : 0);
        question.isFav = !question.isFav;
        updateQuestion(question);
    }

    /**
     * Reads the stored question by id, so the toggle applies to the database state rather than to
     * a caller's copy.
     */
    public void toggleFavorite(int id) {
        Question question = dbHelper.getQuestion(id);
        toggleFavorite(question);
    }

    public Question[] getFavorites() {
        // Runs the sanity pass first, so favorites with a missing thumbnail are already
        // unfavorited in the returned list.
        checkSanityOfFavorites();
        return dbHelper.getFavorites();
    }

    public int getNumberOfFavorites() {
        return dbHelper.getNumberOfFavorites();
    }

    /**
     * Initial videos are skipped because their files are never deleted by cleanupQuestion.
     */
    public void checkSanityOfFavorites() {
        Question[] localListOfFavorites = dbHelper.getFavorites();

        /*
            This could be null
        */
        if (localListOfFavorites != null) {
            for (int index = 0; index < localListOfFavorites.length; ++index) {
                //If favs contains a non initial video but it doesnt exist then toggle favorite to be false
                if (!localListOfFavorites[index].initialVideo) {
                    // Only the thumbnail is checked; a missing thumbnail unfavorites the question
                    // even if the video is present.
                    File check = new File(MainActivity.workingDirectory + "/" + localListOfFavorites[index].fileNameThumbnail);
                    if (!check.exists()) {
                        //Thumbnail is missing, remove it from the favorites
                        this.toggleFavorite(localListOfFavorites[index].id);
                    }
                }
            }
        }
    }

    public int[] getFavoritesIDs() {
        Question[] listOfFavorites = getFavorites();
        // Returns null rather than an empty array when there are no favorites to read.
        if (listOfFavorites == null) {
            return null;
        }
        int[] ids = new int[listOfFavorites.length];
        for (int index = 0; index < listOfFavorites.length; ++index) {
            ids[index] = listOfFavorites[index].id;
        }
        return ids;
    }

    /**
     * An empty array where getFavorites gives null, for the getters that list each favorite.
     */
    private Question[] getFavoritesOrNone() {
        Question[] listOfFavorites = getFavorites();
        return listOfFavorites == null ? new Question[0] : listOfFavorites;
    }

    public String[] getFavoritesThumbnails() {
        Question[] listOfFavorites = getFavoritesOrNone();
        String[] thumbnails = new String[listOfFavorites.length];
        for (int index = 0; index < listOfFavorites.length; ++index) {
            thumbnails[index] = listOfFavorites[index].fileNameThumbnail;
        }
        return thumbnails;
    }

    public String[] getFavoritesQuestions() {
        Question[] listOfFavorites = getFavoritesOrNone();
        String[] questions = new String[listOfFavorites.length];
        for (int index = 0; index < listOfFavorites.length; ++index) {
            questions[index] = listOfFavorites[index].type;
        }
        return questions;
    }

    public boolean[] getAnsweredCorrectly() {
        Question[] listOfFavorites = getFavoritesOrNone();
        boolean[] answeredCorrectly = new boolean[listOfFavorites.length];
        for (int index = 0; index < listOfFavorites.length; ++index) {
            // True when the stored answer matches isYES, the correct answer.
            answeredCorrectly[index] = listOfFavorites[index].answer == listOfFavorites[index].isYES;
        }
        return answeredCorrectly;
    }

    public void registerAnswer(Question ansQuestion, boolean answer) {
        // A null question is ignored; otherwise the answer, the answered flag and the current time
        // are saved together.
        if (ansQuestion != null) {
            ansQuestion.answer = answer;
            ansQuestion.didAnswer = true;
            ansQuestion.answerDate = System.currentTimeMillis();
            dbHelper.updateQuestion(ansQuestion);
        }
    }

    /**
     * Starts favorites mode; the index is stored one lower because getNextQuestion increments
     * before the lookup.
     */
    public void startFavoritesAt(int index) {
        isOnFav = true;
        favoriteIndex = index - 1;
    }

    public void updateQuestion(Question question) {
        dbHelper.updateQuestion(question);
    }

    public void saveQuestion(Question question) {
        dbHelper.insertQuestion(question);
    }

    public void cleanupQuestion(Question question) {
        // Delete the question video data
        if ((!(question.isFav)) && (!question.initialVideo)) {
            // The flag is set before the files are deleted and saved afterwards, so the row
            // records the question as not downloaded even if a delete fails.
            question.downloaded = false;
            //Delete video and thumbnail
            File videoDelete = new File(MainActivity.workingDirectory, question.fileNameVideo);
            if (videoDelete.exists()) {
                videoDelete.delete();
            }
            File imgDelete = new File(MainActivity.workingDirectory, question.fileNameThumbnail);
            if (imgDelete.exists()) {
                imgDelete.delete();
            }
            //Update the DB
            updateQuestion(question);
        }
    }

}
