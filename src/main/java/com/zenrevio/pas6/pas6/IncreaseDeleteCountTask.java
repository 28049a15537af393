/*
 * ReportTask that posts the given question id under the delete/ path.
 */
package com.zenrevio.pas6.pas6;

/**
 * Tells the server that the question was given one more delete vote.
 */
public class IncreaseDeleteCountTask extends ReportTask {

    public IncreaseDeleteCountTask() {
        super("delete/");
    }
}
