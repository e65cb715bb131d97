/*
 * Models one brew step and its JSON form. Brew parses each object of its brewStepsJson array with
 * the package-private JSONObject constructor and writes each one back with toJson. SOUND_NAMES
 * links sound ids to string resources: stringId2SoundId maps a picked name to its id, and
 * soundName turns a stored id back into display text for the getAlertSound getters that take a
 * Context.
 */
package co.priveza.android.brewguide.model;

import android.content.Context;

import co.priveza.android.brewguide.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One timed step of a brew. A brew keeps its steps as a JSON array (Parse column brewStepsJson),
 * one object per step with the field names below as keys. Sound ids count from 1 in the order of
 * getOptionsResourceIdArr(); 0 means no sound.
 */
public class Step implements Serializable {

    public enum Type {
        AMOUNT, DURATION, AMOUNT_DURATION, FLOWRATE_INDICATOR, TEXT
    }

    public enum SubType {
        COFFEE, WATER, POUR, STIR, PRESS, WAIT
    }

    /**
     * Position i holds the name of sound id i + 1: id 1 is high_voice, 2 is low_voice and 3 is
     * high_and_low_voice.
     */
    private static final int[] SOUND_NAMES = {R.string.high_voice, R.string.low_voice, R.string.high_and_low_voice};

    private int index;
    private Type stepType;
    private SubType stepSubType;
    private String stepTitle;
    private String description;
    private float amount;
    private int duration;
    private int alertSound0;
    private int alertSound1;
    private int autoPause0;
    private int autoPause1;

    public Step() {
    }

    /**
     * The index, amount, duration, alert and auto-pause keys are required, and a missing one
     * throws JSONException. An unknown type name makes valueOf throw IllegalArgumentException
     * instead, which Brew.getStepItems does not catch.
     */
    Step(JSONObject json) throws JSONException {
        index = json.getInt("index");
        // toJson puts null for an unset type, and putting null removes the key. The has() check
        // therefore reads a missing key back as null.
        stepType = json.has("stepType") ? Type.valueOf(json.getString("stepType")) : null;
        stepSubType = json.has("stepSubType") ? SubType.valueOf(json.getString("stepSubType")) : null;
        // optString with a null fallback returns null when the key is absent, which is how toJson
        // records a null title or description.
        stepTitle = json.optString("stepTitle", null);
        description = json.optString("description", null);
        amount = (float) json.getDouble("amount");
        duration = json.getInt("duration");
        alertSound0 = json.getInt("alertSound0");
        alertSound1 = json.getInt("alertSound1");
        autoPause0 = json.getInt("autoPause0");
        autoPause1 = json.getInt("autoPause1");
    }

    JSONObject toJson() throws JSONException {
        // The null type, title and description values drop their keys from the object; the
        // constructor treats those keys as optional.
        return new JSONObject()
                .put("index", index)
                .put("stepType", stepType == null ? null : stepType.name())
                .put("stepSubType", stepSubType == null ? null : stepSubType.name())
                .put("stepTitle", stepTitle)
                .put("description", description)
                .put("amount", amount)
                .put("duration", duration)
                .put("alertSound0", alertSound0)
                .put("alertSound1", alertSound1)
                .put("autoPause0", autoPause0)
                .put("autoPause1", autoPause1);
    }

    /** The names of the sounds a step can play, as string resource ids. */
    public static int[] getOptionsResourceIdArr() {
        return SOUND_NAMES;
    }

    /** The sound id of a sound name from getOptionsResourceIdArr(), 0 for any other id. */
    public static int stringId2SoundId(int stringResId) {
        // A linear search by position. For example, R.string.low_voice returns 2, and any other
        // resource id returns 0, meaning no sound.
        for (int i = 0; i < SOUND_NAMES.length; i++) {
            if (SOUND_NAMES[i] == stringResId) {
                return i + 1;
            }
        }
        return 0;
    }

    private static String soundName(Context context, int soundId) {
        // Ids outside 1 to SOUND_NAMES.length, such as 0 or 4, give an empty string. Id 2 gives
        // the low_voice text.
        return soundId > 0 && soundId <= SOUND_NAMES.length ? context.getString(SOUND_NAMES[soundId - 1]) : "";
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Type getStepType() {
        return stepType;
    }

    public void setStepType(Type stepType) {
        this.stepType = stepType;
    }

    public SubType getStepSubType() {
        return stepSubType;
    }

    public void setStepSubType(SubType stepSubType) {
        this.stepSubType = stepSubType;
    }

    public String getStepTitle() {
        return stepTitle;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getAlertSound0() {
        return alertSound0;
    }

    public String getAlertSound0(Context context) {
        return soundName(context, alertSound0);
    }

    public void setAlertSound0(int alertSound0) {
        this.alertSound0 = alertSound0;
    }

    public int getAlertSound1() {
        return alertSound1;
    }

    public String getAlertSound1(Context context) {
        return soundName(context, alertSound1);
    }

    public void setAlertSound1(int alertSound1) {
        this.alertSound1 = alertSound1;
    }

    public int getAutoPause0() {
        return autoPause0;
    }

    public void setAutoPause0(int autoPause0) {
        this.autoPause0 = autoPause0;
    }

    public int getAutoPause1() {
        return autoPause1;
    }

    public void setAutoPause1(int autoPause1) {
        this.autoPause1 = autoPause1;
    }
}
