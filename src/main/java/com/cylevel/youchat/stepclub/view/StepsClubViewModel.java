/*
 * Holds the Step Club screen state for one game, keyed by the id in userIdLiveData. An id arrives
 * either through setUserId or from the repository's game-id changes, which are observed forever
 * once the factory calls subscribeUserId. Each id maps to a game that is found or created and then
 * resumed. switchMap then exposes that game's elapsed time, start date, participants and state,
 * plus the loader's points. Transformations are lazy, so nothing is looked up until a derived
 * LiveData has an active observer.
 */
package com.cylevel.youchat.stepclub.view;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;

import android.arch.core.util.Function;

import com.cylevel.youchat.App;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.StepClubGameState;
import com.cylevel.youchat.util.SingleLiveEvent;
import com.cylevel.youchat.util.ThreadUtils;

import java.util.Date;
import java.util.List;

public class StepsClubViewModel extends ViewModel {

    private GameRepository gameRepository;

    /**
     * Source for every derived LiveData; each value set here triggers the lookup in gameLiveData's
     * mapping.
     */
    private MutableLiveData<String> userIdLiveData = new MutableLiveData<>();
    private LiveData<StepClubGame> gameLiveData;
    private LiveData<Long> coinsLiveData;
    private LiveData<Date> startDateLiveData;
    private LiveData<List<StepClubPlayer>> participantsLiveData;
    private LiveData<StepClubGameState> gameStateLiveData;
    private SingleLiveEvent<Void> historyEvent = new SingleLiveEvent<>();
    /**
     * Held in a field so onCleared can remove the same instance that subscribeUserId registered
     * with observeForever.
     */
    private Observer<String> userIdObserver;

    private GameListLoader timer;
    private LiveData<Long> timerLiveData;
    /**
     * Gate for joinGame; false during the one-minute window after a submit.
     */
    private boolean ready = true;

    /**
     * Usable only through ViewModelFactory: the mapping functions read gameRepository and timer,
     * which this constructor leaves null.
     */
    public StepsClubViewModel() {
        userIdObserver = new Observer<String>() {
            @Override
            public void onChanged(String currentUserId) {
                setUserId(currentUserId);
            }
        };

        // On every new id the game is looked up by that id. When none is found, a new one is
        // created and saved. resume runs on each emission, not only for new games.
        gameLiveData = Transformations.map(userIdLiveData, new Function<String, StepClubGame>() {
            @Override
            public StepClubGame apply(String userId) {
                StepClubGame game = gameRepository.findGameById(userId);
                if (game == null) {
                    game = gameRepository.createGame();
                    gameRepository.saveGame();
                }
                game.resume(App.getAppContext());

                if (game.getEndsAt() != null && game.getStartsAt() != null) {
                    // Stores the game's full length, not the time left from now: a start at 0 and
                    // an end at 900000 ms give 900000. Without both dates the field keeps its last
                    // value.
                    remainingMillis = game.getEndsAt().getTime() - game.getStartsAt().getTime();
                }

                return game;
            }
        });

        // Each game emission maps to that game's elapsed LiveData, which getCoins exposes.
        coinsLiveData = Transformations.switchMap(gameLiveData, new Function<StepClubGame, LiveData<Long>>() {
            @Override
            public LiveData<Long> apply(StepClubGame input) {
                return input.getElapsedLive();
            }
        });

        // The game argument is unused. Every game emission maps to the same
        // timer.getPointsLiveData() source.
        timerLiveData = Transformations.switchMap(gameLiveData, new Function<StepClubGame, LiveData<Long>>() {
            @Override
            public LiveData<Long> apply(StepClubGame input) {
                return timer.getPointsLiveData();
            }
        });

        Transformations.switchMap(gameLiveData, new Function<StepClubGame, LiveData<Date>>() {
            @Override
            public LiveData<Date> apply(StepClubGame input) {
                return input.getEndsAtLive();
            }
        });

        startDateLiveData = Transformations.switchMap(gameLiveData, new Function<StepClubGame, LiveData<Date>>() {
            @Override
            public LiveData<Date> apply(StepClubGame input) {
                return input.getStartsAtLive();
            }
        });

        Transformations.switchMap(gameLiveData, new Function<StepClubGame, LiveData<Date>>() {
            @Override
            public LiveData<Date> apply(StepClubGame input) {
                return input.getCreatedAtLive();
            }
        });

        participantsLiveData = Transformations.switchMap(gameLiveData, new Function<StepClubGame, LiveData<List<StepClubPlayer>>>() {
            @Override
            public LiveData<List<StepClubPlayer>> apply(StepClubGame input) {
                return input.getParticipantsLive();
            }
        });

        gameStateLiveData = Transformations.switchMap(gameLiveData, new Function<StepClubGame, LiveData<StepClubGameState>>() {
            @Override
            public LiveData<StepClubGameState> apply(StepClubGame input) {
                return input.getStateLive();
            }
        });

        new SingleLiveEvent<Void>();
    }

    private void subscribeUserId() {
        // observeForever has no lifecycle owner, so this registration lasts until onCleared
        // removes it; each emitted id goes straight to setUserId.
        gameRepository.getGameIdChanges().observeForever(userIdObserver);
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Matches subscribeUserId; without it, the repository's LiveData would keep this view
        // model reachable after it is cleared.
        gameRepository.getGameIdChanges().removeObserver(userIdObserver);
    }

    /**
     * 600000 ms, which is ten minutes, until a game with both start and end dates has been mapped.
     */
    private long remainingMillis = 600000L;

    /**
     * Uses the latest mapped game and returns quietly if none exists yet, which is also the case
     * while no observer has activated gameLiveData.
     */
    public void finishGame(Context context) {
        StepClubGame game = gameLiveData.getValue();
        if (game == null) {
            return;
        }

        game.joinGame(context);
    }

    /**
     * ready is cleared once a game is there to submit and set back only by the delayed task
     * scheduled after the submit, so repeated taps within 60000 ms are ignored.
     */
    public void joinGame(Context context, String gameWorth, String initialBid) {
        if (!ready) {
            return;
        }

        StepClubGame game = gameLiveData.getValue();
        if (game == null) {
            return;
        }
        ready = false;

        game.refreshAndSubmitProgress(context, gameWorth, initialBid);

        // Allow joining again after a minute
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        }, 1000 * 60);
    }

    /**
     * Uses setValue, so it must run on the main thread; setting the same id again still reruns the
     * game lookup.
     */
    public void setUserId(String userId) {
        userIdLiveData.setValue(userId);
    }

    public LiveData<Long> getTimer() {
        return timerLiveData;
    }

    public LiveData<StepClubGame> getGame() {
        return gameLiveData;
    }

    public SingleLiveEvent<Void> getHistoryEvent() {
        return historyEvent;
    }

    /**
     * The game length computed in the gameLiveData mapping, or 600000 before one has been mapped.
     */
    public long getRemainingMillis() {
        return remainingMillis;
    }

    public LiveData<List<StepClubPlayer>> getParticipants() {
        return participantsLiveData;
    }

    public LiveData<Date> getStartDate() {
        return startDateLiveData;
    }

    public LiveData<StepClubGameState> getGameState() {
        return gameStateLiveData;
    }

    public LiveData<Long> getCoins() {
        return coinsLiveData;
    }


    /**
     * Acts only on an already mapped game; with no active observer on a derived LiveData yet,
     * getValue is null and the call is skipped.
     */
    public void refresh() {
        StepClubGame game = gameLiveData.getValue();
        if (game == null) {
            return;
        }

        game.markSeen();
    }

    /**
     * The only route shown that sets gameRepository and timer and starts listening for game-id
     * changes.
     */
    public static class ViewModelFactory implements ViewModelProvider.Factory {
        GameRepository gameRepository;
        GameListLoader timer;

        public ViewModelFactory(GameRepository gameRepository, GameListLoader timer) {
            this.gameRepository = gameRepository;
            this.timer = timer;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always builds a StepsClubViewModel; the unchecked cast
            // matches how both fragments request this class.
            StepsClubViewModel stepsClubViewModel = new StepsClubViewModel();
            stepsClubViewModel.gameRepository = gameRepository;
            stepsClubViewModel.timer = timer;
            stepsClubViewModel.subscribeUserId();
            return (T) stepsClubViewModel;
        }
    }
}
