/*
 * Checks the form's input and turns valid input into a new Ticket handed to the TicketController.
 * The constructor registers the presenter with its view, and setContext must run before
 * submitTicket, which needs the context for strings and the error toast.
 */
package com.cylevel.youchat.support.view.TicketCreateView;

import android.content.Context;

import com.cylevel.youchat.R;
import com.cylevel.youchat.support.model.SupportTicketLanguage;
import com.cylevel.youchat.support.model.Ticket;
import com.cylevel.youchat.support.model.TicketController;
import com.cylevel.youchat.util.StringUtils;

import java.io.File;

class TicketCreatePresenter implements TicketSubmitListener{
    private TicketCreateScreen view;
    private TicketController service;
    private Context context;

    TicketCreatePresenter(TicketCreateScreen view, TicketController service) {
        this.service = service;
        this.view = view;
        this.view.setPresenter(this);
    }

    private boolean isValidInput(String subject, String message, String attachment){
        // The subject must be 1 to 100 characters and the message 1 to 1000. An attachment is
        // accepted only if it is empty or names a file that exists, so a 120-character subject
        // fails.
        return subject.length() != 0 && subject.length() <= 100 && message.length() != 0 && message.length() <= 1000 && (StringUtils.isEmpty(attachment) || new File(attachment).exists());
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void submitTicket(String subject, String message, String attachmentPath, SupportTicketLanguage language) {
        if (!isValidInput(subject, message, attachmentPath)){
            view.showToast(context.getString(R.string.error_incorrect_data));
            return;
        }

        // The sender name comes from the who_you string resource.
        Ticket ticket = Ticket.create(subject, context.getResources().getString(R.string.who_you), message, attachmentPath, language);
        service.addTicket(ticket);
    }
}
