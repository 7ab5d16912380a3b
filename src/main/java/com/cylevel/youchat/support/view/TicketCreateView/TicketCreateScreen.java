/*
 * The view side of ticket creation: it receives its presenter and shows short notices.
 */
package com.cylevel.youchat.support.view.TicketCreateView;

public interface TicketCreateScreen {
    void setPresenter(TicketSubmitListener listener);
    void showToast(String text);
}
