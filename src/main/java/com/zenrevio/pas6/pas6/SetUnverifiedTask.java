/*
 * ReportTask that posts the given question id under the unverified/ path.
 */
package com.zenrevio.pas6.pas6;

/**
 * Tells the server that the question was marked as unverified.
 */
public class SetUnverifiedTask extends ReportTask {

    public SetUnverifiedTask() {
        super("unverified/");
    }
}
