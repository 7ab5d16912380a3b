/*
 * Builds the "me" settings page. Each row either asks the activity-scoped MainMenuViewModel to
 * open a SettingsPages value or toggles a preference directly. Notification and sound switches
 * write AppPreferences straight away. The share-data switch is written on the chat Realm thread by
 * updateShareData and re-read by refreshShareDataSwitch, which Realm change listeners, a local
 * "preferences.changed" broadcast and onActivityResult all trigger. Realm work is posted to
 * RealmThreads.getChatThread() and view updates are posted back for the UI. Receivers are paired
 * by lifecycle: "medias.deleted" from onAttach to onDetach, and "preferences.changed" from
 * onViewCreated to onDestroyView.
 */
package com.cylevel.youchat.chat.fragment;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.callback.SessionReset;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.chat.service.MediaDownloadService;
import com.cylevel.youchat.chat.stickers.StickersUpdater;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.support.model.TicketManager;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.ThreadUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmModel;

import java.lang.ref.WeakReference;
import java.util.Date;

public class MeSettingsFragment extends Fragment {

    /**
     * Filled by refreshStickersCount with the number of pending sticker updates, or hidden when
     * there are none.
     */
    private TextView stickersCountText;
    private View rootView;
    /**
     * Kept as a field so setTicketsVisible can change the row later; it stays null until
     * onViewCreated has run.
     */
    private View ticketsView;

    // =============================================================================================
    // All settings pages
    // =============================================================================================
    public enum SettingsPages {
        /**
         * Row listeners pass these values to MainMenuViewModel.setSettingsPage, and each click
         * selects exactly one page.
         */
        ACCESE,
        STICKERS,
        TICKETS,
        FILES,
        FAVORITES,
        KEEP_ALIVE,
        BLOCKED_LIST,
        SHOP_PRO,
        STEP_CLUB
    }

    // =============================================================================================
    // Friend confirmation
    // =============================================================================================
    private boolean revertingFriendConfirmation = false;

    /**
     * Links the switch to the privacy component in both directions. User changes call
     * setGroupEnabled, and the result goes to friendConfirmationObserver. The waiting-for-network
     * LiveData sets the checked state. revertingFriendConfirmation is raised only around
     * programmatic setChecked calls, and the listener checks it only in its offline branch.
     */
    private void setupFriendConfirmation(View view) {
        final Switch friendConfirmationSwitch = (Switch) view.findViewById(R.id.friend_confirmation_switch);

        // Disabled until the stored value has been observed
        friendConfirmationSwitch.setEnabled(false);

        // Checked state changed, call API
        friendConfirmationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Offline example: the user turns the switch on, so isChecked is true. A toast shows,
            // the flag is raised and setChecked(false) re-enters this listener with isChecked
            // false. That nested call sees the flag and returns, so one toast shows and the switch
            // ends unchecked.
            if (!NetworkUtil.isNetworkConnected()) {
                // Reached by the nested callback from the revert below, or from the LiveData
                // observer's own setChecked while offline.
                if (revertingFriendConfirmation) {
                    return;
                }

                if (view.getContext() != null) {
                    Toast.makeText(view.getContext(), R.string.message_internet_connection_offline, Toast.LENGTH_SHORT).show();
                }

                revertingFriendConfirmation = true;
                buttonView.setChecked(!isChecked);
                revertingFriendConfirmation = false;
                return;
            }

            // Every toggle starts a new request with its own LiveData, observed with the fragment
            // itself as owner. Its observer therefore outlives the view and is dropped only when
            // the fragment is destroyed.
            PrivacyProvider.provideComponent().setGroupEnabled(isChecked)
                    .observe(this, friendConfirmationObserver(friendConfirmationSwitch));
        });

        // Observe ItemStore for changes
        PrivacyProvider.provideComponent().getState().getWaitingForNetwork().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(final Boolean value) {
                // Null values are ignored, so the switch stays disabled until the first real value
                // arrives.
                if (value == null) {
                    return;
                }

                // The first non-null value enables the switch; later values only sync its checked
                // state.
                if (!friendConfirmationSwitch.isEnabled())
                    friendConfirmationSwitch.setEnabled(true);

                // The switch is set only when it differs from the observed value, and the flag is
                // raised so the offline branch of the listener stays quiet.
                if (friendConfirmationSwitch.isChecked() != value) {
                    revertingFriendConfirmation = true;
                    friendConfirmationSwitch.setChecked(value);
                    revertingFriendConfirmation = false;
                }
            }
        });
    }

    /**
     * Observer of one friend-confirmation request. The phone page (MeFragment) also unchecks the
     * toggle when it has no view to show the error on.
     */
    protected Observer<ApiResult<Boolean>> friendConfirmationObserver(Switch toggle) {
        // Protected so a subclass can supply different failure handling. A new observer is built
        // for each request.
        return new FriendConfirmationObserver(this, toggle);
    }

    /**
     * Taken from the activity, so the page choice is shared with the activity's other users of
     * MainMenuViewModel. It is assigned only in onViewCreated, and only when getActivity() is not
     * null.
     */
    private MainMenuViewModel mainMenuViewModel;

    // ====================================
    // selection of menu options
    // ===================================

    private View clearMediasButton;

    private Switch notificationSwitch;

    private Switch soundSwitch;

    private Switch shareDataSwitch;

    private ProgressBar clearMediasProgressBar;

    /**
     * Ends the clearing state that showClearMediasDialog started. It posts to the main looper so
     * setClearingMedia touches views on the UI thread, whichever thread delivers the broadcast.
     */
    private BroadcastReceiver mediasDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setClearingMedia(false);
                }
            });

        }
    };

    /**
     * The Realm object found by observeUserProfile. It is read, set and cleared only inside tasks
     * posted to the chat thread.
     */
    private Attachment userProfile;

    /**
     * Registered on the whole Realm. Each change repeats the profile lookup and re-reads the
     * share-data preference.
     */
    private RealmChangeListener<Realm> realmChangeListener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm realm) {
            observeUserProfile();
            refreshShareDataSwitch();
        }
    };

    /**
     * Registered on the profile object itself after observeUserProfile swaps away from the
     * Realm-wide listener.
     */
    private RealmChangeListener<RealmModel> profileChangeListener = new RealmChangeListener<RealmModel>() {
        @Override
        public void onChange(RealmModel realmModel) {
            refreshShareDataSwitch();
        }
    };

    private BroadcastReceiver preferencesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshShareDataSwitch();
        }
    };

    /**
     * Set on the chat thread and cleared on the UI-side runnable. It merges share-data refresh
     * requests that arrive while one is pending.
     */
    private boolean refreshing = false;

    /**
     * True exactly while realmChangeListener is registered on the Realm. Both observeUserProfile
     * and onDestroyView use it to decide whether to remove that listener.
     */
    private boolean profileListening = false;

    private TextView appVersionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as a field because onViewCreated and the setup helpers look views up through
        // rootView rather than the view parameter.
        rootView = inflater.inflate(R.layout.fragment_settings_me, container, false);
        setupStepCounter(rootView);
        return rootView;
    }

    /**
     * The row shows only when the step service reports it is available. Its click uses
     * mainMenuViewModel, which onViewCreated assigns later.
     */
    private void setupStepCounter(View rootView) {
        View container = rootView.findViewById(R.id.step_counter_container);
        boolean stepCounterEnabled = StepClubDependencies.getStepService(getContext()).isAvailable(rootView.getContext());
        container.setVisibility(stepCounterEnabled ? View.VISIBLE : View.GONE);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainMenuViewModel.setSettingsPage(SettingsPages.STEP_CLUB);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 0 makes the fragment re-read the share-data preference into
        // the switch.
        if (requestCode == 0) {
            refreshShareDataSwitch();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager broadcastManager = null;
        // The receiver is registered only when a context is present; onDetach makes the same check
        // before unregistering it.
        if (getContext() != null) {
            broadcastManager = LocalBroadcastManager.getInstance(getContext());
            // The same receiver is unregistered in onDetach.
            broadcastManager.registerReceiver(mediasDeletedReceiver, new IntentFilter("medias.deleted"));
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without getActivity() no view model can be obtained. Every row listener below would then
        // dereference a null mainMenuViewModel, so the whole setup is skipped.
        if (getActivity() == null) {
            return;
        }

        // Every row listener below uses this instance, so it must be assigned before any click can
        // arrive.
        mainMenuViewModel = ViewModelProviders.of(getActivity()).get(MainMenuViewModel.class);

        rootView.findViewById(R.id.acesse_services).setOnClickListener(v -> {
            mainMenuViewModel.setSettingsPage(SettingsPages.ACCESE);
        });

        rootView.findViewById(R.id.my_stickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeSettingsFragment.this.mainMenuViewModel.setSettingsPage(SettingsPages.STICKERS);
            }
        });
        stickersCountText = (TextView) rootView.findViewById(R.id.stickers_update_count);
        ticketsView = rootView.findViewById(R.id.my_tickets);
        ticketsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeSettingsFragment.this.mainMenuViewModel.setSettingsPage(SettingsPages.TICKETS);
            }
        });

        // Sets the initial visibility from the ticket cache; setTicketsVisible can change it
        // afterwards.
        if (TicketManager.getCache().isEnabled()) {
            ticketsView.setVisibility(View.VISIBLE);
        } else {
            ticketsView.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeSettingsFragment.this.mainMenuViewModel.setSettingsPage(SettingsPages.FAVORITES);
            }
        });

        rootView.findViewById(R.id.keep_alive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeSettingsFragment.this.mainMenuViewModel.setSettingsPage(SettingsPages.KEEP_ALIVE);
            }
        });

        rootView.findViewById(R.id.blocked_list_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeSettingsFragment.this.mainMenuViewModel.setSettingsPage(SettingsPages.BLOCKED_LIST);
            }
        });

        setupFriendConfirmation(rootView);

        rootView.findViewById(R.id.shoppro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeSettingsFragment.this.mainMenuViewModel.setSettingsPage(SettingsPages.SHOP_PRO);
            }
        });


        notificationSwitch = (Switch) rootView.findViewById(R.id.notificationSwitch);

        soundSwitch = (Switch) rootView.findViewById(R.id.soundSwitch);

        shareDataSwitch = (Switch) rootView.findViewById(R.id.shareDataSwitch);

        final AppPreferences prefs = AppPreferences.getInstance();

        // Initial states are set before the listeners are attached, so these setChecked calls do
        // not write the preferences back.
        notificationSwitch.setChecked(prefs.isNotificationsEnabled());

        soundSwitch.setChecked(prefs.isSoundsEnabled());

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each change is stored and then saveAll persists it immediately.
                prefs.setNotificationsEnabled(isChecked);
                prefs.saveAll();
            }
        });

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setSoundsEnabled(isChecked);
                prefs.saveAll();
            }
        });


        // Starts the profile listening that later drives share-data refreshes.
        observeUserProfile();

        clearMediasProgressBar = (ProgressBar) rootView.findViewById(R.id.clearMediasProgressBar);

        clearMediasButton = rootView.findViewById(R.id.clear_medias_button);

        clearMediasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearMediasDialog();
            }
        });

        rootView.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        // This refresh is asynchronous. Its setChecked on the UI runs after the listener below is
        // attached, and the equality guard there makes it a no-op.
        refreshShareDataSwitch();

        shareDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                final AppPreferences prefs = AppPreferences.getInstance();

                // The switch already matches the stored preference whenever applyShareData sets
                // it. Programmatic updates stop here, so only a real user change reaches
                // updateShareData.
                if (prefs.isProfileShareMyData() == isChecked)
                    return;

                updateShareData(isChecked);

            }
        });

        if (getActivity() != null) {
            // The same receiver is unregistered in onDestroyView.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(preferencesReceiver, new IntentFilter("preferences.changed"));
        }

        appVersionText = (TextView) rootView.findViewById(R.id.app_version);

        // For example, a current version of 40 and a new version of 41 select the new-version text
        // and make the row open the app store.
        boolean hasNewVersion = AppPreferences.getInstance().getVersionCurrent() < AppPreferences.getInstance().getNewVersion();

        updateAppVersion(hasNewVersion);

    }

    @Override
    public void onDestroyView() {

        // Realm listeners are removed on the chat thread, where observeUserProfile added them.
        // userProfile is cleared so a later lookup starts fresh.
        super.onDestroyView();

        if (getActivity() != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            broadcastManager.unregisterReceiver(preferencesReceiver);
        }

        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                if (userProfile != null) {
                    userProfile.removeChangeListener(profileChangeListener);
                    userProfile = null;
                }
                // The Realm-wide listener is removed only if it is still registered; after a swap,
                // profileListening is false and only the object listener is removed.
                if (profileListening) {
                    realm.removeChangeListener(realmChangeListener);
                    profileListening = false;
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager broadcastManager = null;
        // Mirrors onAttach: the receiver is unregistered only when a context is available.
        if (getContext() != null) {
            broadcastManager = LocalBroadcastManager.getInstance(getContext());
            broadcastManager.unregisterReceiver(mediasDeletedReceiver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sticker badge is refreshed on every resume, so updates that arrive while the page is
        // away show when it returns.
        refreshStickersCount();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The version row is recomputed when the page is shown again, because the stored versions
        // may have changed while it was hidden.
        if (!hidden) {
            boolean isNewVersionAvailable = AppPreferences.getInstance().getVersionCurrent() < AppPreferences.getInstance().getNewVersion();
            updateAppVersion(isNewVersionAvailable);
        }
    }

    /**
     * Does nothing before onViewCreated has set appVersionText. The string resource is formatted
     * with versionName as its one argument and parsed as HTML. The click listener is set to open
     * the store when an update exists and cleared to null otherwise.
     */
    public void updateAppVersion(boolean isNewVersionAvailable) {
        if (appVersionText != null) {

            int stringId = isNewVersionAvailable ? R.string.me_fragment_new_app_version : R.string.me_fragment_app_version;


            String message = String.format(getResources().getString(stringId),
                    getString(R.string.versionName));

            appVersionText.setText(Html.fromHtml(message));

            appVersionText.setOnClickListener(isNewVersionAvailable ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getActivity() != null)
                        ServiceLocator.getSettingsStore().openAppStore(getActivity());

                }
            } : null);
        }
    }

    /**
     * A value of true disables the button and shows progress straight away. A value of false waits
     * 1000 ms, then re-enables the button, hides the progress bar and shows a toast if an activity
     * is still present.
     */
    private void setClearingMedia(boolean clearing) {

        if (clearing) {
            clearMediasButton.setEnabled(false);
            clearMediasProgressBar.setVisibility(View.VISIBLE);
        } else {
            // re-enable the button and show the result after a short delay
            android.os.Handler handler = new android.os.Handler();
            // This Handler uses the calling thread's looper. It is called from the main-looper
            // runnable in mediasDeletedReceiver, so the delayed run happens on the UI thread.
            handler.postDelayed(new Runnable() {
                public void run() {
                    clearMediasButton.setEnabled(true);
                    clearMediasProgressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.me_fragment_media_cleared_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Runs on the chat thread and first updates the preferences: it stamps the server preference
     * version with the current time, stores the flag and saves. It then updates the self
     * attachment so its email and phone match the choice.
     */
    private void updateShareData(boolean isChecked) {

        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override

            public void accept(Realm realm) {

                AppPreferences prefs = AppPreferences.getInstance();

                prefs.setServerPrefVersion(new Date().getTime());

                prefs.setProfileShareMyData(isChecked);

                prefs.saveAll();

                Attachment profile = RealmUtil.getOrCreateSelfAttachment();

                // user set that he wants to share his data or not
                if (isChecked) {
                    // When sharing is on, email and phone are copied from the registration data in
                    // preferences. When sharing is off, both are cleared to null.
                    profile.setEmail(prefs.getRegisterEmail());
                    profile.setPhone(prefs.getPhoneNumber());
                } else {
                    profile.setEmail(null);
                    profile.setPhone(null);
                }

                // Both version stamps are renewed whether the values were set or cleared.
                profile.setEmailVersion(System.currentTimeMillis());
                profile.setPhoneVersion(System.currentTimeMillis());

                RealmUtil.saveAttachment(profile);
            }
        });

    }

    /**
     * Looks the profile up by user key first, then by user name. Example: on the first run
     * profileListening is false, so the else branch listens on the whole Realm. The next Realm
     * change repeats this lookup, and once a profile is found while profileListening is true, it
     * swaps to the object listener.
     */
    private void observeUserProfile() {
        // The user name is read before the task is posted and captured, while the user key is read
        // inside the task on the chat thread.
        String userName = AppPreferences.getInstance().getUserName();
        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                RealmQuery<Attachment> query = realm.where(Attachment.class);
                query.equalTo("username", AppPreferences.getInstance().getUserKey());
                userProfile = query.findFirst();

                if (userProfile == null) {
                    query = realm.where(Attachment.class);
                    query.equalTo("username", userName);
                    userProfile = query.findFirst();
                }

                // Alternates between listening on the realm and listening on the profile object
                if (userProfile != null && profileListening) {
                    if (realm != null) {
                        realm.removeChangeListener(realmChangeListener);
                    }
                    userProfile.addChangeListener(profileChangeListener);
                    profileListening = false;
                } else {
                    realm.addChangeListener(realmChangeListener);
                    profileListening = true;
                }
            }
        });
    }

    /**
     * Pending notifications are cancelled before the session is reset.
     */
    private void logout() {
        NotificationHelper.cancelAll(App.getAppContext());
        SessionReset.logout();
    }

    /**
     * A positive answer disables the button and requests cleanup. The button stays disabled until
     * a "medias.deleted" broadcast reaches mediasDeletedReceiver. Any other answer dismisses the
     * dialog.
     */
    private void showClearMediasDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        setClearingMedia(true);
                        MediaDownloadService.requestMediaCleanup(getContext());
                        break;

                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };

        // Without getActivity() there is no context to build the dialog.
        if (getActivity() == null) {
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.me_fragment_clear_medias_message)).setNegativeButton(R.string.action_cancel, dialogClickListener)
                .setPositiveButton(R.string.action_clear, dialogClickListener).create().show();
    }

    private void showLogoutDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logout starts at once. The progress dialog is queued 200 ms later on the view's
                // handler, and only when getView() is not null.
                if (which == DialogInterface.BUTTON_POSITIVE && MeSettingsFragment.this.getView() != null) {
                    MeSettingsFragment.this.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog prsDialog = new ProgressDialog(getActivity());
                            prsDialog.setMessage(MeSettingsFragment.this.getString(R.string.me_fragment_logging_out_message));
                            prsDialog.show();
                        }
                    }, 200);

                    // Logout runs right away, without waiting for the delayed progress dialog.
                    MeSettingsFragment.this.logout();
                } else {
                    // This branch also runs for a positive answer when getView() is null, so in
                    // that case the dialog is only dismissed and no logout happens.
                    dialog.dismiss();
                }
            }
        };

        if (getActivity() == null) {
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.me_fragment_logout_message)).setNegativeButton(R.string.action_no, dialogClickListener)
                .setPositiveButton(R.string.action_yes, dialogClickListener).create().show();
    }

    /**
     * Moves to the chat thread, then posts the switch update with ThreadUtils.post. The update
     * applies only while weakThis still returns the fragment and isAdded() holds.
     */
    private void refreshShareDataSwitch() {

        final WeakReference weakThis = new WeakReference(this);

        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {

                // While a refresh is pending, further requests return here. For example, three
                // triggers in quick succession before the posted runnable runs produce one
                // applyShareData.
                if (refreshing) {
                    return;
                }

                refreshing = true;

                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {

                        Fragment activity = (Fragment) weakThis.get();

                        // Cleared before the isAdded check, so a refresh that finds the fragment
                        // detached does not block later refreshes.
                        refreshing = false;

                        // The switch is touched only while the fragment is still reachable and isAdded()
                        // holds.
                        if (activity != null && activity.isAdded()) {
                            applyShareData();
                            refreshing = false;
                        }
                    }
                });

            }

            // Reads the stored flag at the moment it runs. Because of this, merged requests still
            // show the latest value.
            private void applyShareData() {
                AppPreferences prefs = AppPreferences.getInstance();
                shareDataSwitch.setChecked(prefs.isProfileShareMyData());
            }
        });
    }
    
    private void refreshStickersCount() {
        StickersUpdater.checkForUpdates(new StickersUpdater.UpdateCallback() {
            @Override
            public void onUpdateChecked() {
                // The count is read in the callback, then posted to the main looper because the
                // stickers text view is touched there.
                final int count = StickersUpdater.getPendingCount();
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A count above zero shows the badge with the number; zero or less hides
                        // it.
                        if (count > 0){
                            MeSettingsFragment.this.stickersCountText.setVisibility(View.VISIBLE);
                            MeSettingsFragment.this.stickersCountText.setText(String.valueOf(count));
                        }
                        else {
                            MeSettingsFragment.this.stickersCountText.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing before onViewCreated has set ticketsView.
     */
    public void setTicketsVisible(boolean visible) {
        if (this.ticketsView == null) return;

        this.ticketsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
