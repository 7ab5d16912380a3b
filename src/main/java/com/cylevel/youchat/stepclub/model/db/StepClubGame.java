/*
 * Holds a Realm-stored copy of one step club game, built from the in-memory game model by
 * fromModel and saved, together with its stages and their rewards, by the repository. endDate
 * receives the model's starts-at time, joinDate its ends-at time and balance its clock offset. The
 * state is kept as the enum constant's name, so repository queries can match it against
 * StepClubGameState names.
 */
package com.cylevel.youchat.stepclub.model.db;

import com.cylevel.youchat.stepclub.StepClubPlayer;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.List;

public class StepClubGame extends RealmObject {
    /**
     * The repository's copyToRealmOrUpdate overwrites an existing row that has the same id.
     */
    @PrimaryKey
    private String id;

    private String gameId;
    private Date startDate;
    private Date endDate;
    private Date joinDate;
    private Date resultDate;
    private String state;
    private long balance;
    private RealmList<StepClubStage> stages;

    public static StepClubGame fromModel(com.cylevel.youchat.stepclub.model.StepClubGame model) {
        StepClubGame game = new StepClubGame();

        game.id = model.getUuid();
        game.gameId = model.getGameUid();
        game.startDate = model.getCreatedAt();
        game.endDate = model.getStartsAt();
        game.joinDate = model.getEndsAt();
        game.balance = model.getClockOffset();

        List<StepClubPlayer> records = model.getParticipants();
        // The list is created even when the model has no participants, so callers can iterate the
        // stages without a null check.
        game.stages = new RealmList<StepClubStage>();
        if (records != null) {
            for (StepClubPlayer record : records) {
                game.getStages().add(StepClubStage.fromRecord(record));
            }
        }

        game.setState(model.getState().name());

        return game;
    }

    public Date getJoinDate() {
        return joinDate;
    }

    public String getGameId() {
        return gameId;
    }

    public String getId() {
        return id;
    }

    public long getBalance() {
        return balance;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getStartDate() {
        return startDate;
    }

    public RealmList<StepClubStage> getStages() {
        return stages;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getState() {
        return state;
    }
}
