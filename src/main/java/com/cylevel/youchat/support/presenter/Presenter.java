/*
 * Declares the presenter side of a ticket screen: attach a ViewContract, receive Ticket lists and
 * loading state, then detach.
 */
package com.cylevel.youchat.support.presenter;

import com.cylevel.youchat.support.model.Ticket;

import java.util.List;

public interface Presenter {

    void attachView(ViewContract view);

    boolean isRunning();

    void showMessages(List<Ticket> ticketList);

    void setLoading(boolean loading);


    void detachView();
}
