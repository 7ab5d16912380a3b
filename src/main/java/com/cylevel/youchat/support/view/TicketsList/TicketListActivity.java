/*
 * Shows support tickets in two swipeable tabs, updated and all, plus a button that opens ticket
 * creation. Each tab is a TicketsFragment paired with its own presenter over the shared
 * TicketManager cache. The pager adapter builds these pairs for new fragments. It also re-pairs
 * fragments the fragment manager already holds, because a fragment restored by the framework comes
 * back without a presenter.
 */
package com.cylevel.youchat.support.view.TicketsList;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.support.model.TicketManager;
import com.cylevel.youchat.support.view.TicketCreateView.SupportTicketCreateActivity;

import java.util.List;

public class TicketListActivity extends BaseActivity {

    private void startTicketCreate() {
        startActivity(new Intent(this, SupportTicketCreateActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TicketPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // setupWithViewPager creates one tab per adapter page, so the two tabs used next exist
        // only because getCount returns 2.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(R.string.tickets_updated);
        tabLayout.getTabAt(1).setText(R.string.tickets_all);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTicketCreate();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this screen and returns to the previous one on the back stack.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    static class TicketPagerAdapter extends FragmentPagerAdapter {
        public TicketPagerAdapter(FragmentManager fm) {
            super(fm);

            // FragmentPagerAdapter finds fragments that are already in the manager, such as after
            // a configuration change, without calling getItem. Each one therefore gets a new
            // presenter here. The list may be null or may contain null slots.
            List<Fragment> fragments = fm.getFragments();

            if (fragments == null) return;

            for (int i = 0 ; i < fragments.size(); i++) {
                // A fragment's position in the manager's list is taken as its tab index: index 0
                // gets the unread presenter and index 1 the all-tickets one. The cast requires
                // every fragment held here to be a TicketsFragment.
                TicketsFragment fragment = (TicketsFragment) fragments.get(i);

                if(fragment != null && i == 0) {
                    new UnreadTicketsPresenter(fragment,TicketManager.getCache());
                }   else
                if(fragment != null && i == 1) {
                    new AllTicketsPresenter(fragment,TicketManager.getCache());
                }

            }
        }

        @Override
        public int getCount() {
            // Must match the two tab titles set in onCreate.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Each presenter attaches itself to its fragment in its constructor, so the returned
            // fragment already holds its presenter.
            switch (position) {
                case 0:
                    TicketsFragment unreadFragment = TicketsFragment.newInstance();
                    new UnreadTicketsPresenter(unreadFragment,TicketManager.getCache());
                    return unreadFragment;
                case 1:
                    TicketsFragment allFragment = TicketsFragment.newInstance();
                    new AllTicketsPresenter(allFragment,TicketManager.getCache());
                    return allFragment;
                default:
            }
            return null;
        }
    }

}
