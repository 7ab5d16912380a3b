/*
 * Shared base of the two list presenters: it binds to a view when constructed and passes model
 * updates to that view on the UI thread. Subclasses decide which model slot it listens on and how
 * it fetches.
 */
package com.cylevel.youchat.support.view.TicketsList;

import com.cylevel.youchat.support.presenter.Presenter;
import com.cylevel.youchat.support.presenter.ViewContract;
import com.cylevel.youchat.support.model.Ticket;
import com.cylevel.youchat.support.model.TicketController;
import com.cylevel.youchat.support.model.TicketListListener;
import com.cylevel.youchat.util.ThreadUtils;

import java.util.List;

abstract class TicketsPresenter implements ViewContract, TicketListListener {

    private Presenter view;
    protected TicketController model;

    @SuppressWarnings("WeakerAccess")
    TicketsPresenter(Presenter view, TicketController model) {
        this.view = view;
        // Attaching here means the view holds this presenter as soon as it is built. model is
        // assigned afterwards, so the view must not call back into the presenter during
        // attachView.
        view.attachView(this);
        this.model = model;
    }

    @Override
    public void showLoading() {
        // Load older tickets
        model.loadOlderTickets(null);
    }

    @Override
    public void showError(final String errorMessage) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback may arrive after the fragment was removed, so views are touched
                // only while it is still added.
                if(view.isRunning()) {
                    view.detachView();
                }
            }
        });
    }

    @Override
    public void onTicketsChanged(final List<Ticket> tickets) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(view.isRunning()) {
                    view.showMessages(tickets);
                    view.setLoading(false);
                }
            }
        });
    }

    abstract void setFetching();

    abstract void registerListener();
    abstract void unregisterListener();

    @Override
    public void onStart() {
        // The listener is registered first so that the result of the fetch started below reaches
        // onTicketsChanged.
        registerListener();
        view.setLoading(true);
        setFetching();
    }

    @Override
    public void onStop() {
        unregisterListener();
    }
}
