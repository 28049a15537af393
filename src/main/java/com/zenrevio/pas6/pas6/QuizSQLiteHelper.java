/*
 * Stores quiz questions in one SQLite table and converts rows to Question objects and back. Every
 * query turns rows into objects through readQuestion. New ids are written by insertQuestion, and
 * existing rows are replaced whole by updateQuestion, keyed by id. Query methods open a database
 * handle and close it before returning. getNextQuestion first calls restartGame, which refills the
 * unanswered pool once every non-favorite row has been answered. It then picks the downloaded,
 * unanswered row with the highest favoriteCount, and favorites are listed by id descending, with
 * getFavorite wrapping its index over that list.
 */
package com.zenrevio.pas6.pas6;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QuizSQLiteHelper extends SQLiteOpenHelper{
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "question";
    private static final String DB_NAME = "questions.db";

    private static final String COLUMN_ANSWER = "answer";
    private static final String COLUMN_DIDANSWER = "didAnswer";
    private static final String COLUMN_ANSWERDATE = "answerDate";
    private static final String COLUMN_FILENAMEVIDEO = "fileNameVideo";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_ISEASY = "isEasy";
    private static final String COLUMN_ISFAV = "isFav";
    private static final String COLUMN_FAVDATE = "favDate";
    private static final String COLUMN_ISYES = "isYES";
    private static final String COLUMN_PAUSETIME = "pauseTime";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_FILENAMETHUMBNAIL = "fileNameThumbnail";
    private static final String COLUMN_DOWNLOADED = "downloaded";
    private static final String COLUMN_FAVORITE_COUNT = "favoriteCount";
    private static final String COLUMN_INITIAL_VIDEO = "initialVideo";



    /**
     * Flags are stored as integers, and readQuestion treats any positive value as true. Because id
     * is the integer primary key, each question id occurs at most once.
     */
    private static final String SQL_CREATE = "create table question (answer integer, didAnswer integer, answerDate integer, favDate integer, fileNameVideo text, id integer primary key, "
            +"isEasy integer, isFav integer, isYES integer, pauseTime integer, type text, fileNameThumbnail text, downloaded integer, favoriteCount integer, initialVideo integer)";

    /**
     * Lists the same fifteen columns in the order of the create statement.
     */
    public static final String[] columnNames = new String[]{COLUMN_ANSWER, COLUMN_DIDANSWER, COLUMN_ANSWERDATE, COLUMN_FAVDATE, COLUMN_FILENAMEVIDEO, COLUMN_ID, COLUMN_ISEASY,
            COLUMN_ISFAV, COLUMN_ISYES, COLUMN_PAUSETIME, COLUMN_TYPE, COLUMN_FILENAMETHUMBNAIL, COLUMN_DOWNLOADED, COLUMN_FAVORITE_COUNT, COLUMN_INITIAL_VIDEO};

    protected static Cursor gameCursor;

    public QuizSQLiteHelper(Context context){
        // Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade on an existing database file.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    //Making the questions table
    public void onCreate(SQLiteDatabase db){
        db.execSQL(SQL_CREATE);
    }

    @Override
    //Resets the question table
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Dropping the table discards all answered and favorite state before onCreate rebuilds it
        // empty.
        db.execSQL("drop table if exists "+TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns whether the isFav column of the row with this id holds a positive value.
     */
    public boolean isFavorite(int id){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE ID="+id,null);
        cursor.moveToFirst();
        boolean isFavorite = cursor.getInt(cursor.getColumnIndex(COLUMN_ISFAV))>0;
        cursor.close();
        db.close();

        return isFavorite;
    }

    public void insertQuestion(Question question){
        // The existence check keeps a question that is already stored from being re-inserted, so
        // its answered and favorite state stays intact.
        if(!existsInDB(question.id)){
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, question.id);
            values.put(COLUMN_FILENAMEVIDEO, question.fileNameVideo);
            values.put(COLUMN_FILENAMETHUMBNAIL, question.fileNameThumbnail);
            // pauseTime is multiplied by 1000 and cast to int before storage, so a value of 3 is
            // stored as 3000.
            values.put(COLUMN_PAUSETIME, (int) (1000 * question.pauseTime));
            values.put(COLUMN_ISEASY, question.isEasy ? 1 : 0);
            values.put(COLUMN_ISYES, question.isYES ? 1 : 0);
            values.put(COLUMN_TYPE, question.type);
            values.put(COLUMN_FAVORITE_COUNT, question.favoriteCount);
            // New rows start unanswered and not favorite, with zero dates. The answer column
            // starts at -1, which readQuestion reads as false because only positive values count.
            values.put(COLUMN_ANSWER, -1);
            values.put(COLUMN_DIDANSWER, 0);
            values.put(COLUMN_ANSWERDATE, 0);
            values.put(COLUMN_FAVDATE, 0);
            values.put(COLUMN_ISFAV, 0);
            values.put(COLUMN_DOWNLOADED, question.downloaded ? 1 : 0);
            values.put(COLUMN_INITIAL_VIDEO, question.initialVideo ? 1 : 0);
            // Any failure while opening or inserting is swallowed, so the caller gets no signal
            // and the row simply stays absent.
            try {
                SQLiteDatabase db = getWritableDatabase();
                db.insert(TABLE_NAME, null, values);
                db.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean existsInDB(int pk){
        // A row exists only when getQuestion returns non-null, which requires the id query to
        // return at least one row.
        return getQuestion(pk)!=null;
    }

    public Question getQuestion(int pk){
        Question question = null;
        String query = "SELECT * FROM "+TABLE_NAME+" WHERE "+COLUMN_ID+"="+pk;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // When no row matches, readQuestion sees a zero count and returns null. Any exception
            // also leaves question null.
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            question = readQuestion(cursor);
            cursor.close();
            db.close();
        } catch (Exception e) {
        }
        return question;
    }

    /**
     * Resets state only when no non-favorite question is left unanswered. Every non-favorite row
     * then gets didAnswer false and answerDate 0, and downloaded is set to match initialVideo, so
     * only initial videos count as playable right away. Favorites keep their state.
     */
    public void restartGame(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE DIDANSWER=0 AND "+COLUMN_ISFAV+"=0", null);
        // If 10 non-favorite rows exist and all are answered, the count is 0 and they are reset.
        // If even one is still unanswered, nothing changes.
        if(cursor.getCount()<1){
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM QUESTION WHERE "+COLUMN_ISFAV+"=0", null);
            cursor.moveToFirst();
            // Each row is read at the cursor position, changed, and written back through
            // updateQuestion before the cursor advances.
            for(int i=0;i<cursor.getCount();i++) {
                Question question = readQuestion(cursor);
                question.didAnswer = false;
                question.answerDate = 0;
                if(!question.initialVideo) {
                    question.downloaded = false;
                }else{
                    question.downloaded = true;
                }
                updateQuestion(question);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
    }

    /**
     * Get the next n videos to buffer
     * @param n maximum number of questions to return
     * @return an array of the n Questions that need to be buffered
     */
    public Question[] getUnbufferedVideos(int n){
        SQLiteDatabase db = getReadableDatabase();
        // Descending favoriteCount puts the most-favorited unanswered, not yet downloaded
        // questions first in line for buffering.
        Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE DIDANSWER=0 AND "+COLUMN_DOWNLOADED+"=0 ORDER BY "+COLUMN_FAVORITE_COUNT+" DESC", null);
        cursor.moveToFirst();
        int numberOfVideos = cursor.getCount();
        // n is capped at the number of matching rows. With 3 rows and n = 5 the array has length
        // 3, and with no rows it is empty.
        if(numberOfVideos<n){
            n=numberOfVideos;
        }
        Question[] unbuffered = new Question[n];
        for(int i=0;i<n;i++){
            unbuffered[i]=readQuestion(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return unbuffered;
    }

    /**
     * Returns the questions that have been played, but not liked
     * @return the answered questions that are not favorites
     */
    public Question[] getViewedNonFavorite(){
        SQLiteDatabase db = this.getReadableDatabase();
        // The array is sized to the row count, so it is empty rather than null when nothing
        // matches.
        Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE DIDANSWER=1 AND ISFAV=0", null);
        cursor.moveToFirst();
        Question[] questions = new Question[cursor.getCount()];
        for (int i = 0; i < questions.length; i++) {
            questions[i] = readQuestion(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return questions;
    }

    public int getNumberOfBufferedVideos(){
        int count = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Counts rows that are ready to play, meaning unanswered and already downloaded. Any
            // exception yields 0.
            Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE DIDANSWER=0 AND DOWNLOADED=1", null);
            count = cursor.getCount();
            cursor.close();
            db.close();
        } catch (Exception e) {
        }
        return count;
    }

    public void updateQuestion(Question question){
        ContentValues values = new ContentValues();
        // answer is written as 1 or 0, so the -1 set at insertion becomes 0 after the first
        // update.
        values.put(COLUMN_ANSWER, question.answer ? 1 : 0);
        values.put(COLUMN_DIDANSWER, question.didAnswer ? 1 : 0);
        values.put(COLUMN_ANSWERDATE, question.answerDate);
        values.put(COLUMN_FAVDATE, question.favDate);
        values.put(COLUMN_FILENAMEVIDEO, question.fileNameVideo);
        values.put(COLUMN_ISEASY, question.isEasy ? 1 : 0);
        values.put(COLUMN_ISFAV, question.isFav ? 1 : 0);
        values.put(COLUMN_ISYES, question.isYES ? 1 : 0);
        // The value is written unscaled because a Question loaded by readQuestion already holds
        // the stored, scaled number.
        values.put(COLUMN_PAUSETIME, question.pauseTime);
        values.put(COLUMN_TYPE, question.type);
        values.put(COLUMN_FILENAMETHUMBNAIL, question.fileNameThumbnail);
        values.put(COLUMN_DOWNLOADED, question.downloaded?1:0);
        values.put(COLUMN_FAVORITE_COUNT, question.favoriteCount);
        values.put(COLUMN_INITIAL_VIDEO, question.initialVideo ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // Every column except id is overwritten. The Question passed in must therefore carry all
        // of its current values, as one obtained from readQuestion does.
        db.update(TABLE_NAME, values, COLUMN_ID + "=" + question.id, null);
        db.close();
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * there first. It returns null only when the cursor has no rows at all.
     */
    public Question readQuestion(Cursor cursor){
        Question question = null;
        if(cursor.getCount()!=0) {
            question = new Question();
            question.answer = cursor.getInt(cursor.getColumnIndex(COLUMN_ANSWER)) > 0;
            question.didAnswer = cursor.getInt(cursor.getColumnIndex(COLUMN_DIDANSWER)) > 0;
            question.answerDate = cursor.getLong(cursor.getColumnIndex(COLUMN_ANSWERDATE));
            question.fileNameVideo = cursor.getString(cursor.getColumnIndex(COLUMN_FILENAMEVIDEO));
            question.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            question.isEasy = cursor.getInt(cursor.getColumnIndex(COLUMN_ISEASY)) > 0;
            question.isFav = cursor.getInt(cursor.getColumnIndex(COLUMN_ISFAV)) > 0;
            question.isYES = cursor.getInt(cursor.getColumnIndex(COLUMN_ISYES)) > 0;
            question.favDate = cursor.getLong(cursor.getColumnIndex(COLUMN_FAVDATE));
            question.pauseTime = cursor.getInt(cursor.getColumnIndex(COLUMN_PAUSETIME));
            question.type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
            question.fileNameThumbnail = cursor.getString(cursor.getColumnIndex(COLUMN_FILENAMETHUMBNAIL));
            question.downloaded = cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOADED))>0;
            question.favoriteCount = cursor.getInt(cursor.getColumnIndex(COLUMN_FAVORITE_COUNT));
            question.initialVideo = cursor.getInt(cursor.getColumnIndex(COLUMN_INITIAL_VIDEO))>0;
        }
        return question;
    }

    //Finds the next question to be displayed. NOTE: DOES NOT MARK AS RECEIVED.
    public Question getNextQuestion(){
        // restartGame runs first so that, once every non-favorite question has been answered, the
        // pool is refilled before a question is chosen.
        restartGame();

        Question next = null;
        SQLiteDatabase db = getReadableDatabase();
        // Ties in favoriteCount are broken by ascending id, so the same stored state always yields
        // the same next question.
        Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE DIDANSWER=0 AND DOWNLOADED=1 ORDER BY "+COLUMN_FAVORITE_COUNT+" DESC, "+COLUMN_ID+" ASC", null);
        if(cursor.getCount()!=0) {
            cursor.moveToFirst();
            next = readQuestion(cursor);
        }
        cursor.close();
        db.close();
        return next;
    }

    public Question[] getFavorites(){
        // Returns null, not an empty array, when there are no favorites, so callers must check for
        // null.
        Question[] favs = null;
        SQLiteDatabase db = getReadableDatabase();
        // Descending id order matches getFavorite, so position i here is the same question as
        // getFavorite(i).
        Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE "+COLUMN_ISFAV+"=1 ORDER BY "+COLUMN_ID+" DESC", null);
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            favs = new Question[cursor.getCount()];
            for(int i=0;i<cursor.getCount();i++){
                favs[i]=readQuestion(cursor);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return favs;
    }

    public int getNumberOfFavorites(){
        SQLiteDatabase db = getReadableDatabase();
        // Only the row count is used, so the ordering does not affect the result.
        Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE ISFAV=1 ORDER BY ID ASC", null);
        int numberOfFavs = cursor.getCount();
        cursor.close();
        db.close();
        return numberOfFavs;
    }

    //Returns a specific favorite. Returns null if there is none.
    public Question getFavorite(int ndx){
        Question favorite = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM QUESTION WHERE "+COLUMN_ISFAV+"=1 ORDER BY "+COLUMN_ID+" DESC", null);
        if(cursor.getCount()!=0) {
            // The index wraps around the number of favorites both ways; with 3 favorites, ndx 4
            // selects position 1 and ndx -1 (a step back from the first) position 2.
            cursor.moveToPosition((ndx%cursor.getCount()+cursor.getCount())%cursor.getCount());
            favorite = readQuestion(cursor);
        }
        cursor.close();
        db.close();
        return favorite;
    }

}
