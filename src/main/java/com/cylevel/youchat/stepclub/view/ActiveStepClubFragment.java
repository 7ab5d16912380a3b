/*
 * Shows a running step challenge: a countdown with a progress bar, a coin figure, a participant
 * list ranked by steps, and a pager whose second page appears only when the current user has more
 * than one step source. All of it is driven by LiveData on a StepsClubViewModel. The view model is
 * either handed in through newInstance or rebuilt from the repository's active game when the
 * fragment is recreated. Each participant update queues vCard requests on a single background
 * thread, and the loader's results come back on the main thread to fill in names and avatars on
 * visible rows. The contacts subscription and the participants observer are attached on resume and
 * released on pause.
 */
package com.cylevel.youchat.stepclub.view;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.StepSource;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.StepClubGameState;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/*
* Fragment that shows an active step club challenge
* */
public class ActiveStepClubFragment extends Fragment {

  private static final String TAG = ActiveStepClubFragment.class.getSimpleName();

  /**
   * Set by newInstance or by restoreViewModel; it stays null when no active game exists, in which
   * case the view is left unbound, onResume returns early and onPause has no observer to remove.
   */
  private StepsClubViewModel viewModel;
  private ParticipantAdapter participantsAdapter;
  private RecyclerView participantsRecyclerView;
  private TextView challengeTimeTextView;
  /**
   * Replaced with a new loader on every subscribeContacts call; the background requests in
   * observeParticipants go to whichever loader is current, and its results reach the current
   * subscription.
   */
  private VCardLoader messageService;
  /**
   * Disposed in onPause; a null or disposed value tells onResume to subscribe again.
   */
  private Disposable contactsSubscription;
  /**
   * A single worker thread, so vCard requests run one at a time in the order they were queued; it
   * is shut down in onDestroy.
   */
  private Executor executor = Executors.newSingleThreadExecutor();
  /**
   * Only one countdown runs at a time: each new game value cancels the previous timer, and
   * onDestroyView cancels and clears it so ticks stop writing to a destroyed view.
   */
  private CountDownTimer countDownTimer;
  /**
   * Kept so onPause can remove it; observeParticipants registers a fresh observer against the
   * fragment lifecycle on every resume, so without the removal the observers would pile up across
   * pause and resume cycles.
   */
  private Observer<List<StepClubPlayer>> participantsObserver;

  /**
   * The view model is set directly on the instance rather than passed as an argument, so after the
   * system recreates the fragment the field is null and onCreateView falls back to
   * restoreViewModel.
   */
  public static ActiveStepClubFragment newInstance(StepsClubViewModel viewModel) {

    ActiveStepClubFragment activeStepClubFragment = new ActiveStepClubFragment();
    activeStepClubFragment.viewModel = viewModel;

    return activeStepClubFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_step_club_active, container, false);

    setHasOptionsMenu(true);

    // Checked twice because restoreViewModel leaves the field null when no active game exists; in
    // that case the bare layout is returned and no binding takes place.
    if (viewModel == null) {
      restoreViewModel();
      if (viewModel == null) {
        return root;
      }
    }

    // bindChallengeTime must run before initProgress because countdown ticks write to
    // challengeTimeTextView; contact emissions are delivered through the main-thread scheduler, so
    // they arrive only after this call returns and initParticipants has created the adapter.
    subscribeContacts();
    initPager(root);
    bindChallengeTime(root);
    bindCoins(root);
    initProgress(root);
    initParticipants(root);
    setupActionBar();
    setupInfoClick(root);

    return root;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_step_club, menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case R.id.action_history:
        viewModel.getHistoryEvent().clearValue();
        return true;
      case R.id.action_refresh:
        Context context = getContext();

        // Refresh rejoins the game, identifying the device by manufacturer plus model and by the
        // Secure ANDROID_ID string.
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        String macAddress =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        viewModel.joinGame(context, macAddress, device);

        // The icon is dimmed to alpha 100 of 255 and restored after 60000 ms, one minute; only the
        // icon changes, and the item stays clickable during that time.
        item.getIcon().setAlpha(100);
        ThreadUtils.runDelayed(new Runnable() {
          @Override
          public void run() {
            item.getIcon().setAlpha(255);
          }
        }, 60000);
        return true;
    }

    // Unhandled ids return false so that other menu handlers can act on them.
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (viewModel == null) {
      return;
    }
    // onCreateView already subscribes on first creation, so this resubscribes only after onPause
    // has disposed the subscription.
    if (contactsSubscription == null || contactsSubscription.isDisposed()) {
      subscribeContacts();
    }
    // A new observer is registered on every resume; onPause removes it again.
    observeParticipants(viewModel);
  }

  @Override
  public void onPause() {
    if (contactsSubscription != null && (!contactsSubscription.isDisposed())) {
      contactsSubscription.dispose();
    }
    // The removal is explicit because this observer is tied to the fragment lifecycle, not the
    // view lifecycle, and onResume adds a new one each time.
    if (participantsObserver != null) {
      viewModel.getParticipants().removeObserver(participantsObserver);
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    ((ExecutorService) executor).shutdown();
    super.onDestroy();
  }

  /**
   * setupWithViewPager fills the tabs from the adapter. The posted runnable runs later on the UI
   * message queue and replaces them with exactly two icon-only tabs, whatever page count the
   * adapter reports.
   */
  private void setupTabs(final TabLayout tabLayout, final ViewPager stepActionPager) {
    tabLayout.setupWithViewPager(stepActionPager);

    tabLayout.post(new Runnable() {
      @Override
      public void run() {
        tabLayout.removeAllTabs();
        TabLayout.Tab first = tabLayout.newTab();
        first.setIcon(R.drawable.tab_selector);
        tabLayout.addTab(first);

        TabLayout.Tab second = tabLayout.newTab();
        second.setIcon(R.drawable.tab_selector);
        tabLayout.addTab(second);
      }
    });
  }

  // Refresh avatars and names from vcard
  private void observeParticipants(StepsClubViewModel viewModel) {
    // Each update re-sorts the rows and requests a vCard for every participant. The loaded
    // contacts arrive through subscribeContacts, which writes names and avatars into the matching
    // rows.
    viewModel.getParticipants().observe(this, participantsObserver = new Observer<List<StepClubPlayer>>() {
      @Override
      public void onChanged(final List<StepClubPlayer> participants) {
        if (participants == null) {
          return;
        }

        // The sort and the adapter update go through ThreadUtils.runOnUiThread, while the vCard
        // requests below are queued on the worker thread.
        ThreadUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Collections.sort(participants, new Comparator<StepClubPlayer>() {
              @Override
              public int compare(StepClubPlayer o1, StepClubPlayer o2) {
                // Sorts by steps in descending order. For example, players with 500 and 300 steps
                // compare as 300 - 500 = -200, so the 500-step player comes first.
                return o2.getSteps() - o1.getSteps();
              }
            });
            participantsAdapter.setItems(participants);
          }
        });

        for (final StepClubPlayer player : participants) {
          executor.execute(new Runnable() {
            @Override
            public void run() {
              // Member ids that are already bare JIDs are used unchanged; any other id is
              // completed with the domain youchat into localpart@youchat form. This matches the
              // localpart lookup in subscribeContacts.
              String userId =
                  org.jxmpp.util.XmppStringUtils.isBareJid(player.getMemberId()) ? player.getMemberId()
                      : org.jxmpp.util.XmppStringUtils.completeJidFrom(player.getMemberId(), "youchat");
              messageService.request(userId);
            }
          });
        }
      }
    });
  }

  private void bindCoins(View root) {
    final TextView coinsText = root.findViewById(R.id.coins_textView);

    // Shows the view model's timer value as the coin figure, or 0 when the value is null; the
    // observer is bound to the view lifecycle.
    viewModel.getTimer().observe(getViewLifecycleOwner(), new Observer<Long>() {
      @Override
      public void onChanged(Long coins) {
        if (coins == null) {
          coinsText.setText("0");
          return;
        }

        coinsText.setText(String.valueOf(coins));
      }
    });
  }

  private void setupInfoClick(View root) {
    View syncImageInfo = root.findViewById(R.id.challenge_info_imageView);

    syncImageInfo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Toast.makeText(view.getContext(), R.string.step_club_sync_info, Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void initParticipants(View root) {
    participantsRecyclerView = root.findViewById(R.id.participants_recyclerView);
    participantsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(getActivity());
    // Divider rows are 2 px thick, with 8 dp margins on both ends.
    dividerBuilder.setMargins((int) DeviceUtils.dpToPx(8), (int) DeviceUtils.dpToPx(8));
    dividerBuilder.setSize(2);
    DividerDecoration divider = dividerBuilder.build();
    participantsRecyclerView.addItemDecoration(divider);

    participantsAdapter = new ParticipantAdapter();
    participantsAdapter.setShowDiff(true);

    participantsRecyclerView.setAdapter(participantsAdapter);

    // In landscape the list gets a fixed size and stops taking part in nested scrolling with its
    // parent.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      participantsRecyclerView.setHasFixedSize(true);
      participantsRecyclerView.setNestedScrollingEnabled(false);
    }
  }

  private void initProgress(View root) {
    final ProgressBar progressBar = root.findViewById(R.id.progressBar);
    // The bar shows the percentage of the whole challenge that has elapsed.
    progressBar.setMax(100);

    viewModel.getGame().observe(getViewLifecycleOwner(), new Observer<StepClubGame>() {
      @Override
      public void onChanged(StepClubGame game) {
        // A game that lacks either time bound is ignored, so any timer already running keeps
        // going.
        if (game == null || game.getEndsAt() == null || game.getStartsAt() == null) {
          return;
        }

        final long expires = game.getEndsAt().getTime();
        final long startsAt = game.getStartsAt().getTime();
        // total is the challenge length and millisUntilFinished is measured from the current
        // clock.
        final long total = expires - startsAt;
        final long millisUntilFinished = expires - (new Date()).getTime();

        if (countDownTimer != null) {
          countDownTimer.cancel();
        }
        // For a game already over, the remaining time is zero or negative and CountDownTimer goes
        // straight to onFinish, which does nothing here, so the bar and text keep their last
        // values.
        countDownTimer = new CountDownTimer(millisUntilFinished, 1000) {
          @Override
          public void onTick(long millisUntilFinished) {
            // Example: for a one-hour challenge (total 3,600,000 ms) with 900,000 ms left, left is
            // 0.25 and the bar shows 75.
            float left = millisUntilFinished / (float) total;
            progressBar.setProgress(100 - (int) (left * 100));

            long diffSeconds = millisUntilFinished / 1000;

            // Example: 3,725 s splits into 1 h, then (3725 - 3600) / 60 = 2 m, then 5 s, shown as
            // 1h 2m 5s.
            long hours = diffSeconds / 3600;
            long minutes = (diffSeconds - (hours * 3600)) / 60;
            long seconds = diffSeconds - (hours * 3600) - (minutes * 60);

            String text = hours + "h " + minutes + "m " + seconds + "s";

            challengeTimeTextView.setText(text);
          }

          @Override
          public void onFinish() {
          }
        }.start();
      }
    });
  }

  private void bindChallengeTime(View root) {
    challengeTimeTextView = root.findViewById(R.id.challenge_time_textView);
  }

  private void initPager(View root) {
    final StepClubPagerAdapter stepClubPagerAdapter = new StepClubPagerAdapter(getChildFragmentManager(), viewModel);

    ViewPager stepActionPager = root.findViewById(R.id.step_action_viewPager);
    final TabLayout stepResourceTab = root.findViewById(R.id.steps_club_resource_tabLayout);

    stepActionPager.setAdapter(stepClubPagerAdapter);

    // Finds the current user's entry by the member id stored in AppPreferences; if the user is not
    // in the list, the pager and tabs are left as they were.
    viewModel.getParticipants().observe(getViewLifecycleOwner(), new Observer<List<StepClubPlayer>>() {
      @Override
      public void onChanged(final List<StepClubPlayer> participants) {
        if (participants == null) {
          return;
        }

        AppPreferences appPreferences = AppPreferences.getInstance();
        final String userId = appPreferences.getMemberId();

        for (StepClubPlayer player : participants) {
          if (!player.getMemberId().equals(userId)) {
            continue;
          }

          List<StepSource> sources = player.getSources();
          // The multiple-devices page exists only when the user has more than one step source.
          // INVISIBLE rather than GONE keeps the tab strip's space in the layout.
          stepClubPagerAdapter.setShowSecondTab(sources.size() > 1);

          if (sources.size() > 1) {
            stepResourceTab.setVisibility(View.VISIBLE);
          } else {
            stepResourceTab.setVisibility(View.INVISIBLE);
          }

          break;
        }
      }
    });

    setupTabs(stepResourceTab, stepActionPager);
  }

  /**
   * Rebuilds the view model when the fragment was recreated without one, scoping it to this
   * fragment through the factory.
   */
  private void restoreViewModel() {
    Log.d(TAG, "Trying to restore viewModel");
    if (viewModel != null) {
      return;
    }

    GameRepository gameRepository = StepClubDependencies.getRepository();
    StepClubGame game =
        gameRepository.findActiveGame();

    // With no active game the screen closes itself through a back press, and the field stays null
    // for onCreateView to detect.
    if (game == null) {
      FragmentActivity activity = getActivity();

      if (activity != null) {
        activity.onBackPressed();
      }
      return;
    }

    GameListLoader clubRepository = StepClubDependencies.getClubRepository();

    viewModel = ViewModelProviders.of(this, new StepsClubViewModel.ViewModelFactory(gameRepository, clubRepository))
        .get(StepsClubViewModel.class);

    // The game's uuid is what this path passes to setUserId.
    viewModel.setUserId(game.getUuid());

    // Observed against the fragment lifecycle: null is ignored, and any state other than STARTED
    // or LOCALLY_STARTED closes the screen.
    viewModel.getGameState().observe(this, new Observer<StepClubGameState>() {
      @Override
      public void onChanged(StepClubGameState gameState) {
        if (gameState == null) {
          return;
        }

        if (StepClubGameState.STARTED.equals(gameState) ||
            StepClubGameState.LOCALLY_STARTED.equals(gameState)) {
          return;
        }

        FragmentActivity activity = getActivity();

        if (activity != null) {
          activity.onBackPressed();
        }
      }
    });
  }

  private void setupActionBar() {
    // Does nothing when the fragment is detached or the activity has no support action bar.
    AppCompatActivity activity = (AppCompatActivity) getActivity();

    if (activity == null) {
      return;
    }

    ActionBar actionBar = activity.getSupportActionBar();

    if (actionBar == null) {
      return;
    }

    actionBar.setTitle(R.string.step_club_title);
  }

  // Get updates from vcards
  private void subscribeContacts() {
    // Each call creates a new loader and a new subscription; its emissions are moved to the main
    // thread before they touch the views.
    messageService = VCardLoaderFactory.create();

    contactsSubscription = messageService.observe()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Contact>() {
          @Override
          public void accept(Contact contact) {
            if (contact == null) {
              return;
            }

            // Contacts are matched to rows by the JID localpart; a negative index means the
            // contact is not in the list, and it is dropped.
            int indexOf = participantsAdapter.indexOfParticipant(org.jxmpp.util.XmppStringUtils.parseLocalpart(contact.getJid()));

            if (indexOf < 0) {
              return;
            }

            // Only rows currently laid out have a view holder. Other rows return null and are
            // skipped, so they keep their adapter data.
            ParticipantAdapter.ParticipantViewHolder viewHolder =
                (ParticipantAdapter.ParticipantViewHolder) participantsRecyclerView
                    .findViewHolderForAdapterPosition(indexOf);

            if (viewHolder == null) {
              return;
            }

            viewHolder.nameText.setText(contact.getDisplayName());

            // Glide loads the avatar URL as a bitmap, with the local photo file as placeholder.
            // The signature uses the file's last-modified time, so a replaced photo file gives a
            // different cache entry.
            if (new File(contact.getPhotoPath()).exists() || !Strings.isEmptyOrWhitespace(contact.getAvatarUrl())) {
              com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(viewHolder.avatarImage.getContext())
                  .load(contact.getAvatarUrl())
                  .asBitmap();
              request.placeholder(Drawable.createFromPath(contact.getPhotoPath()));
              request.signature(
                  new com.bumptech.glide.signature.MediaStoreSignature("jpg", new File(contact.getPhotoPath()).lastModified(), 1));
              request.into(viewHolder.avatarImage);
            } else {
              // When there is neither a photo file nor a non-blank URL, the built-in placeholder
              // avatar is shown.
              viewHolder.avatarImage.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            }
          }
        });
  }

  /**
   * Starts with one page. setShowSecondTab switches getCount between 1 and 2 and calls
   * notifyDataSetChanged so the pager reads the new count.
   */
  private static class StepClubPagerAdapter extends FragmentPagerAdapter {

    private boolean showSecondTab = false;
    private StepsClubViewModel viewModel;

    StepClubPagerAdapter(FragmentManager fragmentManager, StepsClubViewModel viewModel) {
      super(fragmentManager);
      this.viewModel = viewModel;
    }

    @Override
    public int getCount() {
      if (showSecondTab) {
        return 2;
      }

      return 1;
    }

    void setShowSecondTab(boolean showSecondTab) {
      this.showSecondTab = showSecondTab;
      notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
      // Position 0 is the running circle and any other position is the multiple-devices page; both
      // receive the same view model.
      if (position == 0) {
        return RunningCircleFragment.newInstance(viewModel);
      }

      return MultipleDevicesFragment.newInstance(viewModel);
    }
  }
}
