/*
 * Reads and writes step club games in a Realm passed in by the caller; the methods that change
 * data need the caller to have a write transaction open on it. save replaces a stored game's
 * stages and rewards, upserts the game and reports through the callback whether it is now the
 * latest game by start date. The other methods move started games to the seen-results state, look
 * games up by start or end date, or delete rows.
 */
package com.cylevel.youchat.stepclub.model.db;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.stepclub.StepClubRecord;
import com.cylevel.youchat.stepclub.model.StepClubGameState;
import com.cylevel.youchat.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.List;

public class StepClubRepository {
    public void save(Realm realm, final com.cylevel.youchat.stepclub.model.StepClubGame model, final ResultCallback<Boolean> callback) {
        final StepClubGame game = StepClubGame.fromModel(model);
        final RealmList<StepClubStage> stages = game.getStages();

        // Old stages are found by gameId, not by the primary key, and deleted before the new ones
        // are copied, so a resaved game does not leave its previous stages behind as orphan rows.
        // With an empty game uid nothing is removed.
        if (!StringUtils.isEmpty(model.getGameUid())) {
            RealmQuery<StepClubGame> query = realm.where(StepClubGame.class)
                    .equalTo("gameId", model.getGameUid());

            StepClubGame oldGame = query.findFirst();
            if (oldGame != null) {
                RealmList<StepClubStage> oldStages = oldGame.getStages();

                for (StepClubStage stage : oldStages) {
                    // Rewards are deleted first because once the stages are gone their reward
                    // links can no longer be reached.
                    stage.getRewards().deleteAllFromRealm();
                }

                oldStages.deleteAllFromRealm();
            }
        }

        for (StepClubStage stage : stages) {
            RealmList<StepClubReward> rewards = realm.copyToRealm(stage).getRewards();

            for (StepClubReward reward : rewards) {
                realm.copyToRealm(reward);
            }
        }

        // Upserts by the primary key id.
        realm.copyToRealmOrUpdate(game);

        // The callback gets true when the saved game is the latest by startDate, or when no game
        // is found. For example, saving a game that starts before one already stored yields false.
        StepClubGame localGame = findLatest(realm);

        if (localGame == null) {
            if (callback == null) {
                return;
            }

            callback.onResult(true);
        } else {
            if (callback == null) {
                return;
            }

            callback.onResult(localGame.getId().equals(model.getUuid()));
        }
    }

    /**
     * Sets SEEN_RESULTS on every STARTED or LOCALLY_STARTED game except the one with the given id.
     */
    public void markOthersSeen(Realm realm, String id) {
        RealmQuery<StepClubGame> query = realm.where(StepClubGame.class)
                .equalTo("state", StepClubGameState.STARTED.name())
                .or()
                .equalTo("state", StepClubGameState.LOCALLY_STARTED.name());

        RealmResults<StepClubGame> games = query.findAll();
        for (StepClubGame game : games) {
            if (game.getId().equals(id)) {
                continue;
            }

            game.setState(StepClubGameState.SEEN_RESULTS.name());
        }
    }

    public StepClubGame findLatest(Realm realm) {
        RealmQuery<StepClubGame> query = realm.where(StepClubGame.class).sort("startDate");
        RealmResults<StepClubGame> games = query.findAll();

        // Sorted by start date, so the most recent game comes last
        if (!games.isEmpty()) {
            return games.last();
        }

        return null;
    }

    /**
     * Returns detached copies, newest end date first, so the list stays usable after the Realm is
     * closed.
     */
    public List<StepClubGame> findSeenResults(Realm realm) {
        RealmQuery<StepClubGame> query = realm.where(StepClubGame.class)
                .equalTo("state", StepClubGameState.SEEN_RESULTS.name())
                .sort("endDate", Sort.DESCENDING);

        return realm.copyFromRealm(query.findAll());
    }

    public StepClubGame findByEndDate(Realm realm, Date endDate) {
        RealmQuery<StepClubGame> query = realm.where(StepClubGame.class).equalTo("endDate", endDate);
        return query.findFirst();
    }

    /**
     * Does nothing when no game has that id. The game's stages are not deleted here.
     */
    public void deleteById(Realm realm, String id) {
        RealmQuery<StepClubGame> query = realm.where(StepClubGame.class).equalTo("id", id);
        StepClubGame game = query.findFirst();

        if (game != null) {
            game.deleteFromRealm();
        }
    }

    /**
     * Deletes records, rewards and stages before games, which leaves every step club table empty.
     */
    public void clearAll(Realm realm) {
        realm.where(StepClubRecord.class).findAll().deleteAllFromRealm();
        realm.where(StepClubReward.class).findAll().deleteAllFromRealm();
        realm.where(StepClubStage.class).findAll().deleteAllFromRealm();
        realm.where(StepClubGame.class).findAll().deleteAllFromRealm();
    }
}
