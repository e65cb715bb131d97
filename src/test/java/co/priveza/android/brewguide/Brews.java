package co.priveza.android.brewguide;

import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.BrewguideUser;
import co.priveza.android.brewguide.model.ParseBrew;
import co.priveza.android.brewguide.model.Step;

import com.parse.ParseException;
import com.parse.ParseObject;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Test brews with unique uuids, on the shared local Parse Server and in the local store. */
public final class Brews {
    private static final List<ParseObject> ROWS = new ArrayList<>();

    private Brews() {
    }

    public static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** A brew as read from a Parse row (recommended has no setter). */
    public static Brew brew(String userId, boolean isPublic, int recommended, String name) {
        ParseObject row = new ParseBrew();
        row.put(ParseBrew.UUID, unique("uuid-"));
        row.put(ParseBrew.USERID, userId);
        row.put(ParseBrew.IS_PUBLIC, isPublic);
        row.put(ParseBrew.RECOMMENDED, recommended);
        row.put(ParseBrew.COFFEE_NAME, name);
        row.put(ParseBrew.BREWER, "V60");
        row.put(ParseBrew.ROASTERY, "Roastery");
        row.put(ParseBrew.ROAST_LEVEL, "common.medium");
        return new Brew(row);
    }

    /** A brew with two steps, as AddBrewActivity writes it. */
    public static Brew twoStepBrew(String userId, boolean isPublic) {
        Brew brew = new Brew();
        brew.setUuid(unique("uuid-"));
        brew.setUserID(userId);
        brew.setPublic(isPublic);
        brew.setCoffeeName("Kenya AA");
        brew.setRoastery("Test Roasters");
        brew.setOrigin("Kenya");
        brew.setRoastLevel("Common.Light");
        brew.setBrewer(RuntimeEnvironment.getApplication().getString(R.string.brewer_v60));
        brew.setGrinder1("Common");
        brew.setGrinder2("Medium");
        brew.setTemperature(92);
        brew.setCoffeeAmount(18);
        brew.setWaterAmount(300);
        brew.setServingPeople(2);
        brew.setServingWeightGram(300);
        List<Step> steps = new ArrayList<>();
        for (Step.Type type : Arrays.asList(Step.Type.AMOUNT, Step.Type.TEXT)) {
            Step step = new Step();
            step.setIndex(steps.size());
            step.setStepType(type);
            step.setStepTitle(type == Step.Type.AMOUNT ? "Bloom" : "Enjoy");
            steps.add(step);
        }
        brew.setStepItems(steps);
        return brew;
    }

    /** Saves brew as a new server row, as the app does, and returns the row. */
    public static ParseObject onServer(Brew brew) throws ParseException {
        ParseObject row = brew.createParse(RuntimeEnvironment.getApplication());
        if (brew.getRecommended() != 0) {
            row.put(ParseBrew.RECOMMENDED, brew.getRecommended()); // set on the server, not by the app
        }
        return onServer(row);
    }

    /** Saves a new row; deleteServerRows deletes it again. */
    public static ParseObject onServer(ParseObject row) throws ParseException {
        row.save();
        ROWS.add(row);
        return row;
    }

    /** Saves a row again after a pause, so its updatedAt is surely later. */
    public static void saveLater(ParseObject row) throws Exception {
        Thread.sleep(20);
        row.save();
    }

    public static void deleteServerRows() throws ParseException {
        for (ParseObject row : ROWS) {
            row.delete();
        }
        ROWS.clear();
    }

    public static void clearStore() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (Class<? extends RealmObject> model : List.of(Brew.class, BrewguideUser.class)) {
            for (RealmObject object : realm.where(model).findAll()) {
                object.deleteFromRealm();
            }
        }
        realm.commitTransaction();
    }
}
