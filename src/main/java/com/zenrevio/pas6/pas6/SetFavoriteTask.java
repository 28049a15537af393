/*
 * ReportTask that posts the given question id under the favorite/ path.
 */
package com.zenrevio.pas6.pas6;

/**
 * Tells the server that the question was favorited.
 */
public class SetFavoriteTask extends ReportTask {

    public SetFavoriteTask() {
        super("favorite/");
    }
}
