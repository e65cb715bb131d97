/*
 * Stores and reads BrewguideUser records in a Realm instance passed in by the caller. Records are
 * looked up by objectId for insert, lookup and delete. Reads return detached copies made by
 * copyFromRealm, and each write runs in its own transaction.
 */
package co.priveza.android.brewguide.dao;

import co.priveza.android.brewguide.model.BrewguideUser;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class BrewguideUserDao {

    private Realm realm;

    public BrewguideUserDao(Realm realm) {
        this.realm = realm;
    }

    /**
     * Insert-if-absent: a user whose objectId is already stored is skipped without notice and the
     * stored row stays unchanged; use update to overwrite it.
     */
    public void insert(BrewguideUser user) {
        if (!isExsist(user.getObjectId())) {
            realm.beginTransaction();
            realm.copyToRealm(user);
            realm.commitTransaction();
        }
    }

    /**
     * No sorting is applied, so the order is whatever Realm returns.
     */
    public List<BrewguideUser> getAll() {
        List<BrewguideUser> userList = new ArrayList<>();
        userList.addAll(realm.copyFromRealm(
                realm.where(BrewguideUser.class)
                        .findAll()
        ));

        return userList;
    }

    public BrewguideUser getByObjectId(String objectId) {
        return realm.copyFromRealm(realm.where(BrewguideUser.class)
                .equalTo("objectId", objectId)
                .findFirst());
    }

    /**
     * Newest by updatedAt; the null check returns null for an empty table instead of copying a
     * missing row.
     */
    public BrewguideUser getLatest() {
        BrewguideUser user = realm.where(BrewguideUser.class)
                .sort("updatedAt", Sort.DESCENDING)
                .findFirst();
        return ((user == null) ? null : realm.copyFromRealm(user));
    }

    public boolean isExsist(String objectId) {
        boolean isExsist = false;

        BrewguideUser user = realm.where(BrewguideUser.class)
                .equalTo("objectId", objectId)
                .findFirst();

        if (user != null) {
            isExsist = true;
        }
        return isExsist;
    }

    /**
     * Matches the userId field, which differs from the objectId used by the other lookups.
     */
    public boolean isExsistByUserId(String userId) {
        boolean isExsist = false;

        BrewguideUser user = realm.where(BrewguideUser.class)
                .equalTo("userId", userId)
                .findFirst();

        if (user != null) {
            isExsist = true;
        }
        return isExsist;
    }

    /**
     * Upsert by primary key; the returned object is managed by this Realm, not a detached copy, so
     * changing it needs a transaction.
     */
    public BrewguideUser update(BrewguideUser user) {
        realm.beginTransaction();
        BrewguideUser new_user = realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        return new_user;
    }

    public void delete(String objectId) {
        BrewguideUser user = realm.where(BrewguideUser.class)
                .equalTo("objectId", objectId)
                .findFirst();

        realm.beginTransaction();
        user.deleteFromRealm();
        realm.commitTransaction();
    }
}
