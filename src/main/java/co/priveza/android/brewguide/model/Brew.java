/*
 * Converts a brew between its Realm form and its Parse row. The ParseObject constructor reads a
 * server row into the fields: number() supplies defaults for missing numbers and url() keeps only
 * file URLs. createParse goes the other way, skipping null values through put() and uploading
 * bitmaps from imgs. The steps persist in brewStepsJson; getStepItems builds the cached list from
 * it lazily, and setStepItems updates both. copyBrew builds an unsaved copy that belongs to the
 * current user.
 */
package co.priveza.android.brewguide.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.parse.ParseFile;
import com.parse.ParseObject;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A brew guide, stored locally by uuid (a brew is stored before the server gives it an objectId)
 * and on Parse as a "Brewguide" row (ParseBrew's columns). Amounts are grams, temperature is
 * Celsius, and -9999 marks unset servings. Bookmark and history are local only. Steps are stored
 * as their JSON (brewStepsJson); photos go up from imgs and come back as URLs.
 */
public class Brew extends RealmObject implements Serializable {

    /**
     * Realm's primary key. For server rows it comes from the Parse uuid column; copyBrew generates
     * a random one.
     */
    @PrimaryKey
    private String uuid;
    /**
     * Stays null until the brew exists on Parse. createParse uses it to choose between a new row
     * and an update.
     */
    private String objectId;
    private String userID;
    private Date updatedAt;
    private boolean isPublic;
    private boolean isDeleted;
    /**
     * isBookMark and isHistory are never read from or written to the Parse row here, so a brew
     * built from a server row starts with both false.
     */
    private boolean isBookMark;
    private boolean isHistory;
    /**
     * Read from Parse but never sent by createParse, and the class has no setter for it.
     */
    private int recommended;
    private String coffeeName;
    private String roastery;
    private String origin;
    private String roastLevel;
    private String website;
    private String wordsFromRoastery;
    private String brewer;
    private String grindSettings;
    private String grinder1;
    private String grinder2;
    private float temperature;
    private float coffeeAmount;
    private float waterAmount;
    /**
     * -9999 is the default both for a new local brew and for a Parse row that lacks the column.
     */
    private int servingPeople = -9999;
    private float servingWeightGram = -9999;
    private String photo1Url;
    private String photo2Url;
    private String photo3Url;
    /**
     * The persisted form of the steps. stepItems is the parsed list cached from it.
     */
    private String brewStepsJson;

    /**
     * Realm does not store this field, so a brew read from Realm has it null until getStepItems
     * rebuilds it from brewStepsJson.
     */
    @Ignore
    private List<Step> stepItems;
    /** Three slots, null where there is no photo; only a brew being written carries them. */
    @Ignore
    private transient List<Bitmap> imgs;
    /** Section rows of a brew list are never stored. */
    @Ignore
    private boolean section;
    @Ignore
    private String title;

    public Brew() {
    }

    /**
     * A missing string column becomes null and a missing boolean becomes false. Temperature and
     * the two amounts default to 0, and the servings default to -9999.
     */
    public Brew(ParseObject parseObject) {
        objectId = parseObject.getObjectId();
        updatedAt = parseObject.getUpdatedAt();
        uuid = parseObject.getString(ParseBrew.UUID);
        userID = parseObject.getString(ParseBrew.USERID);
        isPublic = parseObject.getBoolean(ParseBrew.IS_PUBLIC);
        isDeleted = parseObject.getBoolean(ParseBrew.IS_DELETED);
        recommended = parseObject.getInt(ParseBrew.RECOMMENDED);
        coffeeName = parseObject.getString(ParseBrew.COFFEE_NAME);
        roastery = parseObject.getString(ParseBrew.ROASTERY);
        origin = parseObject.getString(ParseBrew.ORIGIN);
        roastLevel = parseObject.getString(ParseBrew.ROAST_LEVEL);
        website = parseObject.getString(ParseBrew.ROAST_WEBSITE);
        wordsFromRoastery = parseObject.getString(ParseBrew.WORDS_FROM_ROASTERY);
        brewer = parseObject.getString(ParseBrew.BREWER);
        grindSettings = parseObject.getString(ParseBrew.GRINDER);
        grinder1 = parseObject.getString(ParseBrew.GRINDER1);
        grinder2 = parseObject.getString(ParseBrew.GRINDER2);
        temperature = number(parseObject, ParseBrew.TEMPERATURE, 0);
        coffeeAmount = number(parseObject, ParseBrew.COFFEE_WEIGHT_GRAM, 0);
        waterAmount = number(parseObject, ParseBrew.WATER_WEIGHT_GRAM, 0);
        // The float is cast to int, which truncates: 2.7 becomes 2, and a missing column gives
        // -9999.
        servingPeople = (int) number(parseObject, ParseBrew.SERVINGS_PEOPLE, -9999);
        servingWeightGram = number(parseObject, ParseBrew.SERVINGS_WEIGHT_GRAM, -9999);
        photo1Url = url(parseObject.getParseFile(ParseBrew.PHOTO1));
        photo2Url = url(parseObject.getParseFile(ParseBrew.PHOTO2));
        photo3Url = url(parseObject.getParseFile(ParseBrew.PHOTO3));
        brewStepsJson = parseObject.getString(ParseBrew.BREW_STEPS_JSON);
    }

    /**
     * getNumber gives null for a missing key, and the unset value is returned in that case.
     */
    private static float number(ParseObject parseObject, String key, float unset) {
        Number number = parseObject.getNumber(key);
        return number == null ? unset : number.floatValue();
    }

    /**
     * Only the file's URL is kept; the photo data is not downloaded here.
     */
    private static String url(ParseFile file) {
        return file == null ? null : file.getUrl();
    }

    /**
     * The row to save: a new one while the brew has no objectId, else the existing row with these
     * values. Photos in imgs go up as new files; a slot without one keeps the row's photo.
     * recommended is left to the server: the recommended query takes every row that has it set.
     */
    public ParseObject createParse(Context context) {
        // createWithoutData gives an object that carries the existing objectId, so saving it
        // updates that row instead of adding a new one.
        ParseBrew parseBrew = objectId == null ? new ParseBrew() : ParseObject.createWithoutData(ParseBrew.class, objectId);
        // put skips null values. On an existing row, a null field leaves the server's value in
        // place instead of clearing it.
        put(parseBrew, ParseBrew.UUID, uuid);
        put(parseBrew, ParseBrew.USERID, userID);
        put(parseBrew, ParseBrew.IS_PUBLIC, isPublic);
        put(parseBrew, ParseBrew.IS_DELETED, isDeleted);
        put(parseBrew, ParseBrew.COFFEE_NAME, coffeeName);
        put(parseBrew, ParseBrew.ROASTERY, roastery);
        put(parseBrew, ParseBrew.ORIGIN, origin);
        put(parseBrew, ParseBrew.ROAST_LEVEL, roastLevel);
        put(parseBrew, ParseBrew.ROAST_WEBSITE, website);
        put(parseBrew, ParseBrew.WORDS_FROM_ROASTERY, wordsFromRoastery);
        put(parseBrew, ParseBrew.BREWER, brewer);
        put(parseBrew, ParseBrew.GRINDER, grindSettings);
        put(parseBrew, ParseBrew.GRINDER1, grinder1);
        put(parseBrew, ParseBrew.GRINDER2, grinder2);
        // Primitive fields are boxed and are therefore always sent, including 0 and -9999.
        put(parseBrew, ParseBrew.TEMPERATURE, temperature);
        put(parseBrew, ParseBrew.COFFEE_WEIGHT_GRAM, coffeeAmount);
        put(parseBrew, ParseBrew.WATER_WEIGHT_GRAM, waterAmount);
        put(parseBrew, ParseBrew.SERVINGS_PEOPLE, servingPeople);
        put(parseBrew, ParseBrew.SERVINGS_WEIGHT_GRAM, servingWeightGram);
        // The step JSON is rebuilt from the current step list rather than taken from
        // brewStepsJson, so in-place edits to that list are included in the upload.
        put(parseBrew, ParseBrew.BREW_STEPS_JSON, stepsJson(getStepItems()));
        String[] photoKeys = {ParseBrew.PHOTO1, ParseBrew.PHOTO2, ParseBrew.PHOTO3};
        // The loop is bounded by both sizes: an imgs list of 5 uploads only the first 3, and an
        // empty list uploads none.
        for (int i = 0; i < getImgs().size() && i < photoKeys.length; i++) {
            if (getImgs().get(i) != null) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Each bitmap is compressed to JPEG at quality 90 of 100 in memory, then wrapped
                // in a ParseFile named after its column key plus ".jpg".
                getImgs().get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                parseBrew.put(photoKeys[i], new ParseFile(photoKeys[i] + ".jpg", jpeg.toByteArray()));
            }
        }
        return parseBrew;
    }

    /**
     * Writes the value only when it is not null, so the row keeps any value it already had for
     * that key.
     */
    private static void put(ParseObject parseObject, String key, Object value) {
        if (value != null) {
            parseObject.put(key, value);
        }
    }

    /**
     * A new private brew of the current user with brew's content and steps, not yet on the server,
     * in the user's history. Photos stay with the original.
     */
    public static Brew copyBrew(Brew brew, Context context) {
        // The copy has no objectId, so createParse makes a new row for it. isPublic and isDeleted
        // are false, recommended is 0, and there are no photo URLs.
        Brew copy = new Brew();
        copy.uuid = UUID.randomUUID().toString();
        copy.userID = new AccountPreference(context).getUserId();
        copy.isHistory = true;
        copy.coffeeName = brew.coffeeName;
        copy.roastery = brew.roastery;
        copy.origin = brew.origin;
        copy.roastLevel = brew.roastLevel;
        copy.website = brew.website;
        copy.wordsFromRoastery = brew.wordsFromRoastery;
        copy.brewer = brew.brewer;
        copy.grindSettings = brew.grindSettings;
        copy.grinder1 = brew.grinder1;
        copy.grinder2 = brew.grinder2;
        copy.temperature = brew.temperature;
        copy.coffeeAmount = brew.coffeeAmount;
        copy.waterAmount = brew.waterAmount;
        copy.servingPeople = brew.servingPeople;
        copy.servingWeightGram = brew.servingWeightGram;
        // setStepItems stores the list reference it is given, so the copy and the original share
        // the same Step objects. brewStepsJson is serialized at this point.
        copy.setStepItems(brew.getStepItems());
        return copy;
    }

    /**
     * Step.toJson throws JSONException for a non-finite amount, such as NaN. That exception is
     * rethrown here unchecked as IllegalStateException.
     */
    private static String stepsJson(List<Step> steps) {
        try {
            JSONArray array = new JSONArray();
            for (Step step : steps) {
                array.put(step.toJson());
            }
            return array.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rebuilt from brewStepsJson after a copy out of Realm or a read from Parse. */
    public List<Step> getStepItems() {
        // Built once per instance and cached. A null or "[]" value gives an empty list, and
        // malformed JSON throws IllegalStateException naming the uuid.
        if (stepItems == null) {
            stepItems = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(brewStepsJson == null ? "[]" : brewStepsJson);
                for (int i = 0; i < array.length(); i++) {
                    stepItems.add(new Step(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                throw new IllegalStateException("brewStepsJson of " + uuid, e);
            }
        }
        return stepItems;
    }

    public void setStepItems(List<Step> stepItems) {
        this.stepItems = stepItems;
        // The JSON is rewritten immediately, so brewStepsJson matches the list as it is at this
        // call. Later in-place edits to the list reach brewStepsJson only through another
        // setStepItems call.
        brewStepsJson = stepsJson(stepItems);
    }

    public List<Bitmap> getImgs() {
        // Never returns null. An empty list means createParse has no photos to upload.
        if (imgs == null) {
            imgs = new ArrayList<>();
        }
        return imgs;
    }

    public void setImgs(List<Bitmap> imgs) {
        this.imgs = imgs;
    }

    public boolean isSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isBookMark() {
        return isBookMark;
    }

    public void setBookMark(boolean isBookMark) {
        this.isBookMark = isBookMark;
    }

    public boolean isHistory() {
        return isHistory;
    }

    public void setHistory(boolean isHistory) {
        this.isHistory = isHistory;
    }

    public int getRecommended() {
        return recommended;
    }

    public String getCoffeeName() {
        return coffeeName;
    }

    public void setCoffeeName(String coffeeName) {
        this.coffeeName = coffeeName;
    }

    public String getRoastery() {
        return roastery;
    }

    public void setRoastery(String roastery) {
        this.roastery = roastery;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getRoastLevel() {
        return roastLevel;
    }

    public void setRoastLevel(String roastLevel) {
        this.roastLevel = roastLevel;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWordsFromRoastery() {
        return wordsFromRoastery;
    }

    public void setWordsFromRoastery(String wordsFromRoastery) {
        this.wordsFromRoastery = wordsFromRoastery;
    }

    public String getBrewer() {
        return brewer;
    }

    public void setBrewer(String brewer) {
        this.brewer = brewer;
    }

    public void setGrindSettings(String grindSettings) {
        this.grindSettings = grindSettings;
    }

    public String getGrinder1() {
        return grinder1;
    }

    public void setGrinder1(String grinder1) {
        this.grinder1 = grinder1;
    }

    public String getGrinder2() {
        return grinder2;
    }

    public void setGrinder2(String grinder2) {
        this.grinder2 = grinder2;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getCoffeeAmount() {
        return coffeeAmount;
    }

    public void setCoffeeAmount(float coffeeAmount) {
        this.coffeeAmount = coffeeAmount;
    }

    public float getWaterAmount() {
        return waterAmount;
    }

    public void setWaterAmount(float waterAmount) {
        this.waterAmount = waterAmount;
    }

    public int getServingPeople() {
        return servingPeople;
    }

    public void setServingPeople(int servingPeople) {
        this.servingPeople = servingPeople;
    }

    public float getServingWeightGram() {
        return servingWeightGram;
    }

    public void setServingWeightGram(float servingWeightGram) {
        this.servingWeightGram = servingWeightGram;
    }

    public String getPhoto1Url() {
        return photo1Url;
    }

    public String getPhoto2Url() {
        return photo2Url;
    }

    public String getPhoto3Url() {
        return photo3Url;
    }
}
