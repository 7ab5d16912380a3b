/*
 * Drives one tickets list from the model's secondary-view slot. The fetch on start calls
 * reloadAllTickets(false), and a pull-to-refresh calls reloadAllTickets(true).
 */
package com.cylevel.youchat.support.view.TicketsList;

import com.cylevel.youchat.support.presenter.Presenter;
import com.cylevel.youchat.support.model.TicketController;

public class UnreadTicketsPresenter extends TicketsPresenter {
    @SuppressWarnings("WeakerAccess")
    public UnreadTicketsPresenter(Presenter view, TicketController model) {
        super(view, model);
    }

    @Override
    public void hideLoading() {
        model.reloadAllTickets(true);
    }

    @Override
    void setFetching() {
        model.reloadAllTickets(false);
    }

    @Override
    void registerListener() {
        model.attachSecondaryView(this);
    }

    @Override
    void unregisterListener() {
        model.detachSecondaryView();
    }
}
