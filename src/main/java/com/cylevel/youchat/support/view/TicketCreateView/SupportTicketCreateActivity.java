/*
 * Hosts the ticket creation form. On each onCreate it reuses the fragment already in the container
 * after recreation, adding a new one only on first launch, then builds a fresh presenter that
 * links that fragment to the cached TicketController. The Up arrow closes the screen.
 */
package com.cylevel.youchat.support.view.TicketCreateView;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.support.model.TicketController;
import com.cylevel.youchat.support.model.TicketManager;

public class SupportTicketCreateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_create);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TicketController ticketController = TicketManager.getCache();

        // After a configuration change the fragment manager restores the previous fragment, so it
        // is looked up first to avoid stacking a second copy.
        TicketCreateFragment ticketCreateFragment = (TicketCreateFragment) SupportTicketCreateActivity.super.getSupportFragmentManager().findFragmentById(R.id.ticket_container);
        if (ticketCreateFragment == null){
            ticketCreateFragment = TicketCreateFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.ticket_container, ticketCreateFragment, "TICKET_CREATE");
            transaction.commit();
        }

        // No reference is kept because the presenter's constructor calls setPresenter on the
        // fragment, which holds it.
        new TicketCreatePresenter(ticketCreateFragment, ticketController);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
