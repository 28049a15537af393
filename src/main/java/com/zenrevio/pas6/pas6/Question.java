package com.zenrevio.pas6.pas6;

/**
 * Desc: Bundle of Data (Easy Data Hold mechanism)
 *          - Later on easily read a Question object to get all the relevant data
 */

public class Question {

    /**
     * Fields are package-private and filled directly by QuizMaster from the "pk" and "fields"
     * entries of the list.
     */
    int id;                 //From the DB
    double pauseTime;       //Pause time (s)
    boolean isYES;          //Is Yes the correct answer
    boolean isEasy;         //Easy or difficulty
    String type;            //Question type, that displayed
    int favoriteCount;      //Total amount of favs for this item
    boolean isFav;          //Is this item favorited by the user
    long favDate;           //When this item was favorited
    // -- Media info
    String fileNameVideo;         //File name of the video
    String fileNameThumbnail;     //Thumbnail name
    boolean downloaded;     //Is this item downloaded already
    boolean didAnswer;      //Has the user answered or not
    boolean answer;         //The user's answer
    long answerDate;        //The date that the user answers this question
    /**
     * Initial videos are stored as downloaded. They are never deleted by cleanupQuestion or
     * dropped by checkSanityOfFavorites.
     */
    boolean initialVideo;   //If the video is part of the initial installation

}
