/*
 * One source of steps for a player, holding a name, an id and a step amount, built from a stored
 * StepClubReward or from JSON.
 */
package com.cylevel.youchat.stepclub;

import org.json.JSONException;
import org.json.JSONObject;

import com.cylevel.youchat.stepclub.model.db.StepClubReward;

public class StepSource {

    private String name;
    private String id;
    private int steps;

    public static StepSource fromModel(StepClubReward reward) {
        StepSource sources = new StepSource();
        // The reward's kind becomes the name, and the reward's name becomes the id.
        sources.name = reward.getKind();
        sources.id = reward.getName();
        sources.steps = reward.getAmount();
        return sources;
    }

    public static StepSource fromJson(JSONObject jsonObject) throws JSONException {
        StepSource stepSource = new StepSource();
        // All three keys are required; a missing key, or a steps value that is not an integer,
        // throws JSONException.
        stepSource.name = jsonObject.getString("name");
        stepSource.id = jsonObject.getString("id");
        stepSource.steps = jsonObject.getInt("steps");
        return stepSource;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSteps() {
        return steps;
    }

}
