/*
 * Shows a step club game the user has joined that has not started yet: a circular countdown to the
 * start date, the coin figure, and a participant list whose names and avatars come from vCards.
 * The view model comes from newInstance or is rebuilt from the repository's current game. When it
 * is rebuilt, the screen closes itself once the game state leaves JOINED. Participant updates
 * queue vCard requests on a single worker thread, and the loader's results return on the main
 * thread to update visible rows. The contacts subscription is disposed on pause and rebuilt on
 * resume, while the timer and worker thread are released when the view and the fragment are
 * destroyed.
 */
package com.cylevel.youchat.stepclub.view;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGameState;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PendingStepClubFragment extends Fragment {

  private StepsClubViewModel viewModel;
  private ParticipantAdapter participantsAdapter;
  private VCardLoader messageService;
  private RecyclerView participantsRecyclerView;
  private Disposable contactsSubscription;
  private Executor executor = Executors.newSingleThreadExecutor();
  private CountDownTimer countDownTimer;

  public static PendingStepClubFragment newInstance(StepsClubViewModel viewModel) {
    PendingStepClubFragment pendingStepClubFragment = new PendingStepClubFragment();
    // Set directly on the instance, so a recreated fragment has a null field and restores the view
    // model itself.
    pendingStepClubFragment.viewModel = viewModel;
    return pendingStepClubFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_step_club_pending, container, false);

    if (viewModel == null) {
      restoreViewModel();
    }

    // Without a current game the bare layout is returned with no options menu and no subscription;
    // contactsSubscription then stays null, and onResume does not subscribe either.
    if (viewModel == null) {
      return root;
    }

    setHasOptionsMenu(true);

    subscribeContacts();
    initActionBar(root);
    initParticipants(root);
    bindPendingProgress(root);
    bindCoins(root);
    observeParticipants();

    return root;
  }

  /**
   * Cancels any running countdown before starting a new one, so a changed start date never leaves
   * two timers updating the ring.
   */
  private void startCountdown(long remaining, final CircleProgressView progressBar, final TextView untilStart) {
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    countDownTimer = new CountDownTimer(remaining, 1000) {
      @Override
      public void onTick(long millis) {
        // The ring shows the remaining time as a share of the view model's getRemainingMillis, as
        // a percentage. For example, 30,000 ms left of 60,000 gives 50.
        float percentage = (float) millis / viewModel.getRemainingMillis();
        progressBar.setValue(percentage * 100);

        long seconds = millis / 1000;
        long minutes = seconds / 60;

        // Example: 125,000 ms gives 125 s and 2 m, shown as 2m 5s; hours are folded into minutes,
        // so 90 minutes shows as 90m.
        String timeRemaining = minutes + "m " + (seconds - (minutes * 60)) + "s";
        progressBar.setText(timeRemaining);
      }

      @Override
      public void onFinish() {
        progressBar.spin();
        untilStart.setText(R.string.step_club_game_is_starting);
      }
    }.start();
  }

  private void bindCoins(View root) {
    final TextView coinsText = root.findViewById(R.id.coins_textView);

    // Shows the timer value as the coin figure, or 0 when the value is null.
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


  /**
   * The ring spins indeterminately until a start date arrives. Each new date stops the spinning
   * and restarts the countdown from the current clock.
   */
  private void bindPendingProgress(View root) {
    final CircleProgressView pendingProgress = root.findViewById(R.id.pending_time_progressView);
    final TextView untilStart = root.findViewById(R.id.until_start_textView);

    int primaryBright = ContextCompat.getColor(root.getContext(), R.color.steps_club_primary_bright);
    int primaryDark = ContextCompat.getColor(root.getContext(), R.color.steps_club_primary_dark);

    pendingProgress.setSpinBarColor(primaryDark);
    // The bar is drawn as a gradient from the dark to the bright club colour.
    pendingProgress.setBarColor(primaryDark, primaryBright);

    pendingProgress.setMaxValue(100);
    pendingProgress.spin();

    viewModel.getStartDate().observe(getViewLifecycleOwner(), new Observer<Date>() {
      @Override
      public void onChanged(Date startDate) {
        if (startDate == null) {
          return;
        }

        pendingProgress.stopSpinning();
        long millisUntilGameStarts = startDate.getTime() - (new Date()).getTime();

        startCountdown(millisUntilGameStarts, pendingProgress, untilStart);
      }
    });
  }

  private void initParticipants(View root) {
    participantsRecyclerView = root.findViewById(R.id.participants_recyclerView);
    participantsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    participantsAdapter = new ParticipantAdapter();
    participantsAdapter.setShowDiff(false);
    participantsRecyclerView.setAdapter(participantsAdapter);

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      participantsRecyclerView.setHasFixedSize(true);
      participantsRecyclerView.setNestedScrollingEnabled(false);
    }
  }

  private void initActionBar(View root) {
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    activity.getSupportActionBar().setTitle(R.string.step_club_current_game_title);
  }

  /**
   * Rebuilds a fragment-scoped view model from the current game; when there is none, the screen
   * backs out and the field stays null.
   */
  private void restoreViewModel() {
    if (viewModel != null) {
      return;
    }

    GameRepository gameRepository = StepClubDependencies.getRepository();

    if (gameRepository.findCurrentGame() == null) {
      FragmentActivity activity = getActivity();

      if (activity != null) {
        activity.onBackPressed();
      }

      return;
    }

    GameListLoader clubRepository = StepClubDependencies.getClubRepository();
    viewModel = ViewModelProviders.of(this, new StepsClubViewModel.ViewModelFactory(gameRepository, clubRepository))
        .get(StepsClubViewModel.class);

    // Null is ignored, and any state other than JOINED closes the screen.
    viewModel.getGameState().observe(this, new Observer<StepClubGameState>() {
      @Override
      public void onChanged(StepClubGameState gameState) {
        if (gameState == null) {
          return;
        }

        if (StepClubGameState.JOINED.equals(gameState)) {
          return;
        }

        FragmentActivity activity = getActivity();

        if (activity != null) {
          activity.onBackPressed();
        }
      }
    });
  }

  private void subscribeContacts() {
    // Every call builds a new loader, so the requests queued in observeParticipants reach the
    // loader that this subscription listens to.
    messageService = VCardLoaderFactory.create();

    contactsSubscription =
        messageService.observe()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Contact>() {
              @Override
              public void accept(Contact contact) {
                if (contact == null) {
                  return;
                }

                // Rows are matched by the contact's JID localpart.
                int indexOf = participantsAdapter.indexOfParticipant(org.jxmpp.util.XmppStringUtils.parseLocalpart(contact.getJid()));

                ParticipantAdapter.ParticipantViewHolder viewHolder =
                    (ParticipantAdapter.ParticipantViewHolder)participantsRecyclerView.findViewHolderForAdapterPosition(indexOf);

                // Only rows currently laid out have a holder, so off-screen participants are not
                // updated here.
                if (viewHolder == null) {
                  return;
                }

                viewHolder.nameText.setText(contact.getDisplayName());

                // Loads the avatar URL as a bitmap into the row, with the local photo file as
                // placeholder, when either source is present.
                if (new File(contact.getPhotoPath()).exists() || !Strings.isEmptyOrWhitespace(contact.getAvatarUrl())) {
                  com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(viewHolder.avatarImage.getContext())
                      .load(contact.getAvatarUrl())
                      .asBitmap();
                  request.placeholder(Drawable.createFromPath(contact.getPhotoPath()));
                  request.into(viewHolder.avatarImage);
                } else {
                  viewHolder.avatarImage.setImageResource(R.drawable.ic_contact_placeholder_avatar);
                }
              }
            });
  }

  private void observeParticipants() {
    // Bound to the view lifecycle, so it is registered once per view and needs no removal on
    // pause; the rows keep the order of the incoming list.
    viewModel.getParticipants().observe(getViewLifecycleOwner(), new Observer<List<StepClubPlayer>>() {
      @Override
      public void onChanged(final List<StepClubPlayer> participants) {
        if (participants == null) {
          return;
        }

        participantsAdapter.setItems(participants);

        for (final StepClubPlayer player : participants) {
          executor.execute(new Runnable() {
            @Override
            public void run() {
              // Bare JIDs are used unchanged, and other member ids are completed to
              // localpart@youchat before the request.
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

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Uses the same menu resource as the active screen but hides refresh; if the menu has no
    // refresh item, it is left unchanged.
    inflater.inflate(R.menu.menu_step_club, menu);
    MenuItem item = menu.findItem(R.id.action_refresh);

    if (item == null) {
      return;
    }

    item.setVisible(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case R.id.action_history:
        viewModel.getHistoryEvent().clearValue();
        return true;
      default:
        return false;
    }
  }

  @Override
  public void onPause() {
    // Contact updates stop while paused. The subscription is created again in onResume.
    if (contactsSubscription != null && (!contactsSubscription.isDisposed())) {
      contactsSubscription.dispose();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds only a subscription that exists and was disposed; the first subscription comes from
    // onCreateView.
    if (contactsSubscription != null && contactsSubscription.isDisposed()) {
      subscribeContacts();
    }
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
}
