/*
 * Shows the local member's step-club history: a seven-bar chart of their step counts in the latest
 * games, and a list of past games below it. onCreateView sets up a contact subscription, the
 * progress bars, a LiveData observer on the game loader and the list, in that order. When games
 * arrive, the chart is drawn and the sorted list goes to StepsHistoryAdapter. A contact request is
 * then queued on one background thread for each participant. Loaded contacts come back through the
 * RxJava subscription on the main thread and refresh the matching rows. The subscription follows
 * onStart and onStop, and the executor is shut down in onDestroy.
 */
package com.cylevel.youchat.stepclub.view;

import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;

import org.jxmpp.util.XmppStringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class StepHistoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private GameListLoader model;
    private StepsHistoryAdapter adapter;
    /**
     * Replaced on each subscribeContacts call. The queued request tasks read this field when they
     * run, so they use whichever loader is current at that moment.
     */
    private VCardLoader contactRepository;
    private Disposable subscription;
    /**
     * One thread, so contact requests run off the main thread one after another, in the order they
     * were queued.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    ProgressBar chartProgressBar;
    ProgressBar recyclerProgressBar;

    /**
     * Returns the local member's steps in the game, or 0 when they did not take part, so such a
     * game draws an empty bar.
     */
    private long stepsOf(StepClubGame game) {
        String localId = AppPreferences.getInstance().getMemberId();
        for (StepClubPlayer player : game.getParticipants()) {
            if (player.getMemberId().equals(localId)) {
                return player.getSteps();
            }
        }

        return 0;
    }

    /**
     * The model is kept only in a field, not in the arguments Bundle. When the system recreates
     * the fragment through its no-arg constructor the field is null, and onCreateView falls back
     * to StepClubDependencies.
     */
    public static StepHistoryFragment newInstance(GameListLoader model) {
        StepHistoryFragment fragment = new StepHistoryFragment();
        fragment.model = model;
        return fragment;
    }

    private void drawChart(View container, List<StepClubGame> games) {
        View bar0 = container.findViewById(R.id.step_club_bar_0);
        View bar1 = container.findViewById(R.id.step_club_bar_1);
        View bar2 = container.findViewById(R.id.step_club_bar_2);
        View bar3 = container.findViewById(R.id.step_club_bar_3);
        View bar4 = container.findViewById(R.id.step_club_bar_4);
        View bar5 = container.findViewById(R.id.step_club_bar_5);
        View bar6 = container.findViewById(R.id.step_club_bar_6);

        // Reversed order: after sorting newest first, game 0 fills bar6 and game 6 fills bar0.
        List<View> bars = Arrays.asList(bar6, bar5, bar4, bar3, bar2, bar1, bar0);

        TextView quarterLine = container.findViewById(R.id.chart_text_line_1);
        TextView halfLine = container.findViewById(R.id.chart_text_line_2);
        TextView threeQuarterLine = container.findViewById(R.id.chart_text_line_3);
        TextView maxLine = container.findViewById(R.id.chart_text_line_4);

        float multiplier = 10f;
        // At most seven games are charted, one per bar; later entries are ignored.
        int size = Math.min(games.size(), 7);

        // Sorts the caller's list in place, newest end time first. observeHistory hands the same
        // list to the adapter afterwards, so the history list is newest first too. A null game
        // compares equal to anything.
        Collections.sort(games, new Comparator<StepClubGame>() {
            @Override
            public int compare(StepClubGame g1, StepClubGame g2) {
                if (g1 == null || g2 == null)
                    return 0;

                return Long.compare(g2.getEndsAt().getTime(), g1.getEndsAt().getTime());
            }
        });

        long max = 0;
        for (int i = 0; i < size;  i++) {
            max = Math.max(stepsOf(games.get(i)), max);
        }

        // Round the largest value down to its leading digit to label the chart axis
        for (int i = 4; i >= 0; i--) {
            // Scans powers of ten from 10^4 down to the first one that fits into max. Example: max
            // 7342 stops at 10^3 with quotient 7, so the axis top reads 7000 and the lines read
            // 1750, 3500 and 5250. For max 0 nothing matches: the labels stay as they are and
            // multiplier keeps 10, so every bar gets height 0.
            if ((int) (max / Math.pow(10, i)) == 0)
                continue;

            long step = (long) (max / Math.pow(10, i));
            step = (long) (step * Math.pow(10, i));

            long stepsIncrement = step / 4;

            maxLine.setText(String.valueOf(step));
            quarterLine.setText(String.valueOf(stepsIncrement));
            halfLine.setText(String.valueOf(stepsIncrement * 2));
            threeQuarterLine.setText(String.valueOf(stepsIncrement * 3));

            View barContainer = (View) bar0.getParent();
            // Bars scale against max, not the rounded label, so the tallest bar fills the
            // container minus 28dp. getHeight is 0 until the container has been laid out.
            float height = barContainer.getHeight() - DeviceUtils.dpToPx(28);
            multiplier = height / max;
            break;
        }

        // Each bar's height is steps times multiplier; requestLayout applies the changed
        // LayoutParams.
        for (int i = 0; i < size; i++) {
            StepClubGame game = games.get(i);
            View bar = bars.get(i);

            ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
            layoutParams.height = (int) (multiplier * stepsOf(game));
            bar.setLayoutParams(layoutParams);
            bar.invalidate();
            bar.requestLayout();
        }
    }

    private void observeHistory(final View view) {
        final View chartCard = view.findViewById(R.id.step_history_bar_chart);

        // With the fragment as owner, values are delivered only while it is started. That comes
        // after setupList below has created the adapter this callback uses.
        model.fetchGames().observe(this, new Observer<List<StepClubGame>>() {
            @Override
            public void onChanged(List<StepClubGame> games) {
                // A null value is skipped and leaves both progress bars showing.
                if (games == null) {
                    return;
                }

                if (games.isEmpty()) {
                    chartProgressBar.setVisibility(View.GONE);
                    recyclerProgressBar.setVisibility(View.GONE);
                    showEmptyState(view);
                } else {
                    chartCard.setVisibility(View.VISIBLE);
                    chartProgressBar.setVisibility(View.GONE);
                    drawChart(chartCard, games);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerProgressBar.setVisibility(View.GONE);
                    adapter.setItems(games);

                    // Every appearance of a member is queued, so a player in several games is
                    // requested several times. Results arrive through the subscription made in
                    // subscribeContacts.
                    for (StepClubGame game : games) {
                        for (final StepClubPlayer player : game.getParticipants()) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Same bare-jid rule as the adapters, so a loaded contact is
                                    // stored under the key they fetch.
                                    final String jid = XmppStringUtils.isBareJid(player.getMemberId()) ? player.getMemberId
                                            () : XmppStringUtils.completeJidFrom(player.getMemberId(), "youchat");
                                    contactRepository.request(jid);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void setupList(View view) {
        recyclerView = view.findViewById(R.id.steps_history_recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);

        DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(getActivity
                ());
        // Margins of 4dp and a size of 2 for the divider between history rows.
        builder.setMargins((int) DeviceUtils.dpToPx(4), (int) DeviceUtils.dpToPx(4));
        builder.setSize(2);
        DividerDecoration dividerDecoration = builder.build();

        recyclerView.addItemDecoration(dividerDecoration);

        adapter = new StepsHistoryAdapter(view.getContext());
        recyclerView.setAdapter(adapter);
    }

    private void bindProgressBars(View view) {
        chartProgressBar = view.findViewById(R.id.chart_view_ProgressBar);
        recyclerProgressBar = view.findViewById(R.id.recycler_progressBar);
    }

    /**
     * Hides both cards and shows the empty text and image; the caller hides the progress bars.
     */
    private void showEmptyState(View view) {
        view.findViewById(R.id.empty_textView).setVisibility(View.VISIBLE);
        view.findViewById(R.id.empty_view_imageView).setVisibility(View.VISIBLE);
        view.findViewById(R.id.step_history_chart_cardView).setVisibility(View.GONE);
        view.findViewById(R.id.step_history_list_cardView).setVisibility(View.GONE);
    }

    /**
     * The root view takes focus so it receives key events. Back calls popBackStack() on the activity's
     * fragment manager and consumes the event, while all other keys pass through.
     */
    private void setupBackKey() {
        // Runs from onResume, when the view already exists; without a view nothing is set up.
        View v = getView();

        if (v == null) {
            return;
        }

        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return false;
                    }

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    if (fragmentManager == null) {
                        return false;
                    }

                    // Back's down and up events are both consumed, so nothing else handles them,
                    // but the stack is popped only once, on up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        fragmentManager.popBackStack();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void setupActionBar() {
        // The host is cast to AppCompatActivity. With no activity or no support action bar, the
        // title is left unchanged.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null)
            return;

        ActionBar toolbar = activity.getSupportActionBar();
        if (toolbar == null)
            return;

        toolbar.setTitle(R.string.step_club_history);
    }

    /**
     * For each non-null contact, every history row containing that member is passed to adapter.notifyItemChanged.
     * Rows are matched by XmppStringUtils.parseLocalpart of the contact's jid against the players' member ids.
     */
    private  void subscribeContacts() {
        // A new loader is made on each call, including the resubscribe from onStart, and request
        // tasks that run later use it.
        contactRepository = VCardLoaderFactory.create();

        // observeOn moves delivery to the main thread, which the adapter notifications below need.
        subscription = contactRepository.observe().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Contact>() {
            @Override
            public void accept(Contact contact) {
                if (contact == null) {
                    return;
                }

                // Contacts are matched by local part, so a row refreshes only when a player's
                // member id equals that local part. findPositions gives one entry per matching
                // player.
                List<Integer> positions = adapter.findPositions(XmppStringUtils.parseLocalpart(contact.getJid()));

                for (int position : positions) {
                    if (position == -1) {
                        continue;
                    }

                    adapter.notifyItemChanged(position);
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_step_club_history, container, false);

        if (this.model == null)
            this.model = StepClubDependencies.getClubRepository();

        // Must run before observeHistory, because the executor tasks queued there call
        // contactRepository.request.
        subscribeContacts();
        bindProgressBars(view);
        observeHistory(view);
        setupList(view);
        setupActionBar();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes again when onStop disposed the subscription but the view was kept.
        if (subscription != null && subscription.isDisposed()) {
            subscribeContacts();
        }
    }

    @Override
    public void onResume() {
        // Runs before super.onResume, once the view exists, so the key listener is attached again
        // on each resume.
        setupBackKey();
        super.onResume();
    }

    @Override
    public void onStop() {
        // Disposing here stops row notifications while the fragment is stopped; onStart subscribes
        // again.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        super.onStop();
    }

    /**
     * Shuts the executor down: queued contact requests still run, but any later execute call
     * throws RejectedExecutionException.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }
}
