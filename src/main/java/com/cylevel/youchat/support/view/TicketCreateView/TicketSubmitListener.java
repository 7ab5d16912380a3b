/*
 * Receives a finished ticket draft from the form, plus the context the receiver needs to resolve
 * strings and show messages.
 */
package com.cylevel.youchat.support.view.TicketCreateView;

import android.content.Context;

import com.cylevel.youchat.support.model.SupportTicketLanguage;

public interface TicketSubmitListener {
    void submitTicket(String subject, String message, String attachmentPath, SupportTicketLanguage language);
    void setContext(Context context);
}
