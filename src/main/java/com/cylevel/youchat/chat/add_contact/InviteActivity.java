/*
 * Invite screen with SMS and email buttons that share the user's referral link. Each click first
 * resolves the link through fetchContactAddress. A link already stored in AppPreferences is
 * returned at once; otherwise a referral use case runs, and an InviteLookupObserver later delivers
 * the stored link, or an empty string on failure. A non-empty link goes to a method that builds an
 * intent through InviteIntents. If no intent can be built, that channel's button is hidden and the
 * title names the other channel.
 */
package com.cylevel.youchat.chat.add_contact;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.InviteIntents;
import com.cylevel.youchat.util.StringUtils;

import java.lang.ref.WeakReference;

public class InviteActivity extends BaseActivity {

    private TextView orLabel;
    private TextView inviteTitle;
    private LinearLayout smsButton;
    private LinearLayout emailButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.invite_activity_title);

        smsButton = (LinearLayout) findViewById(R.id.sms_button);
        emailButton = (LinearLayout) findViewById(R.id.email_button);
        orLabel = (TextView) findViewById(R.id.or_label);
        inviteTitle = (TextView) findViewById(R.id.invite_title);

        // The weak reference lets the asynchronous callbacks notice that the activity has been
        // garbage-collected, in which case get() returns null and they return.
        final WeakReference<InviteActivity> activityRef = new WeakReference<>(this);

        // Invite (SMS) Button
        findViewById(R.id.sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchContactAddress(new ResultCallback<String>() {
                    @Override
                    public void onResult(String address) {
                        // An empty address comes from a failed lookup (CallbackFailure passes "")
                        // or from an empty stored link, and nothing is launched.
                        if (StringUtils.isEmpty(address)) {
                            return;
                        }
                        // make sure the activity is still alive
                        final InviteActivity activity = activityRef.get();
                        if (activity == null) {
                            return;
                        }
                        // startEmailInvite builds the SMS intent through
                        // InviteIntents.createInviteSms, which matches this SMS button.
                        startEmailInvite(address);
                    }
                });
            }
        });

        // Invite (Email) Button
        findViewById(R.id.email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchContactAddress(new ResultCallback<String>() {
                    @Override
                    public void onResult(String address) {
                        if (StringUtils.isEmpty(address)) {
                            return;
                        }
                        // make sure the activity is still alive
                        final InviteActivity activity = activityRef.get();
                        if (activity == null) {
                            return;
                        }
                        // startSmsInvite builds the email intent through
                        // InviteIntents.createInviteEmail, which matches this email button.
                        startSmsInvite(activity, address);
                    }
                });
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow finishes the activity and runs any shared-element exit transition.
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls the callback synchronously when a link is already stored. Otherwise it calls it
     * asynchronously after the referral use case completes; on success the link is read back from
     * AppPreferences.
     */
    private void fetchContactAddress(ResultCallback<String> callback) {
        String storedAddress = AppPreferences.getInstance().getReferrerLink();
        if (StringUtils.isEmpty(storedAddress)) {
            LiveData<Result<Boolean>> observable = new ChatUseCaseFactory().createReferralUseCase()
                    .executeLiveData(null);
            // Observing with this activity as the lifecycle owner stops updates once the activity
            // is destroyed. The observer also removes itself after the first non-null result.
            observable.observe(this, new InviteLookupObserver(this, observable, callback));
        } else {
            callback.onResult(storedAddress);
        }
    }

    private void startEmailInvite(String address) {
        final Intent intent = InviteIntents.createInviteSms(this, address);
        // A null intent means no SMS invite can be sent, so the SMS option and the "or" label are
        // hidden and only the email path is left.
        if (intent == null) {
            smsButton.setVisibility(View.GONE);
            orLabel.setVisibility(View.GONE);
            inviteTitle.setText(R.string.invite_activity_through_email);
            return;
        }
        App.getCacheManager().trackSendEmailInvite();
        // Request code 2 marks the SMS launch, and the email path uses 3.
        startActivityForResult(intent, 2);
    }

    private void startSmsInvite(Context context, String address) {
        final Intent intent = InviteIntents.createInviteEmail(context, address);
        // A null intent hides the email option and the "or" label, and the title switches to the
        // SMS wording.
        if (intent == null) {
            emailButton.setVisibility(View.GONE);
            orLabel.setVisibility(View.GONE);
            inviteTitle.setText(R.string.invite_activity_through_sms);
            return;
        }
        App.getCacheManager().trackSendSmsInvite();
        startActivityForResult(intent, 3);
    }
}
