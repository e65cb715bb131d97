/*
 * Stores and reads Video records in a Realm instance passed in by the caller. Records are looked
 * up by objectId or by the newest updatedAt. Reads return detached copies made by copyFromRealm,
 * and each write runs in its own transaction.
 */
package co.priveza.android.brewguide.dao;

import co.priveza.android.brewguide.model.Video;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class VideoDao {

    private Realm realm;

    public VideoDao(Realm realm) {
        this.realm = realm;
    }

    /**
     * Plain copyToRealm with no existence check first, unlike BrewguideUserDao.insert; use update
     * to add or overwrite by primary key.
     */
    public void insert(Video video) {
        realm.beginTransaction();
        realm.copyToRealm(video);
        realm.commitTransaction();
    }

    /**
     * No sorting is applied, so the order is whatever Realm returns.
     */
    public List<Video> getAll() {
        List<Video> videos = new ArrayList<>();
        videos.addAll(realm.copyFromRealm(
                realm.where(Video.class)
                        .findAll()
        ));

        return videos;
    }

    public Video getByObjectId(String objectId) {
        return realm.copyFromRealm(realm.where(Video.class)
                .equalTo("objectId", objectId)
                .findFirst());
    }

    public Video getLatest() {
        Video video = realm.copyFromRealm(realm.where(Video.class)
                .sort("updatedAt", Sort.DESCENDING)
                .findFirst());
        return video;
    }

    public boolean isExsist(String objectId) {
        boolean isExsist = false;

        Video video = realm.where(Video.class)
                .equalTo("objectId", objectId)
                .findFirst();

        if (video != null) {
            isExsist = true;
        }
        return isExsist;
    }

    /**
     * Upsert by primary key; returns the managed object, so changing it later needs a transaction.
     */
    public Video update(Video video) {
        realm.beginTransaction();
        Video new_video = realm.copyToRealmOrUpdate(video);
        realm.commitTransaction();
        return new_video;
    }

    /**
     * Looks up the row before opening the transaction that deletes it.
     */
    public void delete(String objectId) {
        Video video = realm.where(Video.class)
                .equalTo("objectId", objectId)
                .findFirst();

        realm.beginTransaction();
        video.deleteFromRealm();
        realm.commitTransaction();
    }
}
