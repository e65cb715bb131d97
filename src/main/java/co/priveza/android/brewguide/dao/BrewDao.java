/*
 * Reads and writes Brew records in a Realm instance passed in by the caller and used for every
 * call. Writes go through insert, updateBrew and deleteBrew, and each wraps its change in its own
 * begin/commit transaction. Reads run a Realm query and copy the rows out with copyFromRealm, so
 * callers get detached objects they can keep or edit without a transaction. Most lists are then
 * sorted in memory with the comparator from BrewSortHelper. The search methods reuse those list
 * methods and filter the copies in Java.
 */
package co.priveza.android.brewguide.dao;

import android.util.Log;

import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.BrewSortHelper;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dao class encapsulates all database operations for Brew class in realm database.
 * This helps to separate concerns of database access.
 */
public class BrewDao {

    /**
     * Shared by every method and never closed here, so the caller must keep it open while the DAO
     * is in use and close it afterwards; Realm instances are bound to the thread that opened them.
     */
    private Realm realm;

    public BrewDao(Realm realm) {
        this.realm = realm;
    }

    /**
     * Upsert: copyToRealmOrUpdate adds a new row or overwrites the row with the same primary key,
     * so inserting the same brew twice leaves one row. This is the same write as updateBrew, but
     * the managed result is dropped.
     */
    public void insert(Brew brew) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(brew);
        realm.commitTransaction();
    }

    /**
     * Sorting runs on the detached copy, so the final order comes only from BrewSortHelper's
     * comparator and not from the database.
     */
    public List<Brew> getAllBrews() {
        List<Brew> brewList = new ArrayList<>();
        brewList.addAll(realm.copyFromRealm(
                realm.where(Brew.class)
                        .findAll()
        ));
        Collections.sort(brewList, BrewSortHelper.CreateCoffeeNameComparator());
        return brewList;
    }

    /**
     * A brew counts as not recommended only when recommended is exactly 0; any other value,
     * negatives included, counts as recommended here and in the other recommended queries.
     */
    public List<Brew> getAllBrewsExceptRecommended() {
        List<Brew> brewList = new ArrayList<>();
        brewList.addAll(realm.copyFromRealm(
                realm.where(Brew.class)
                        .equalTo("recommended", 0)
                        .findAll()
        ));
        Collections.sort(brewList, BrewSortHelper.CreateCoffeeNameComparator());
        return brewList;
    }

    /**
     * Unlike the other lists, this one is not re-sorted in Java. Order comes from the query,
     * highest recommended value first: values 3, 1, 2 come back as 3, 2, 1, and
     * searchRecommendBrews keeps that order.
     */
    public List<Brew> getRecommendedBrews() {
        List<Brew> brewList = new ArrayList<>();
        brewList.addAll(realm.copyFromRealm(
                realm.where(Brew.class)
                        .notEqualTo("recommended", 0)
                        .sort("recommended", Sort.DESCENDING)
                        .findAll()
        ));
        return brewList;
    }

    public List<Brew> getPublicBrews() {
        List<Brew> brewList = new ArrayList<>();
        brewList.addAll(realm.copyFromRealm(
                realm.where(Brew.class)
                        .equalTo("isPublic", true)
                        .findAll()
        ));
        Collections.sort(brewList, BrewSortHelper.CreateCoffeeNameComparator());
        return brewList;
    }

    /**
     * The group makes the OR one condition in a single query, so a brew that is both public and
     * recommended (isPublic true, recommended 2) appears once, not twice.
     */
    public List<Brew> getPublicAndRecommendedBrews() {
        List<Brew> brewList = new ArrayList<>();

        brewList.addAll(realm.copyFromRealm(
                realm.where(Brew.class)
                        .beginGroup()
                        .equalTo("isPublic", true)
                        .or()
                        .notEqualTo("recommended", 0)
                        .endGroup()
                        .findAll()
        ));
        Collections.sort(brewList, BrewSortHelper.CreateCoffeeNameComparator());
        return brewList;
    }

    /**
     * Only brews whose isHistory flag is true, in comparator order.
     */
    public List<Brew> getHistoryBrews() {
        List<Brew> brewList = new ArrayList<>();
        brewList.addAll(realm.copyFromRealm(
                realm.where(Brew.class)
                        .equalTo("isHistory", true)
                        .findAll()
        ));
        Collections.sort(brewList, BrewSortHelper.CreateCoffeeNameComparator());
        return brewList;
    }

    /**
     * Only brews whose isBookMark flag is true, in comparator order.
     */
    public List<Brew> getBookMarkBrews() {
        List<Brew> brewList = new ArrayList<>();
        brewList.addAll(realm.copyFromRealm(
                realm.where(Brew.class)
                        .equalTo("isBookMark", true)
                        .findAll()
        ));
        Collections.sort(brewList, BrewSortHelper.CreateCoffeeNameComparator());
        return brewList;
    }

    /**
     * Exact match on userID using Realm's default case-sensitive comparison; a brew with a
     * different case in its userID is not returned.
     */
    public List<Brew> getMyBrews(String userID) {
        List<Brew> brewList = new ArrayList<>();
        brewList.addAll(realm.copyFromRealm(
                realm.where(Brew.class)
                        .equalTo("userID", userID)
                        .findAll()
        ));
        Collections.sort(brewList, BrewSortHelper.CreateCoffeeNameComparator());
        return brewList;
    }

    /**
     * Runs two queries: isExsist first, so that an unknown uuid returns null instead of handing a
     * missing row to copyFromRealm.
     */
    public Brew getBrew(String id) {
        Brew brew = null;
        if (isExsist(id)) {
            brew = realm.copyFromRealm(realm.where(Brew.class)
                    .equalTo("uuid", id)
                    .findFirst());
        }
        return brew;
    }

    /**
     * Looks up by objectId rather than uuid and returns a detached copy of the first match.
     */
    public Brew getBrewByObjectId(String id) {
        return realm.copyFromRealm(realm.where(Brew.class)
                .equalTo("objectId", id)
                .findFirst());
    }

    /**
     * Newest by updatedAt across all brews, whatever their flags.
     */
    public Brew getLatestBrew() {
        return realm.copyFromRealm(realm.where(Brew.class)
                .sort("updatedAt", Sort.DESCENDING)
                .findFirst());
    }

    /**
     * Get latest brew from Brew that marked recommended.
     *
     * @return a detached copy of the latest recommended brew, or null if there is none
     */
    public Brew getLatestRecommendedBrew() {
        Brew brew = realm.where(Brew.class)
                .notEqualTo("recommended", 0)
                .sort("updatedAt", Sort.DESCENDING)
                .findFirst();
        if (brew != null) {
            return realm.copyFromRealm(brew);
        }
        return null;
    }

    /**
     * Existence test only; the found row is not copied, which keeps this cheaper than getBrew, and
     * getBrew uses it as its guard.
     */
    public boolean isExsist(String id) {
        boolean isExsist = false;

        Brew brew = realm.where(Brew.class)
                .equalTo("uuid", id)
                .findFirst();

        if (brew != null) {
            isExsist = true;
        }
        return isExsist;
    }

    /**
     * Same test as isExsist, but on the objectId field.
     */
    public boolean isExsistByObjectId(String objectId) {
        boolean isExsist = false;

        Brew brew = realm.where(Brew.class)
                .equalTo("objectId", objectId)
                .findFirst();

        if (brew != null) {
            isExsist = true;
        }
        return isExsist;
    }

    /**
     * The query must already be lower-cased by the caller. Each of the four fields is lower-cased
     * here, so matching ignores case: query "kenya" matches coffee name "Kenya AA". An empty query
     * matches every brew, because every string contains "".
     */
    private boolean isContainsQuery(Brew brew, String query) {
        if (brew.getCoffeeName().toLowerCase().contains(query)
                || brew.getBrewer().toLowerCase().contains(query)
                || brew.getRoastery().toLowerCase().contains(query)
                || brew.getRoastLevel().toLowerCase().contains(query)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lower-cases the query once, loads the full sorted list with getAllBrews and keeps the brews
     * that isContainsQuery accepts, so results keep that list's order. The other search methods
     * take the same steps over a different base list.
     */
    public List<Brew> searchBrews(String query) {
        query = query.toLowerCase();
        List<Brew> brewList = new ArrayList<>();
        List<Brew> returnBrewList = new ArrayList<>();
        brewList.addAll(getAllBrews());

        for (int i = 0; i != brewList.size(); i++) {
            Brew brew = brewList.get(i);
            if (isContainsQuery(brew, query)) {
                returnBrewList.add(brew);
            }
        }
        return returnBrewList;
    }

    /**
     * Filters the public-or-recommended list, so results are in comparator order.
     */
    public List<Brew> searchRecommendAndPublicBrews(String query) {
        query = query.toLowerCase();
        List<Brew> brewList = new ArrayList<>();
        List<Brew> returnBrewList = new ArrayList<>();
        brewList.addAll(getPublicAndRecommendedBrews());

        for (int i = 0; i != brewList.size(); i++) {
            Brew brew = brewList.get(i);
            if (isContainsQuery(brew, query)) {
                returnBrewList.add(brew);
            }
        }
        return returnBrewList;
    }

    /**
     * Filters the recommended list, so results stay in highest-recommended-first order.
     */
    public List<Brew> searchRecommendBrews(String query) {
        query = query.toLowerCase();
        List<Brew> brewList = new ArrayList<>();
        List<Brew> returnBrewList = new ArrayList<>();
        brewList.addAll(getRecommendedBrews());

        for (int i = 0; i != brewList.size(); i++) {
            Brew brew = brewList.get(i);
            if (isContainsQuery(brew, query)) {
                returnBrewList.add(brew);
            }
        }
        return returnBrewList;
    }

    /**
     * Filters the history list, in comparator order.
     */
    public List<Brew> searchMyHistoryBrews(String query) {
        query = query.toLowerCase();
        List<Brew> brewList = new ArrayList<>();
        List<Brew> returnBrewList = new ArrayList<>();
        brewList.addAll(getHistoryBrews());

        for (int i = 0; i != brewList.size(); i++) {
            Brew brew = brewList.get(i);
            if (isContainsQuery(brew, query)) {
                returnBrewList.add(brew);
            }
        }
        return returnBrewList;
    }

    /**
     * Filters the bookmark list, in comparator order.
     */
    public List<Brew> searchBookMarkBrews(String query) {
        query = query.toLowerCase();
        List<Brew> brewList = new ArrayList<>();
        List<Brew> returnBrewList = new ArrayList<>();
        brewList.addAll(getBookMarkBrews());

        for (int i = 0; i != brewList.size(); i++) {
            Brew brew = brewList.get(i);
            if (isContainsQuery(brew, query)) {
                returnBrewList.add(brew);
            }
        }
        return returnBrewList;
    }

    /**
     * Filters only brews whose userID matches exactly; the query text itself is matched ignoring
     * case.
     */
    public List<Brew> searchMyBrews(String userID, String query) {
        query = query.toLowerCase();
        List<Brew> brewList = new ArrayList<>();
        List<Brew> returnBrewList = new ArrayList<>();
        brewList.addAll(getMyBrews(userID));

        for (int i = 0; i != brewList.size(); i++) {
            Brew brew = brewList.get(i);
            if (isContainsQuery(brew, query)) {
                returnBrewList.add(brew);
            }
        }
        return returnBrewList;
    }

    /**
     * Same upsert as insert, but it returns the managed object from copyToRealmOrUpdate. That
     * object stays tied to this Realm, unlike the detached copies the read methods return, so any
     * later change to it needs a transaction.
     */
    public Brew updateBrew(Brew brew) {
        realm.beginTransaction();
        Brew new_brew = realm.copyToRealmOrUpdate(brew);
        realm.commitTransaction();

        return new_brew;
    }

    /**
     * Deletes the brew with the given uuid from the local database, if present.
     *
     * @param id uuid of the brew
     */
    public void deleteBrew(String id) {
        // The lookup runs outside a transaction, and a transaction opens only when a row exists,
        // so an unknown uuid only logs a warning and writes nothing.
        Brew brew = realm.where(Brew.class).equalTo("uuid", id).findFirst();
        if (brew != null) {
            realm.beginTransaction();
            brew.deleteFromRealm();
            realm.commitTransaction();
        } else {
            Log.w("BrewDao deleteBrew", "Can not delete a null object");
        }
    }
}
