package co.priveza.android.brewguide.util;

import android.content.Context;

import co.priveza.android.brewguide.dao.VideoDao;
import co.priveza.android.brewguide.event.SyncVideoEvent;
import co.priveza.android.brewguide.model.Video;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Mirrors the Parse class "Tutorial" into Realm, keyed by objectId, by the rules of
 * BrewguideUserSyncHelper: newer wins, unknown inserted, missing deleted.
 */
public class VedioSyncHelper {

    /**
     * SyncVideoEvent is posted when the query is done, also when it failed, because the tutorial
     * screen shows its cached list only on that event.
     */
    public static void syncDB(Context context) {
        final Realm realm = RealmUtil.getRealm();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tutorial");
        query.orderByAscending("order");
        query.findInBackground(new FindCallback() {
            @Override
            public void done(Object result, Throwable e) {
                if (e == null) {
                    VideoDao videoDao = new VideoDao(realm);
                    List<String> objectIdList = new ArrayList<>();
                    for (ParseObject data : (List<ParseObject>) result) {
                        Video item = new Video(data);
                        objectIdList.add(item.getObjectId());
                        if (!videoDao.isExsist(item.getObjectId())) {
                            videoDao.insert(item);
                        } else if (item.getUpdatedAt().compareTo(videoDao.getByObjectId(item.getObjectId()).getUpdatedAt()) > 0) {
                            videoDao.update(item);
                        }
                    }
                    for (Video video : videoDao.getAll()) {
                        if (!objectIdList.contains(video.getObjectId())) {
                            videoDao.delete(video.getObjectId());
                        }
                    }
                }
                RealmUtil.closeRealm(realm);
                EventBus.getDefault().post(new SyncVideoEvent());
            }

            // Parse reports through the overload above.
            @Override
            public void done(List list, ParseException e) {
            }
        });
    }
}
