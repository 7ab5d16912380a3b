/*
 * Drives one tickets list from the model's primary-view slot. On start it fetches through
 * loadNewerTickets(false), and a pull-to-refresh fetches through loadNewerTickets(true).
 */
package com.cylevel.youchat.support.view.TicketsList;

import com.cylevel.youchat.support.presenter.Presenter;
import com.cylevel.youchat.support.model.TicketController;

public class AllTicketsPresenter extends TicketsPresenter {
    @SuppressWarnings("WeakerAccess")
    public AllTicketsPresenter(Presenter view, TicketController model) {
        super(view, model);
    }

    @Override
    public void hideLoading() {
        model.loadNewerTickets(true);
    }

    @Override
    void setFetching() {
        model.loadNewerTickets(false);
    }

    @Override
    void registerListener() {
        model.attachPrimaryView(this);
    }

    @Override
    void unregisterListener() {
        model.detachPrimaryView();
    }
}
