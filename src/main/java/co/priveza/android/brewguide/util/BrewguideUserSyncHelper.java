/*
 * Mirrors the server's user records into the local Realm store, matching them by objectId. syncDB
 * opens a realm and hands it to syncData. syncData closes it at once when no local users exist, so
 * an empty store is not filled here; otherwise it closes it in the query callback. With results,
 * it replaces local users whose server updatedAt is later, stamps a date on local users that have
 * none, inserts unknown objectIds and deletes local users the server no longer returns. Unlike the
 * brew sync, it posts no events.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;

import co.priveza.android.brewguide.dao.BrewguideUserDao;
import co.priveza.android.brewguide.model.BrewguideUser;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class BrewguideUserSyncHelper {

    /**
     * From here on syncData owns the realm and is the one that closes it.
     */
    public static void syncDB(Context context){
        syncData(context, RealmUtil.getRealm());
    }

    private static void syncData(final Context context, final Realm realm){
        BrewguideUserDao userDao = new BrewguideUserDao(realm);
        List<BrewguideUser> userList = userDao.getAll();
        if(userList.size() > 0) {
            ParseQueryHelper.createBrewguideUserRequestQuery().findInBackground(new FindCallback() {

                @Override
                public void done(Object result, Throwable e) {
                    if (e == null) {
                        BrewguideUser localLatestUser = new BrewguideUserDao(realm).getLatest();
                        // Without a latest local user, nothing is compared, inserted or deleted,
                        // though the realm is still closed below.
                        if (localLatestUser != null) {
                            ArrayList<ParseObject> list = (ArrayList) result;
                            // The first result is treated as the newest, so the query must return
                            // users ordered by updatedAt, newest first. Date.compareTo returns 1
                            // only for a strictly later server date. A count mismatch alone also
                            // triggers the full pass, which an empty result always does.
                            Boolean haveNewData = !list.isEmpty() && new BrewguideUser(list.get(0)).getUpdatedAt().compareTo(localLatestUser.getUpdatedAt()) == 1;
                            // For example, 10 server users against 9 local ones start the full
                            // pass even when the newest dates are equal.
                            Boolean isDBChange = list.size() != (new BrewguideUserDao(realm).getAll().size());
                            if (haveNewData || isDBChange) {
                                // objectIdList collects every server objectId, so the deletion
                                // step below keeps only users the server still returns.
                                List<String> objectIdList = new ArrayList<String>();
                                for (ParseObject data : list) {
                                    BrewguideUser serverBrewguideUser = new BrewguideUser(data);
                                    objectIdList.add(serverBrewguideUser.getObjectId());
                                    BrewguideUserDao dao = new BrewguideUserDao(realm);
                                    if (dao.isExsist(serverBrewguideUser.getObjectId())) { // 本地存在相同objectId
                                        BrewguideUserDao localUserDao = new BrewguideUserDao(realm);
                                        BrewguideUser localBrewguideUser = localUserDao.getByObjectId(serverBrewguideUser.getObjectId());
                                        // 檢查本地跟伺服器的objectId是否相同, 如果相同且伺服器data比較新 取代本地資料
                                        if (serverBrewguideUser.getObjectId().equals(localBrewguideUser.getObjectId()) && localBrewguideUser.getUpdatedAt() != null) {
                                            // Only a strictly later server date replaces the row;
                                            // equal dates leave it untouched. Unlike brews, no
                                            // local fields are copied across before the update.
                                            haveNewData = serverBrewguideUser.getUpdatedAt().compareTo(localBrewguideUser.getUpdatedAt()) == 1; // 伺服器比較新
                                            if (haveNewData) { // 取代舊資料
                                                new BrewguideUserDao(realm).update(serverBrewguideUser);
                                            }
                                        } else if(serverBrewguideUser.getObjectId().equals(localBrewguideUser.getObjectId()) && localBrewguideUser.getUpdatedAt() == null){
                                            // A local user without updatedAt takes only the server
                                            // date, so later passes can compare dates for it.
                                            localBrewguideUser.setUpdatedAt(serverBrewguideUser.getUpdatedAt());
                                            new BrewguideUserDao(realm).update(localBrewguideUser);
                                        }
                                    } else { // 無存相同objectId
                                        new BrewguideUserDao(realm).insert(serverBrewguideUser);
                                    }
                                }
                                // 檢查本地已存的objectId在伺服器端都有，刪除沒有的(表示與伺服器的資料庫同步)
                                List<BrewguideUser> localUserList = new BrewguideUserDao(realm).getAll();
                                // The local list is re-read after the inserts. For example, local
                                // {u1,u2} against server {u2,u3} deletes u1 and keeps the newly
                                // inserted u3.
                                for (BrewguideUser user : localUserList) {
                                    String objectId = user.getObjectId();
                                    if (!objectIdList.contains(objectId)) {
                                        new BrewguideUserDao(realm).delete(objectId);
                                    }
                                }
                            }
                        }
                    }
                    // Reached on errors and when there is no latest local user, so this overload
                    // closes the realm in every case.
                    RealmUtil.closeRealm(realm);
                }

                // This overload has no body; the realm is closed only in the overload above.
                @Override
                public void done(List list, ParseException e) {
                }
            });
        } else {
            RealmUtil.closeRealm(realm);
        }
    }
}
