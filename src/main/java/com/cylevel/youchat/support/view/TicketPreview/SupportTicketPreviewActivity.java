/*
 * Opens the preview of one cached support ticket. The ticket ID comes in as an intent extra and is
 * looked up in the TicketManager cache. The screen closes if the extra or the ticket is missing.
 * Otherwise it puts a TicketPreviewFragment in the ticket container and binds a new
 * TicketPreviewPresenterImpl to that fragment and the ticket. The toolbar's up arrow closes the
 * activity.
 */
package com.cylevel.youchat.support.view.TicketPreview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.support.model.Ticket;
import com.cylevel.youchat.support.model.TicketManager;

public class SupportTicketPreviewActivity extends BaseActivity {
	
	/**
	 * The "TICKET_ID" key must match the key onCreate reads back. Callers pass only the ID, and
	 * the ticket itself must already be in the TicketManager cache.
	 */
	public static void start(Context context, String ticketID){
		Intent startFlow = new Intent(context, SupportTicketPreviewActivity.class);
		startFlow.putExtra("TICKET_ID", ticketID);
		context.startActivity(startFlow);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ticket_create);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        String ticketID = getIntent().getStringExtra("TICKET_ID");

        // A missing extra closes the screen without a message. The return is needed because
        // finish() does not stop the rest of onCreate from running.
        if(ticketID == null){
        	finish();
			return;
		}

		Ticket ticket = TicketManager.getCache().getTicket(ticketID);

		// A valid ID whose ticket is no longer cached shows a short toast before closing.
		if(ticket == null){
        	Toast.makeText(this, R.string.error_member_or_ticket_not_found, Toast.LENGTH_SHORT).show();
        	finish();
			return;
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment, so
        // looking it up first keeps a second copy from being added to the container.
        TicketPreviewFragment ticketPreviewFragment =
                (TicketPreviewFragment) fragmentManager.findFragmentById(R.id.ticket_container);
        if (ticketPreviewFragment == null) {
            // Create the fragment
            ticketPreviewFragment = TicketPreviewFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.ticket_container, ticketPreviewFragment);
            transaction.commit();
        }
        
        // Create the presenter; it registers itself with the fragment
        new TicketPreviewPresenterImpl(ticketPreviewFragment, ticket);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up arrow simply finishes, returning to whatever activity launched this one.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
