package com.cylevel.youchat.calls.ui.history.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.cylevel.youchat.R;

/**
 * The call history of one contact on a phone: the details fragment under a toolbar, as the tablet
 * shows it in its detail pane. The contact comes in "extra.username".
 */
public class CallDetailsActivity extends AppCompatActivity {

    public static void start(Activity activity, String username) {
        Intent intent = new Intent(activity, CallDetailsActivity.class);
        intent.putExtra("extra.username", username);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tablet_call_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The fragment's view exists once the layout is set, which accept needs.
        CallDetailsActivityFragment fragment = (CallDetailsActivityFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment);
        fragment.accept(new CallDetailsPresenter(fragment, getIntent().getStringExtra("extra.username")));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
