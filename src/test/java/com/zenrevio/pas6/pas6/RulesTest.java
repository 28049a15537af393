/*
 * Checks rules of QuizSQLiteHelper and QuizMaster, feeding the stub server's question list
 * straight into NetworkManager.instance.jsonDownloadCompletion or QuizMaster.updateDB, so no HTTP
 * is involved. Each test calls startApp() first, because QuizMaster.dbHelper is read right after
 * it.
 */
package com.zenrevio.pas6.pas6;

import static org.junit.Assert.*;

import org.junit.Test;


public class RulesTest extends QuizTestBase {

    @Test
    public void theDatabaseStoresWholeMillisecondsAndBoundsItsAnswers() throws Exception {
        startApp();
        QuizSQLiteHelper db = QuizMaster.dbHelper;
        // A delta of 0 demands exactly 2907.0, so the stored pause time carries no fractional
        // part.
        assertEquals(2907.0, db.getQuestion(306).pauseTime, 0);
        // Before the server list arrives, no stored question is waiting for media.
        assertEquals(0, db.getUnbufferedVideos(5).length);
        NetworkManager.instance.jsonDownloadCompletion(ServerTest.serverList());
        // The list adds four questions without media, so the argument is only a maximum: 3 gives
        // 3, but 9 gives 4.
        assertEquals(3, db.getUnbufferedVideos(3).length);
        assertEquals(4, db.getUnbufferedVideos(9).length);
        assertEquals(2001, db.getUnbufferedVideos(1)[0].id);
        // With nothing favorited, the result is null rather than an empty array.
        assertNull(db.getFavorites());
    }

    @Test
    public void quizMasterUpdatesFavoritesAnswersAndCleansUp() throws Exception {
        startApp();
        QuizMaster quizMaster = QuizMaster.getInstance();
        // replaceFirst edits only the first match of each pattern; the asserts expect the stored
        // type to stay G while the favorite count follows the list to 8.
        quizMaster.updateDB(ServerTest.serverList().replaceFirst("\"question_text\": \"G\"", "\"question_text\": \"P\"")
                .replaceFirst("\"favorites\": 3", "\"favorites\": 8"));
        Question known = QuizMaster.dbHelper.getQuestion(306);
        assertEquals("G", known.type);
        assertEquals(8, known.favoriteCount);

        quizMaster.toggleFavorite(known);
        assertTrue(QuizMaster.dbHelper.getQuestion(306).favDate > 0);
        // Toggling by id undoes the toggle made with the Question, so both overloads flip the same
        // stored favDate.
        quizMaster.toggleFavorite(306);
        assertEquals(0, QuizMaster.dbHelper.getQuestion(306).favDate);

        // A null question is passed; the test only expects this not to throw.
        quizMaster.registerAnswer(null, true);
        // 2002 is kept by being favorited below, and 1085 as a bundled clip; 2001 has neither, so
        // cleanup removes its file and clears its downloaded flag.
        Question[] kept = {QuizMaster.dbHelper.getQuestion(2002), QuizMaster.dbHelper.getQuestion(1085)};
        Question dropped = QuizMaster.dbHelper.getQuestion(2001);
        quizMaster.toggleFavorite(kept[0]);
        for (Question question : new Question[]{kept[0], kept[1], dropped}) {
            question.downloaded = true;
            quizMaster.updateQuestion(question);
            working(question.fileNameVideo).createNewFile();
            quizMaster.cleanupQuestion(question);
        }
        for (Question question : kept) {
            assertTrue(working(question.fileNameVideo).exists());
            assertTrue(QuizMaster.dbHelper.getQuestion(question.id).downloaded);
        }
        assertFalse(working(dropped.fileNameVideo).exists());
        assertFalse(QuizMaster.dbHelper.getQuestion(2001).downloaded);
    }
}
