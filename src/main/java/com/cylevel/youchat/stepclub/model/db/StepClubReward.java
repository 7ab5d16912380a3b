/*
 * Stores one reward of a stage as a Realm object copied from a step source: name holds the source
 * id, kind holds the source name and amount holds its step count.
 */
package com.cylevel.youchat.stepclub.model.db;

import com.cylevel.youchat.stepclub.StepSource;

import io.realm.RealmObject;

public class StepClubReward extends RealmObject {
    private String name;
    private String kind;
    private int amount;

    public static StepClubReward fromReward(StepSource source) {
        StepClubReward reward = new StepClubReward();

        reward.name = source.getId();
        reward.kind = source.getName();
        reward.amount = source.getSteps();

        return reward;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public int getAmount() {
        return amount;
    }
}
