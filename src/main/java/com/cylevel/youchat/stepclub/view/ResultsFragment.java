/*
 * Shows the end-of-game results: the player list with avatars, the current member's placing or a
 * lose image, a win message and a points counter. onCreateView builds or reuses a
 * StepsClubViewModel, subscribes to contact cards and marks the game seen through refresh. It then
 * binds the list, result and points to the view lifecycle. onStart adds a participants observer
 * that fills the adapter and queues one card request per player on a single background thread.
 * Cards arrive on the main thread and update the matching row's name and avatar. onStop disposes
 * the subscription and removes that observer, and onDestroy shuts the executor down.
 */
package com.cylevel.youchat.stepclub.view;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.StepClubGameState;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResultsFragment extends Fragment {

    private StepsClubViewModel viewModel;

    /**
     * Set in setupParticipants and read by the card subscription to find the row view holder for a
     * contact.
     */
    private RecyclerView participantsRecyclerView;
    /**
     * Filled by the onStart participants observer and searched by subscribeAvatars to map a
     * contact to a row index.
     */
    private ParticipantAdapter participantsAdapter;

    /**
     * Card subscription; disposed in onStop and recreated in onStart only when it has been
     * disposed.
     */
    private io.reactivex.disposables.Disposable subscription;
    /**
     * Replaced by each subscribeAvatars call; the background tasks in observeParticipants send
     * their requests to whichever instance is current when they run.
     */
    private VCardLoader messageRepository;
    /**
     * A single thread, so card requests run one at a time in the order players were listed;
     * onDestroy casts it to ExecutorService to shut it down.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Kept so onStop can remove exactly this observer while bindResult's view-lifecycle observer
     * stays registered.
     */
    private Observer<List<StepClubPlayer>> participantsObserver;

    /**
     * The view model is not put into arguments, so a system-recreated instance starts with
     * viewModel null and builds its own in initViewModel.
     */
    public static ResultsFragment newInstance(StepsClubViewModel viewModel) {
        ResultsFragment fragment = new ResultsFragment();
        fragment.viewModel = viewModel;

        return fragment;
    }

    /**
     * Shows the no-internet toast only when NetworkUtil reports no connection; with a connection
     * it does nothing.
     */
    private void showInternetWarning(Context context) {
        if (NetworkUtil.isNetworkConnected()) {
            return;
        }

        Toast.makeText(context, R.string.error_no_internet_game_unsynchronized, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Uses the fragment as owner and stores the observer in participantsObserver so onStop can
     * remove it; onStart calls this on every start.
     */
    private void observeParticipants(StepsClubViewModel viewModel) {
        LiveData<List<StepClubPlayer>> participantsLiveData = viewModel.getParticipants();
        participantsLiveData.observe(this, participantsObserver = new Observer<List<StepClubPlayer>>() {
            @Override
            public void onChanged(final List<StepClubPlayer> participants) {
                if (participants == null) {
                    return;
                }

                // The adapter update goes through ThreadUtils.runOnMainThread because RecyclerView
                // changes must happen on the main thread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        participantsAdapter.setItems(participants);
                    }
                });

                // One background task per player, so five players queue five card requests; their
                // results come back through subscribeAvatars, not here.
                for (final StepClubPlayer player : participants) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A member id that passes the one-argument check is used unchanged;
                            // otherwise it is combined with "youchat" before the
                            // request.
                            String playerAddress = org.jxmpp.util.XmppStringUtils.isBareJid(player.getMemberId()) ? player.getMemberId() :
                                    org.jxmpp.util.XmppStringUtils.completeJidFrom(player.getMemberId(), "youchat");
                            messageRepository.request(playerAddress);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads getTimer, which the view model maps to the loader's points LiveData rather than the
     * game's elapsed value. The observer is tied to the view lifecycle owner, so a recreated view
     * gets a fresh one.
     */
    private void bindCoins(View view) {
        final TextView coinsText = (TextView) view.findViewById(R.id.coins_textView);
        LiveData<Long> coinsLiveData = viewModel.getTimer();
        coinsLiveData.observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(Long coins) {
                if (coins == null) {
                    coinsText.setText("0");
                } else {
                    coinsText.setText(String.valueOf(coins));
                }
            }
        });
    }

    private void setupParticipants(View view) {
        participantsRecyclerView = (RecyclerView) view.findViewById(R.id.participants_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        participantsRecyclerView.setLayoutManager(layoutManager);

        // Divider with 8 dp margins on both sides, converted to pixels through DeviceUtils.dpToPx,
        // and a size of 2.
        DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(getActivity());
        builder.setMargins((int) DeviceUtils.dpToPx(8.0F), (int) DeviceUtils.dpToPx(8.0F));
        builder.setSize(2);
        DividerDecoration items = builder.build();
        participantsRecyclerView.addItemDecoration(items);

        participantsAdapter = new ParticipantAdapter();
        participantsRecyclerView.setAdapter(participantsAdapter);

        // Only in landscape is the fixed-size hint set and nested scrolling turned off; portrait
        // keeps the RecyclerView defaults.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            participantsRecyclerView.setHasFixedSize(true);
            participantsRecyclerView.setNestedScrollingEnabled(false);
        }
    }

    /**
     * Sorts a copy of the players by steps, highest first. It then finds the current member in
     * that order to show the win message and either the win image with a placing or the lose
     * image.
     */
    private void bindResult(View view) {
        final TextView finalPositionText = (TextView) view.findViewById(R.id.final_position_textView);
        final TextView winMessageText = (TextView) view.findViewById(R.id.win_message_textView);
        final ImageView resultImage = (ImageView) view.findViewById(R.id.result_imageView);
        final ImageView resultLoseImage = (ImageView) view.findViewById(R.id.result_lose_imageView);

        final String currentUserId = AppPreferences.getInstance().getMemberId();
        LiveData<List<StepClubPlayer>> participantsLiveData = viewModel.getParticipants();
        participantsLiveData.observe(getViewLifecycleOwner(), new Observer<List<StepClubPlayer>>() {
            @Override
            public void onChanged(final List<StepClubPlayer> players) {
                if (players == null) {
                    return;
                }

                // Sorting a copy leaves the LiveData's own list order untouched for the adapter
                // and other observers.
                final ArrayList<StepClubPlayer> list = new ArrayList<>(players);
                Collections.sort(list, new Comparator<StepClubPlayer>() {
                    @Override
                    public int compare(StepClubPlayer first, StepClubPlayer second) {
                        // A null second player sorts after the first. Steps are compared by
                        // subtraction: compare(120 steps, 80 steps) gives 80 - 120 = -40, so the
                        // 120-step player comes first.
                        if (second == null) {
                            return 1;
                        }
                        return second.getSteps() - first.getSteps();
                    }
                });

                // With fewer than two players, tie is true only when offline. With two or more, it
                // depends only on whether the top two sorted players report the same position; for
                // example, positions 1 and 1 give a tie.
                boolean tie = !NetworkUtil.isNetworkConnected();
                if (players.size() > 1){
                    tie = list.get(0).getPosition() == list.get(1).getPosition();
                }

                ListIterator<StepClubPlayer> iterator = list.listIterator();
                while (iterator.hasNext()) {
                    StepClubPlayer player = iterator.next();
                    if (!currentUserId.equals(player.getMemberId())) {
                        continue;
                    }

                    // The amount from getAbeyAmount fills the placeholder in
                    // step_club_result_win_message.
                    String winMessage = ResultsFragment.this.getString(R.string.step_club_result_win_message, player.getAbeyAmount());
                    winMessageText.setText(winMessage);

                    // A position above 2 or a tie shows the lose image. For example, position 3
                    // loses, and position 2 without a tie wins.
                    if (player.getPosition() > 2 || tie) {
                        resultImage.setVisibility(View.INVISIBLE);
                        resultLoseImage.setVisibility(View.VISIBLE);
                    } else {
                        resultImage.setVisibility(View.VISIBLE);
                        resultLoseImage.setVisibility(View.GONE);

                        // After next(), nextIndex is the zero-based index plus one, so the top
                        // sorted player shows 1 and the second shows 2; this is the rank by steps,
                        // not getPosition.
                        int finalPosition = iterator.nextIndex();
                        finalPositionText.setText(String.valueOf(finalPosition));
                    }

                    // Stops after the current member, so at most one player drives the result
                    // views; if the member is absent, the views keep their previous content.
                    break;
                }
            }

            @Override
            public String toString() {
                return super.toString();
            }
        });
    }

    /**
     * Returns at once when a view model was injected. With a current game it sets the user id to
     * that game's uuid and closes the screen once the state leaves the running states. With no
     * current game it hands over to initFinishedViewModel.
     */
    private void initViewModel() {
        if (viewModel != null) {
            return;
        }

        GameRepository gameRepository = StepClubDependencies.getRepository();
        StepClubGame game = gameRepository.findCurrentGame();
        if (game == null) {
            initFinishedViewModel();
            return;
        }

        GameListLoader timer = StepClubDependencies.getClubRepository();
        viewModel = ViewModelProviders.of(this,
                new StepsClubViewModel.ViewModelFactory(gameRepository, timer)).get(StepsClubViewModel.class);
        viewModel.setUserId(game.getUuid());

        LiveData<StepClubGameState> gameState = viewModel.getGameState();
        gameState.observe(this, new Observer<StepClubGameState>() {
            @Override
            public void onChanged(StepClubGameState state) {
                if (state == null) {
                    return;
                }

                // While the game is still running the results stay open; any other non-null state
                // calls onBackPressed on the host.
                if (StepClubGameState.STARTED.equals(state) || StepClubGameState.LOCALLY_STARTED.equals(state)) {
                    return;
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * The cast requires an AppCompatActivity host; a missing activity or action bar leaves the
     * title unchanged.
     */
    private void setupToolbar() {
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(R.string.step_club_results);
    }

    /**
     * Creates a fresh VCardLoader on each call. Each contact is delivered on the main thread and
     * applied to the row whose participant matches the local part of the contact's JID.
     */
    private void subscribeAvatars() {
        messageRepository = VCardLoaderFactory.create();
        subscription = messageRepository.observe()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Contact>() {
                    @Override
                    public void accept(Contact contact) {
                        if (contact == null) {
                            return;
                        }

                        // The local part of the contact's JID is the key looked up in the adapter,
                        // and the returned index is used as an adapter position.
                        int index = participantsAdapter.indexOfParticipant(org.jxmpp.util.XmppStringUtils.parseLocalpart(contact.getJid()));
                        ParticipantAdapter.ParticipantViewHolder holder = (ParticipantAdapter.ParticipantViewHolder)
                                participantsRecyclerView.findViewHolderForAdapterPosition(index);

                        // findViewHolderForAdapterPosition returns null for rows not currently
                        // laid out, so off-screen players are skipped for this contact.
                        if (holder == null) return;

                        holder.nameText.setText(contact.getName());
                        // The placeholder is used only when there is no local avatar file and Strings.isEmptyOrWhitespace
                        // accepts the URL. Otherwise the URL is loaded, with the local file's
                        // drawable passed to placeholder.
                        if (!new File(contact.getAvatarPath()).exists() && Strings.isEmptyOrWhitespace(contact.getAvatarUrl())) {
                            holder.avatarImage.setImageResource(R.drawable.ic_contact_placeholder_avatar);
                        } else {
                            com.bumptech.glide.BitmapRequestBuilder glideRequest = com.bumptech.glide.Glide
                                    .with(holder.avatarImage.getContext())
                                    .load(contact.getAvatarUrl())
                                    .asBitmap();
                            // The drawable decoded from the local avatar file shows until Glide
                            // finishes loading the URL into the row.
                            glideRequest.placeholder(Drawable.createFromPath(contact.getAvatarPath()));
                            glideRequest.into(holder.avatarImage);
                        }
                    }
                });
    }

    /**
     * Uses the same fallback order as MultipleDevicesFragment: the active game, then a FINISHED
     * one, then a new game. Removing game-state observers keeps a finished game from closing the
     * screen.
     */
    private void initFinishedViewModel() {
        GameRepository gameRepository = StepClubDependencies.getRepository();
        StepClubGame game = gameRepository.findActiveGame();
        if (game == null) {
            game = gameRepository.findGameByState(StepClubGameState.FINISHED);
        }
        if (game == null) {
            game = gameRepository.createGame();
        }

        GameListLoader timer = StepClubDependencies.getClubRepository();
        viewModel = ViewModelProviders.of(this,
                new StepsClubViewModel.ViewModelFactory(gameRepository, timer)).get(StepsClubViewModel.class);

        viewModel.getGameState().removeObservers(this);

        viewModel.setUserId(game.getUuid());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_club_results, container, false);

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);

        if (viewModel == null) {
            initViewModel();
        }

        // subscribeAvatars must create messageRepository before onStart's observer queues requests
        // on it, and onStart runs after onCreateView.
        subscribeAvatars();
        viewModel.refresh();
        setupParticipants(view);
        bindResult(view);
        bindCoins(view);
        setupToolbar();

        showInternetWarning(view.getContext());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_step_club, menu);

        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        if (refreshItem == null) {
            return;
        }

        // The shared menu's refresh action is hidden on this screen; other items are left as
        // inflated.
        refreshItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_history) {
            // Clears the history event's value and consumes the click; other items return false so
            // the host can handle them.
            viewModel.getHistoryEvent().clearValue();
            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resubscribes only after onStop has disposed the previous subscription; on the first
        // start, onCreateView has already subscribed.
        if (subscription != null && subscription.isDisposed()) {
            subscribeAvatars();
        }
        // Adds a fresh participants observer on every start, paired with its removal in onStop.
        observeParticipants(viewModel);
    }

    @Override
    public void onStop() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        if (participantsObserver != null) {
            viewModel.getParticipants().removeObserver(participantsObserver);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }
}
