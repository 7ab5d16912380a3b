/*
 * Finds, creates and stores step-club games by reading Realm rows on the step-club Realm thread
 * and turning each into a StepClubGame with the shared clock and DAO. A game built by createGame
 * is held in currentGame until saveGame writes it, and findGameById checks that field before the
 * store. refreshGame pulls the server's current game, corrects its step offset, saves it and posts
 * its uuid on gameIdChanges, whose observer clears currentGame. resolveGame maps a chat
 * extension's type and id to the stored game it refers to.
 */
package com.cylevel.youchat.stepclub.model;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.provider.Settings;

import com.cylevel.youchat.App;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.stepclub.GameClock;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.StepSource;
import com.cylevel.youchat.stepclub.model.db.StepClubRepository;
import com.cylevel.youchat.stepclub.model.net.StepClubApi;
import com.cylevel.youchat.stepclub.model.net.StepClubExtension;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.SingleLiveEvent;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Internal game cache.
 */
public class GameRepository {
    /**
     * Used for queries and also passed into every StepClubGame built or loaded here.
     */
    private StepClubRepository gameDao;
    private GameClock clock;

    /**
     * Unsaved game from createGame; cleared by clearCachedGame or whenever a uuid is posted on
     * gameIdChanges.
     */
    private StepClubGame currentGame;
    private SingleLiveEvent<String> gameIdChanges = new SingleLiveEvent<>();

    public GameRepository(GameClock clock, StepClubRepository gameDao) {
        this.clock = clock;
        this.gameDao = gameDao;
        // observeForever must run on the main thread, so the repository has to be constructed
        // there. The observer is never removed, and each posted uuid drops the cached game so
        // later lookups read the store.
        gameIdChanges.observeForever(new Observer<String>() {
            @Override
            public void onChanged(String s) {
                currentGame = null;
            }
        });
        StepClubDependencies.getRecords();
    }

    /**
     * Looks up the stored game through findByEndDate for the given date; a failure on the Realm
     * thread is reported as no game.
     */
    private StepClubGame findGameAt(final Date date) {
        try {
            return RealmThreads.getStepClubThread().execute(new RealmFunction<StepClubGame>() {
                @Override
                public StepClubGame apply(Realm realm) {
                    StepClubGame result = null;
                    com.cylevel.youchat.stepclub.model.db.StepClubGame dbGame =
                            gameDao.findByEndDate(realm, date);
                    if (dbGame != null) {
                        result = StepClubGame
                                .fromRealm(dbGame, clock, gameDao);
                    }
                    return result;
                }
            });
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Replaces any previous unsaved game; nothing is written until saveGame.
     */
    public StepClubGame createGame() {
        currentGame = new StepClubGame(clock, gameDao);
        return currentGame;
    }

    /**
     * Stores the game made by createGame, so that it is still found by its uuid once the cache is
     * cleared.
     */
    public void saveGame() {
        // Captured into a local so the transaction saves this game even if currentGame is cleared
        // before it runs.
        final StepClubGame game = currentGame;
        if (game == null) {
            return;
        }
        RealmThreads.getStepClubThread().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                gameDao.save(realm, game, null);
            }
        });
    }

    /**
     * Shares the instance lock with resolveGame; the lock is reentrant, so the nested calls from
     * resolveGame do not block.
     */
    public synchronized StepClubGame findGameByState(final StepClubGameState state) {
        try {
            return RealmThreads.getStepClubThread().execute(new RealmFunction<StepClubGame>() {
                @Override
                public StepClubGame apply(Realm realm) {
                    StepClubGame result;
                    RealmQuery<com.cylevel.youchat.stepclub.model.db.StepClubGame> query =
                            realm.where(com.cylevel.youchat.stepclub.model.db.StepClubGame.class);
                    query.equalTo("state", state.name());
                    query.sort("startDate");
                    RealmResults<com.cylevel.youchat.stepclub.model.db.StepClubGame>
                            results = query.findAll();

                    if (results.isEmpty()) {
                        result = null;
                    } else {
                        // The sort is ascending by startDate, so last() is the latest-started
                        // game in this state.
                        com.cylevel.youchat.stepclub.model.db.StepClubGame last = results.last();
                        result = StepClubGame.fromRealm(last, clock, gameDao);
                    }
                    return result;
                }
            });
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Returns null when the extension has no type or a type not listed below. A stored game
     * matching the extension id wins first; otherwise each type falls back to the latest-started
     * game in particular states.
     */
    public synchronized StepClubGame resolveGame(final StepClubExtension extension) {
        if (extension.getType() == null) {
            return null;
        }
        if (extension.getId() != null) {
            final StepClubGame byId = findGameByGameId(extension.getId());
            if (byId != null) {
                return byId;
            }
        }
        final StepClubGame started;
        final StepClubGame joined;
        switch (extension.getType()) {
            // join_game yields the latest-started JOINED game, or null.
            case "join_game":
                joined = findGameByState(StepClubGameState.JOINED);
                return joined;
            // start_game prefers a JOINED game and only then one still LOCALLY_STARTED.
            case "start_game":
                final StepClubGame byId = extension.getId() != null
                        ? findGameByGameId(extension.getId()) : null;
                if (byId != null) {
                    return byId;
                }
                joined = findGameByState(StepClubGameState.JOINED);
                if (joined != null) {
                    return joined;
                }
                started = findGameByState(StepClubGameState.LOCALLY_STARTED);
                return started;
            // end_game tries a LOCALLY_STARTED game first. If there is none but a JOINED game
            // exists, the latest STARTED game is returned, even when that is null. With neither,
            // control falls through into the update_game branch below.
            case "end_game":
                StepClubGame inProgress = extension.getId() != null
                        ? findGameByGameId(extension.getId()) : null;
                if (inProgress != null) {
                    return inProgress;
                }
                inProgress = findGameByState(StepClubGameState.LOCALLY_STARTED);
                if (inProgress != null) {
                    return inProgress;
                } else if (findGameByState(StepClubGameState.JOINED) != null) {
                    inProgress = findGameByState(StepClubGameState.STARTED);
                    return inProgress;
                }
            // update_game accepts only games with no game uid yet, trying STARTED, then
            // LOCALLY_STARTED, then JOINED. Only the latest game per state is examined, so if that
            // one already has a uid the state is skipped rather than falling back to an older
            // game.
            case "update_game":
                inProgress = extension.getId() != null
                        ? findGameByGameId(extension.getId()) : null;
                if (inProgress != null) {
                    return inProgress;
                }
                inProgress = findGameByState(StepClubGameState.STARTED);
                if (inProgress != null && inProgress.getGameUid() != null) {
                    inProgress = null;
                }
                if (inProgress != null) {
                    return inProgress;
                }
                inProgress = findGameByState(StepClubGameState.LOCALLY_STARTED);
                if (inProgress != null && inProgress.getGameUid() != null) {
                    inProgress = null;
                }
                if (inProgress != null) {
                    return inProgress;
                }
                inProgress = findGameByState(StepClubGameState.JOINED);
                if (inProgress != null && inProgress.getGameUid() != null) {
                    inProgress = null;
                }
                return inProgress;
        }
        return null;
    }

    /**
     * Matches the gameId field, unlike findGameById which matches id; returns null when absent or
     * when the Realm thread fails.
     */
    public StepClubGame findGameByGameId(final String gameId) {
        try {
            return RealmThreads.getStepClubThread().execute(new RealmFunction<StepClubGame>() {
                @Override
                public StepClubGame apply(Realm realm) {
                    StepClubGame result;
                    RealmQuery<com.cylevel.youchat.stepclub.model.db.StepClubGame> query =
                            realm.where(com.cylevel.youchat.stepclub.model.db.StepClubGame.class);
                    query.equalTo("gameId", gameId);
                    com.cylevel.youchat.stepclub.model.db.StepClubGame stepClubGame
                            = query.findFirst();
                    if (stepClubGame == null) {
                        result = null;
                    } else {
                        result = StepClubGame.fromRealm(stepClubGame, clock, gameDao);
                    }
                    return result;
                }
            });
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Asks the server for the current game; errors are ignored and a null game changes nothing.
     */
    public void refreshGame(final Context context) {
        StepClubApi.CheckStepClubRequest checkReq = new StepClubApi.CheckStepClubRequest(new ResponseCallback<StepClubGame>() {
            @Override
            public void onSuccess(final StepClubGame stepClubGame) {
                if (stepClubGame == null) {
                    return;
                }
                if (StepClubGameState.STARTED.equals(stepClubGame.getState())) {
                    // The server's step count for this device is found by matching the member id
                    // to a participant, then the device's ANDROID_ID to one of that participant's
                    // sources.
                    String myMemberId = AppPreferences.getInstance().getMemberId();

                    int mySteps = 0;
                    List<StepClubPlayer> participants = stepClubGame.getParticipants();
                    String androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    for (StepClubPlayer participant : participants) {
                        if (myMemberId.equals(participant.getMemberId())) {
                            List<StepSource> sources = participant.getSources();
                            if (!sources.isEmpty()) {
                                for (StepSource source : sources) {
                                    if (androidId.equals(source.getId())) {
                                        mySteps = source.getSteps();
                                    }
                                }
                            }
                            // Stops at the first participant with this member id, whether or not
                            // one of its sources matched.
                            break;
                        }
                    }

                    // The offset is the clock's total minus what the server counted: with 5000
                    // local steps and 1200 reported, the offset is 3800. With no matching source,
                    // mySteps stays 0 and the offset equals the whole total.
                    stepClubGame.setClockOffset(clock.getTotalSteps() - mySteps);
                    stepClubGame.rescheduleAll(App.getAppContext());
                }

                RealmThreads.getStepClubThread()
                        .executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                StepClubDependencies.getRecords()
                                        .save(realm, stepClubGame, new ResultCallback<Boolean>() {
                                            @Override
                                            public void onResult(Boolean result) {
                                                if (!result) {
                                                    return;
                                                }
                                                // Only a successful save announces the uuid, which
                                                // also clears currentGame through the constructor's
                                                // observer; postValue works from any thread.
                                                getGameIdChanges().postValue(stepClubGame.getUuid());
                                            }
                                        });
                            }
                        });
            }

            @Override
            public void onError(ApiError error) {
            }
        });
        checkReq.execute();
    }

    /**
     * A game found for the current time does not count as current once its results have been seen.
     */
    public StepClubGame findCurrentGame() {
        Date now = new Date();
        StepClubGame result = findGameAt(now);
        if (result == null) {
            return null;
        }
        if (StepClubGameState.SEEN_RESULTS.equals(result.getState())) {
            return null;
        }
        return result;
    }

    /**
     * The unsaved cached game is checked by uuid first, so a game from createGame is found before
     * saveGame stores it; otherwise the store is queried on its id field.
     */
    public StepClubGame findGameById(final String id) {
        if (currentGame != null && currentGame.getUuid().equals(id)) {
            return currentGame;
        }

        try {
            return RealmThreads.getStepClubThread().execute(new RealmFunction<StepClubGame>() {
                @Override
                public StepClubGame apply(Realm realm) {
                    StepClubGame result;
                    RealmQuery<com.cylevel.youchat.stepclub.model.db.StepClubGame> query =
                            realm.where(com.cylevel.youchat.stepclub.model.db.StepClubGame.class);
                    query.equalTo("id", id);
                    com.cylevel.youchat.stepclub.model.db.StepClubGame stepClubGame
                            = query.findFirst();
                    if (stepClubGame == null) {
                        result = null;
                    } else {
                        result = StepClubGame.fromRealm(stepClubGame, clock, gameDao);
                    }
                    return result;
                }
            });
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    public SingleLiveEvent<String> getGameIdChanges() {
        return gameIdChanges;
    }

    /**
     * Only the latest game from findLatest is considered; if it is not STARTED, LOCALLY_STARTED or
     * JOINED the result is null, even when an older game is still running.
     */
    public StepClubGame findActiveGame() {
        try {
            return RealmThreads.getStepClubThread().execute(new RealmFunction<StepClubGame>() {
                @Override
                public StepClubGame apply(Realm realm) {
                    StepClubGame result = null;
                    com.cylevel.youchat.stepclub.model.db.StepClubGame dbGame = gameDao.findLatest(realm);
                    if (dbGame != null) {
                        StepClubGameState state = StepClubGameState.valueOf(dbGame.getState());
                        if (StepClubGameState.STARTED.equals(state)
                                || StepClubGameState.LOCALLY_STARTED.equals(state)
                                || StepClubGameState.JOINED.equals(state)) {
                            result = StepClubGame.fromRealm(dbGame, clock, gameDao);
                        }
                    }
                    return result;
                }
            });
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Drops only the in-memory game; stored games are untouched.
     */
    public void clearCachedGame() {
        currentGame = null;
    }
}
