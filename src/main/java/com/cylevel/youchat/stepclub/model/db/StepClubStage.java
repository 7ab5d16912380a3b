/*
 * Stores one stage of a game as a Realm object, built from a player record together with one
 * reward for each step source of that player.
 */
package com.cylevel.youchat.stepclub.model.db;

import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.StepSource;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public class StepClubStage extends RealmObject {
    private String name;
    private int order;
    private int steps;
    private long duration;
    private RealmList<StepClubReward> rewards;

    /**
     * Fields map across names: name takes the member id, duration the step count, order the abey
     * amount and steps the position.
     */
    public static StepClubStage fromRecord(StepClubPlayer record) {
        StepClubStage stage = new StepClubStage();

        stage.name = record.getMemberId();
        stage.duration = record.getSteps();
        stage.order = record.getAbeyAmount();
        stage.steps = record.getPosition();
        stage.rewards = new RealmList<StepClubReward>();

        // The record's source list must not be null, since it is iterated without a check.
        List<StepSource> sources = record.getSources();
        for (StepSource source : sources) {
            stage.getRewards().add(StepClubReward.fromReward(source));
        }

        return stage;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public int getSteps() {
        return steps;
    }

    public RealmList<StepClubReward> getRewards() {
        return rewards;
    }

    public long getDuration() {
        return duration;
    }
}
