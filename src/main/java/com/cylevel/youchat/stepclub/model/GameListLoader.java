/*
 * Loads the list of finished step-club games and the user's point balance. fetchGames returns a
 * LiveData that is first filled from the local Realm store of SEEN_RESULTS games. The server
 * history then replaces it, sorted newest end first, and the fetched list also replaces the stored
 * SEEN_RESULTS rows. The point total lives in a field that is mirrored to pointsLiveData and
 * AppPreferences; fetchGames sets it from the server and addPoints raises it.
 */
package com.cylevel.youchat.stepclub.model;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.StepClubRealmThread;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.model.db.StepClubRepository;
import com.cylevel.youchat.stepclub.model.net.StepClubApi;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.ThreadUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class GameListLoader {
    private MutableLiveData<Long> pointsLiveData = new MutableLiveData<>();
    /**
     * Running balance that addPoints adds to; fetchGames overwrites it with the server total when
     * a history response arrives, replacing whatever addPoints had accumulated.
     */
    private long points;
    private StepClubRealmThread realmRunner;

    private StepClubRepository gameDao;

    public GameListLoader(StepClubRealmThread realmRunner, StepClubRepository gameDao) {
        this.realmRunner = realmRunner;
        this.gameDao = gameDao;
        // postValue rather than setValue, so the loader can be built off the main thread;
        // observers see 0 until a fetch or addPoints posts a real balance.
        pointsLiveData.postValue(0L);
    }

    /**
     * Posts the locally stored SEEN_RESULTS games into result as model objects. When none are
     * stored nothing is posted and result stays without a value, which onError in fetchGames
     * handles by setting an empty list. The two checked exceptions from the Realm thread are
     * swallowed, which also leaves result unset.
     */
    private void loadGames(final MutableLiveData<List<StepClubGame>> result) {
        try {
            realmRunner.execute(new RealmFunction<Void>() {
                @Override
                public Void apply(Realm realm) {
                    List<com.cylevel.youchat.stepclub.model.db.StepClubGame> results = gameDao.findSeenResults(realm);
                    if (results.isEmpty()) {
                        return null;
                    }
                    List<StepClubGame> gameList = new ArrayList<>(results.size());
                    for (com.cylevel.youchat.stepclub.model.db.StepClubGame game : results) {
                        gameList.add(StepClubGame
                                .fromRealm(game,
                                        StepClubDependencies.getStepService(App.getAppContext()),
                                        gameDao));
                    }
                    result.postValue(gameList);
                    return null;
                }
            });

        } catch (ExecutionException | InterruptedException ignored) {
        }

    }

    /**
     * Returns at once; the cached list arrives through loadGames and the server history later
     * overwrites it, so observers may see two emissions.
     */
    public LiveData<List<StepClubGame>> fetchGames() {
        final MutableLiveData<List<StepClubGame>> result = new MutableLiveData<>();
        loadGames(result);

        StepClubApi.GetHistoryRequest request = new StepClubApi.GetHistoryRequest(new ResponseCallback<Pair<List<StepClubGame>, Long>>() {
            @Override
            public void onSuccess(Pair<List<StepClubGame>, Long> data) {
                // Orders by endsAt descending: with o1 ending at 100 and o2 at 200, diff is 100
                // and signum gives 1, so o1 sorts after o2 and the latest-ending game comes first.
                Collections.sort(data.first, new Comparator<StepClubGame>() {
                    @Override
                    public int compare(StepClubGame o1, StepClubGame o2) {
                        if (o2 == null) {
                            return -1;
                        }
                        long diff = o2.getEndsAt().getTime() - o1.getEndsAt().getTime();
                        return Long.signum(diff);
                    }
                });
                // Copied before posting so the Realm transaction iterates its own list rather than
                // the one handed to observers.
                final List<StepClubGame> games = new ArrayList<>(data.first);
                result.postValue(data.first);
                points = data.second;
                pointsLiveData.postValue(points);
                AppPreferences.getInstance().setAbeyAmount(points);
                realmRunner.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmQuery<com.cylevel.youchat.stepclub.model.db.StepClubGame> gameQuery
                                = realm
                                .where(com.cylevel.youchat.stepclub.model.db.StepClubGame.class);
                        // Only SEEN_RESULTS rows are wiped before the fetched games are saved, so
                        // stored games in other states survive the refresh.
                        gameQuery.equalTo("state", StepClubGameState.SEEN_RESULTS.name());
                        gameQuery.findAll().deleteAllFromRealm();

                        for (StepClubGame game : games) {
                            gameDao.save(realm, game, null);
                        }
                    }
                });
            }

            @Override
            public void onError(final ApiError error) {
                // Runs on the main thread because setValue is called and hasActiveObservers is
                // read here. An empty list is set only when nothing was loaded, so a cached list
                // stays visible after a failed request.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StepClubGame> myGames = result.getValue();
                        if (myGames == null || myGames.isEmpty()) {
                            result.setValue(new ArrayList<StepClubGame>());
                        }
                        // No toast when nothing observes the result any more.
                        if (!result.hasActiveObservers()) {
                            return;
                        }
                        Context context = App.getAppContext();
                        Toast.makeText(context, error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        request.execute();
        return result;
    }

    /**
     * Adds to the current balance and republishes it to observers and to preferences, the same two
     * places fetchGames writes.
     */
    public void addPoints(long points) {
        this.points += points;
        pointsLiveData.postValue(this.points);
        AppPreferences.getInstance().setAbeyAmount(this.points);
    }

    public LiveData<Long> getPointsLiveData() {
        return pointsLiveData;
    }
}
