/*
 * Lets the presenter ask the dialog to show a string resource.
 */
package com.cylevel.youchat.spam;

public interface SpamReportView {

    void showMessage(Integer stringId);
}
