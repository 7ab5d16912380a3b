/*
 * The user's choices in the spam report dialog: send the report or cancel.
 */
package com.cylevel.youchat.spam;

public interface SpamReportAction {

    void onSend();

    void onCancel();
}
