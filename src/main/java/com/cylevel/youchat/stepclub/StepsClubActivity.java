/*
 * Hosts the step club screens in one container and switches between them based on the game state
 * published by StepsClubViewModel. onCreate clears the stored records once per process, picks a
 * game through loadGame using the intent's game id or the game state, and on Android 10 and later
 * asks for activity recognition. loadGame binds the view model to the chosen game and observes its
 * state. NONE shows the join screen, JOINED the pending screen, STARTED or LOCALLY_STARTED the
 * active game, and FINISHED or SEEN_RESULTS the results. A history event puts the game list on the
 * back stack, and back and Up navigation follow the same state.
 */
package com.cylevel.youchat.stepclub;

import android.Manifest;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.StepClubGameState;
import com.cylevel.youchat.stepclub.view.ActiveStepClubFragment;
import com.cylevel.youchat.stepclub.view.PendingStepClubFragment;
import com.cylevel.youchat.stepclub.view.ResultsFragment;
import com.cylevel.youchat.stepclub.view.StepHistoryFragment;
import com.cylevel.youchat.stepclub.view.StepsClubViewModel;
import com.cylevel.youchat.util.StringUtils;

import io.realm.Realm;

import java.util.concurrent.ExecutionException;

public class StepsClubActivity extends BaseActivity {

    /**
     * Request code that is checked again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_PHYSICAL_ACTIVITY = 200907;

    /**
     * Static, so it survives across activity instances and the records are cleared at most once
     * per process.
     */
    private static boolean seededDatabase = false;
    private StepsClubViewModel viewModel;

    /**
     * Clears the stored step club records once per process.
     */
    private void seedDatabase() {
        if (seededDatabase) return;

        try {
            RealmFunction<Void> removeAllRealmFunction = new RealmFunction<Void>() {
                @Override
                public Void apply(Realm realm) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // clearAll runs only when at least one record exists; the flag is set
                            // in either case.
                            if (!realm.where(StepClubRecord.class).findAll().isEmpty()) {
                                StepClubDependencies.getRecords().clearAll(realm);
                            }
                            seededDatabase = true;
                        }
                    });
                    return null;
                }
            };
            // The work runs on the step club Realm thread. Interrupted or failed runs are
            // swallowed; if the function never ran, the flag stays false and the next onCreate
            // tries again.
            RealmThreads
                    .getStepClubThread()
                    .execute(removeAllRealmFunction);
        } catch (InterruptedException | ExecutionException ignore) {}
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here, because the toolbar was just set as the support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showGameListScreen() {
        StepHistoryFragment fragment = StepHistoryFragment.newInstance(StepClubDependencies.getClubRepository());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_frameLayout, fragment);
        // Only this screen goes on the back stack, so popping it returns to the screen beneath it.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private boolean isGameFragmentShown() {
        // True when the history list occupies the container.
        return getSupportFragmentManager().findFragmentById(R.id.container_frameLayout) instanceof StepHistoryFragment;
    }

    private boolean isGameScreenVisible() {
        // Same check as isGameFragmentShown; the Up handler uses it.
        return getSupportFragmentManager().findFragmentById(R.id.container_frameLayout) instanceof StepHistoryFragment;
    }

    public static Intent createIntent(Context context, String gameId) {
        Intent intent = new Intent(context, StepsClubActivity.class);
        // getGameIdExtra reads this key back.
        intent.putExtra("extra.gameId", gameId);
        return intent;
    }

    private void showStartScreen(StepsClubViewModel viewModel) {
        StepClubJoinFragment firstFragment = StepClubJoinFragment.newInstance(viewModel);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_frameLayout, firstFragment);
        // The state screens replace the container without a back stack entry, so they swap in
        // place.
        fragmentTransaction.commit();
    }

    private void showJoinedScreen(StepsClubViewModel viewModel) {
        PendingStepClubFragment fragment = PendingStepClubFragment.newInstance(viewModel);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_frameLayout, fragment);
        fragmentTransaction.commit();
    }

    private String getGameIdExtra(Intent intent) {
        return intent.getStringExtra("extra.gameId");
    }

    private void showResultsScreen(StepsClubViewModel viewModel) {
        ResultsFragment fragment = ResultsFragment.newInstance(viewModel);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_frameLayout, fragment);
        fragmentTransaction.commit();
    }

    private void showGameScreen(StepsClubViewModel viewModel) {
        ActiveStepClubFragment fragment = ActiveStepClubFragment.newInstance(viewModel);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_frameLayout, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Picks a game, binds the view model to it and observes its state. For an intent id that
     * matches nothing, the search tries LOCALLY_STARTED, then STARTED, then the active game, then
     * a FINISHED game. A new game is created only when all of them return null.
     */
    private void loadGame(String intentGameId) {
        GameRepository repository = StepClubDependencies.getRepository();
        StepClubGame stepClubGame;

        if (StringUtils.isEmpty(intentGameId)) {
            // se non ho richiesto una partita specifica, cerco quella attiva, altrimenti quella finita
            stepClubGame = repository.findActiveGame();
            if (stepClubGame == null) {
                stepClubGame = repository.findGameByState(StepClubGameState.FINISHED);
            }
        } else {
            // se ho richiesto un id, cerco la partita, se non esite cerco una nello stato LOCALLY_STARTED
            stepClubGame = repository.findGameByGameId(intentGameId);
            if (stepClubGame == null) {
                stepClubGame = repository.findGameByState(StepClubGameState.LOCALLY_STARTED);
            }
            if (stepClubGame == null) {
                stepClubGame = repository.findGameByState(StepClubGameState.STARTED);
            }
            if (stepClubGame == null) {
                stepClubGame = repository.findActiveGame();
                if (stepClubGame == null) {
                    stepClubGame = repository.findGameByState(StepClubGameState.FINISHED);
                }
            }
        }

        if (stepClubGame == null) {
            // From here on stepClubGame is never null.
            stepClubGame = repository.createGame();
        }

        LiveData<StepClubGameState> stateLiveData;
        if (this.viewModel == null) {
            GameListLoader gameListLoader = StepClubDependencies.getClubRepository();
            // ViewModelProviders keeps one view model per activity across configuration changes;
            // later loadGame calls reuse the field.
            this.viewModel = ViewModelProviders.of(this, new StepsClubViewModel.ViewModelFactory(repository, gameListLoader))
                    .get(StepsClubViewModel.class);
            stateLiveData = viewModel.getGameState();
        } else {
            stateLiveData = viewModel.getGameState();
        }
        // Removing this activity's earlier observers stops repeated loadGame calls, from new
        // intents or from back after results, from stacking state observers.
        stateLiveData.removeObservers(this);

        // The view model is pointed at the chosen game's uuid before the observer is attached.
        viewModel.setUserId(stepClubGame.getUuid());
        viewModel.getGameState()
                .observe(this, new Observer<StepClubGameState>() {
                    @Override
                    public void onChanged(StepClubGameState state) {
                        // While the history list is shown, state changes do not replace it.
                        if (isGameFragmentShown()) return;

                        // With no state yet, the join screen is shown.
                        if (state == null) {
                            showStartScreen(StepsClubActivity.this.viewModel);
                            return;
                        }

                        switch (state) {
                            case NONE:
                                showStartScreen(StepsClubActivity.this.viewModel);
                                break;
                            case ERROR:
                                // ERROR only shows a toast and leaves the current screen in place.
                                Toast.makeText(StepsClubActivity.this, R.string.step_club_something_went_wrong, Toast.LENGTH_SHORT).show();
                                break;
                            case JOINED:
                                showJoinedScreen(StepsClubActivity.this.viewModel);
                                break;
                            case STARTED:
                            case LOCALLY_STARTED:
                                showGameScreen(StepsClubActivity.this.viewModel);
                                break;
                            case FINISHED:
                            case SEEN_RESULTS:
                                showResultsScreen(StepsClubActivity.this.viewModel);
                                break;
                        }
                    }
                });

        viewModel.getHistoryEvent()
                .observe(this, new Observer<Void>() {
                    @Override
                    public void onChanged(Void unused) {
                        // Each history event opens the game list on the back stack.
                        showGameListScreen();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // super is never called, so default back handling, including popping the back stack, does
        // not run; with no state, back does nothing.
        LiveData<StepClubGameState> liveData = viewModel.getGameState();
        if (liveData == null) return;

        StepClubGameState state = liveData.getValue();
        if (state == null) return;

        switch (state) {
            case NONE:
            case JOINED:
            case LOCALLY_STARTED:
            case STARTED:
            case ERROR:
                // Any state before the results leaves the activity.
                finish();
                break;
            case FINISHED:
                // From results not yet seen, back returns to the join screen.
                showStartScreen(viewModel);
                break;
            case SEEN_RESULTS:
                // After the results were seen, back reloads: the active game, else a finished one,
                // else a new game.
                loadGame(null);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Record clearing starts before any game is loaded.
        seedDatabase();

        Intent intent = getIntent();
        String gameId = getGameIdExtra(intent);

        // The container layout must be set before the toolbar lookup and before loadGame's
        // fragment transactions.
        setContentView(R.layout.activity_empty_container);

        setupToolbar();
        loadGame(gameId);

        // From Android 10 the step counter needs the ACTIVITY_RECOGNITION runtime permission; the
        // answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && android.support.v4.content.ContextCompat
                .checkSelfPermission(StepsClubActivity.this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, PERMISSION_REQUEST_PHYSICAL_ACTIVITY);
        }
    }

    /**
     * Reuses the running activity for a new game id; setIntent is not called, so getIntent still
     * returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // il caricamento inizia all'onCreate, questo differisce solo per il gameId
        loadGame(getGameIdExtra(intent));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With the history list showing, Up pops it and reloads the game so the state screen
            // is rebuilt.
            if (isGameScreenVisible()) {
                getSupportFragmentManager().popBackStack();
                loadGame(null);
                return true;
            }
            // Otherwise Up behaves like back and follows the game state.
            onBackPressed();
            return true;
        }
        // Other menu items are reported as not handled.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_PHYSICAL_ACTIVITY:
                // An empty result means the request was cancelled; nothing starts and the activity
                // stays open.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        GameClock stepService = StepClubDependencies.getStepService(this);
                        // When granted, the game clock starts with this activity and the method
                        // returns without calling super.
                        stepService.start(this);
                        return;
                    } else {
                        Toast.makeText(this, R.string.permission_explanation_physical_activity, Toast.LENGTH_SHORT).show();
                        // Without the permission the activity explains why in a toast and closes.
                        finish();
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible and removes the summary notification.
        NotificationHelper.cancelSummaryNotification(this);
    }
}
