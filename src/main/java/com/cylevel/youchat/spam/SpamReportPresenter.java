/*
 * Handles the dialog's send and cancel actions, reporting the user named by the local part of the
 * stored JID together with the stored message. Only errors produce a visible message.
 */
package com.cylevel.youchat.spam;

import org.jxmpp.util.XmppStringUtils;

class SpamReportPresenter implements SpamReportAction, SpamReportApi.ReportResultListener {

    private final SpamReportView view;
    private final SpamData spamData;
    private final SpamReportApi api;

    public SpamReportPresenter(SpamReportView view, SpamData chat) {
        this.view = view;
        this.spamData = chat;
        api = new SpamReportApiClient(this);
    }

    @Override
    public void onSend() {
        // For a JID such as user1@host/res, parseLocalpart yields user1 as the user id.
        api.reportUser(XmppStringUtils.parseLocalpart(spamData.getUserJid()), spamData.getMessage());
    }

    @Override
    public void onError(int code) {
        view.showMessage(code);
    }

    @Override
    public void onSuccess(int code) {
        view.showMessage(null);
    }

    @Override
    public void onCancel() {
        view.showMessage(null);
    }
}
