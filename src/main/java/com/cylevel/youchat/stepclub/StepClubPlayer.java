/*
 * Value object for one player in a step club game: member id, step count, position, joined flag,
 * an abeyAmount and a list of step sources. The constructor is private, so instances come only
 * from a stored StepClubStage, from explicit values, or from a JSON object.
 */
package com.cylevel.youchat.stepclub;

import com.cylevel.youchat.stepclub.model.db.StepClubReward;
import com.cylevel.youchat.stepclub.model.db.StepClubStage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepClubPlayer {

    private String memberId;
    private int position;
    private int steps;
    private boolean joined;
    private int abeyAmount;

    private List<StepSource> sources = new ArrayList<>();

    private StepClubPlayer(String memberId, int steps) {
        this.memberId = memberId;
        this.steps = steps;
    }

    public static StepClubPlayer fromModel(StepClubStage stage) {
        // Mapping: the stage name becomes the member id, the duration cast to int becomes steps,
        // the stage steps become position and the order becomes abeyAmount; joined stays false.
        StepClubPlayer player = new StepClubPlayer(stage.getName(), (int) stage.getDuration());
        player.position = stage.getSteps();
        player.abeyAmount = stage.getOrder();

        for (StepClubReward reward : stage.getRewards()) {
            player.sources.add(StepSource.fromModel(reward));
        }

        return player;
    }

    public static StepClubPlayer create(String memberId, int steps, boolean joined, int abeyAmount, Integer play) {
        StepClubPlayer stepClubPlayer = new StepClubPlayer(memberId, steps);
        stepClubPlayer.joined = joined;
        stepClubPlayer.abeyAmount = abeyAmount;
        // play is unboxed, so passing null throws NullPointerException.
        stepClubPlayer.position = play;
        return stepClubPlayer;
    }

    public static StepClubPlayer fromJson(JSONObject jsonObject) throws JSONException {
        // steps and member_id are required and throw JSONException when absent; the long steps
        // value is cast to int.
        long steps = jsonObject.getLong("steps");
        String memberId = jsonObject.getString("member_id");
        StepClubPlayer stepClubPlayer = new StepClubPlayer(memberId, (int) steps);
        // pos and abey_amount default to 0 when missing.
        stepClubPlayer.position = jsonObject.optInt("pos");
        stepClubPlayer.abeyAmount = jsonObject.optInt("abey_amount");

        // sources is optional, but every entry must carry name, id and steps, or parsing of the
        // whole player fails.
        JSONArray sources = jsonObject.optJSONArray("sources");
        if (sources != null) {
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.getJSONObject(i);
                StepSource stepSource = StepSource.fromJson(source);
                stepClubPlayer.sources.add(stepSource);
            }
        }

        return stepClubPlayer;
    }

    public int getAbeyAmount() {
        return abeyAmount;
    }

    /**
     * Stores the caller's list itself rather than a copy.
     */
    public void setSources(List<StepSource> sources) {
        this.sources = sources;
    }

    public String getMemberId() {
        return memberId;
    }

    public int getPosition() {
        return position;
    }

    public List<StepSource> getSources() {
        // Returns the internal list, so changes made by the caller affect this player.
        return sources;
    }

    public int getSteps() {
        return steps;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof StepClubPlayer)) return false;

        StepClubPlayer that = (StepClubPlayer) obj;
        // Players are equal when member id and steps match; position, sources and the other fields
        // are ignored. A null memberId on this side throws.
        return this.memberId.equals(that.memberId) && this.steps == that.steps;
    }

    public boolean isJoined() {
        return joined;
    }
}
