/*
 * Keeps the local Realm store of brews in step with Parse query results. syncData first starts a
 * recommended-brew pass, then a pass over the user's own brews. Each pass reacts when the newest
 * server row is later than the newest local one or when the row counts differ. It then inserts
 * unknown uuids, replaces older rows while keeping local bookmark and history flags, and deletes
 * local rows the server no longer lists. syncOneData applies a single brew named by uuid. Each
 * call opens its own realm and closes it in the query callback, or at once when no query runs, and
 * announces changes with sticky EventBus events.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;
import android.util.Log;

import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.SyncFinishEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BrewguideSyncHelper {

    /**
     * Recommended brews are synced first, in their own query. User brews are queried only when at
     * least one non-recommended brew already exists locally, so an empty local store is not filled
     * here. The realm opened below is closed inside the callback, or at once when no query runs.
     */
    public static void syncData(final Context context){
        // This only starts its own background query and returns. syncData does not wait for it,
        // and its callback may finish before or after the one below.
        syncRecommendedBrews();
        // The callback below captures this realm, so it must stay open until the query result
        // arrives. Every path in this method ends by closing it.
        final Realm realm = RealmUtil.getRealm();
        BrewDao brewDao = new BrewDao(realm);
        List<Brew> allBrewsExceptRecommended = brewDao.getAllBrewsExceptRecommended();
        if(allBrewsExceptRecommended.size() > 0) {
            // The query is built for the user id held in AccountPreference. Its result arrives on
            // the callback after syncData has already returned.
            ParseQueryHelper.createDataRequestQuery(new AccountPreference(context).getUserId()).findInBackground(new FindCallback() {
                @Override
                public void done(Object result, Throwable e) {
                    if (e == null) {
                        Brew localLatestBrew = new BrewDao(realm).getLatestBrew();
                        ArrayList<ParseObject> list = (ArrayList) result;
                        // The first result is treated as the newest, so the query must return
                        // brews ordered by updatedAt, newest first. Date.compareTo returns 1 only
                        // when the server date is later. Equal timestamps, or no rows at all,
                        // count as no new data.
                        Boolean haveNewData = !list.isEmpty() && new Brew(list.get(0)).getUpdatedAt().compareTo(localLatestBrew.getUpdatedAt()) == 1;
                        // The count check catches additions and deletions that leave the newest
                        // timestamp unchanged. For example, 5 server rows against 4 local ones
                        // start the full pass even when the newest dates are equal.
                        Boolean isDBChange = list.size() != (new BrewDao(realm).getAllBrewsExceptRecommended().size());

                        if (haveNewData || isDBChange) {
                            // uuidList collects each server uuid handled in this pass. The
                            // deletion step below uses it to tell which local rows the server
                            // still has.
                            List<String> uuidList = new ArrayList<String>();
                            for (ParseObject data : list) {
                                Brew serverBrew = new Brew(data);
                                // Rows with recommended > 0 belong to syncRecommendedBrews.
                                // Skipping them before they reach uuidList keeps them out of this
                                // pass entirely.
                                if (serverBrew.getRecommended() > 0) {
                                    continue;
                                }
                                uuidList.add(serverBrew.getUuid());
                                if (new BrewDao(realm).isExsist(serverBrew.getUuid())) { // 本地存在相同data uuid
                                    Brew localBrew = new BrewDao(realm).getBrew(serverBrew.getUuid());
                                    // 檢查本地跟伺服器的data uuid是否相同, 如果相同且伺服器data比較新 取代本地資料
                                    if (serverBrew.getUuid().equals(localBrew.getUuid()) && localBrew.getUpdatedAt() != null) {
                                        // haveNewData is reused per row from here on; the test
                                        // that entered this block has already been made.
                                        haveNewData = serverBrew.getUpdatedAt().compareTo(localBrew.getUpdatedAt()) == 1; // 伺服器比較新
                                        if (haveNewData) { // 取代舊資料
                                            // The server copy overwrites the local row, so the
                                            // bookmark and history flags are copied from the local
                                            // row first. Otherwise the update would reset them.
                                            serverBrew.setBookMark(localBrew.isBookMark());
                                            serverBrew.setHistory(localBrew.isHistory());
                                            new BrewDao(realm).updateBrew(serverBrew);
                                        }
                                    } else if(serverBrew.getUuid().equals(localBrew.getUuid()) && localBrew.getUpdatedAt() == null){
                                        // A local row without updatedAt takes only the server
                                        // timestamp, and its other fields stay as they are. Later
                                        // passes can then compare dates for it.
                                        localBrew.setUpdatedAt(serverBrew.getUpdatedAt());
                                        new BrewDao(realm).updateBrew(localBrew);
                                    }
                                } else { // 無存相同data uuid
                                    new BrewDao(realm).insert(serverBrew);
                                }
                            }

                            // 檢查本地已存的uuid在伺服器端都有 刪除沒有的(表示與伺服器的資料庫同步)
                            List<Brew> localBrewList = new BrewDao(realm).getAllBrewsExceptRecommended();
                            // The local list is re-read after the inserts, so a just-inserted brew
                            // is already in uuidList and survives. For example, local uuids
                            // {a,b,c} against server {a,c,d} delete b and keep the new d.
                            for (Brew brew : localBrewList) {
                                String uuid = brew.getUuid();
                                if (!uuidList.contains(uuid)) {
                                    new BrewDao(realm).deleteBrew(uuid);
                                }
                            }
                            // Sticky posting lets a subscriber that registers after the sync still
                            // receive the change notice.
                            EventBus.getDefault().postSticky(new SyncBrewEvent());
                        }
                        Log.i("測試", "sync data done");
                        RealmUtil.closeRealm(realm);
                    } else {
                        Log.i("測試", "throwable:" + e.toString());
                        RealmUtil.closeRealm(realm);
                    }
                    // Posted after both the success and the error branch, so listeners learn the
                    // pass ended whatever the outcome. It is sticky as well.
                    EventBus.getDefault().postSticky(new SyncFinishEvent());
                }

                @Override
                public void done(List list, ParseException e) {
                    if(e == null){
                        Log.i("測試", "query success, list size:" + list.size());
                    } else {
                        Log.i("測試", "query failed:" + e.toString());
                    }
                    RealmUtil.closeRealm(realm);
                }
            });
        } else {
            RealmUtil.closeRealm(realm);
        }
    }

    /**
     * Same pass as syncData, limited to recommended brews. It runs only when some recommended
     * brews are already stored locally, and posts no SyncFinishEvent. The realm is closed at the
     * end of either overload, or at once when no query runs.
     */
    private static void syncRecommendedBrews(){
        final Realm realm = RealmUtil.getRealm();
        BrewDao brewDao = new BrewDao(realm);
        List<Brew> recommendedBrews = brewDao.getRecommendedBrews();
        if(recommendedBrews.size() > 0){
            ParseQueryHelper.createRecommendedBrewsRequestQuery().findInBackground(new FindCallback() {
                @Override
                public void done(Object result, Throwable e) {
                    if(e == null){
                        Brew localLatestBrew =  new BrewDao(realm).getLatestRecommendedBrew();
                        ArrayList<ParseObject> list = (ArrayList) result;
                        // Without a local latest recommended brew, nothing is compared or written.
                        // No rows at all count as no new data; the count check then empties the
                        // local list.
                        if(localLatestBrew != null) {
                            Boolean haveNewData = !list.isEmpty() && new Brew(list.get(0)).getUpdatedAt().compareTo(localLatestBrew.getUpdatedAt()) == 1;
                            // Both counts cover recommended brews only. For example, 3 server rows
                            // against 3 local rows with equal newest dates means no pass runs.
                            Boolean isDBChange = list.size() != (new BrewDao(realm).getRecommendedBrews().size());
                            if (haveNewData || isDBChange) {
                                List<String> uuidList = new ArrayList<String>();
                                for (ParseObject data : list) {
                                    Brew serverBrew = new Brew(data);
                                    // Unlike the user pass, no row is skipped here, so every
                                    // server uuid lands in uuidList before deletion.
                                    uuidList.add(serverBrew.getUuid());
                                    if (new BrewDao(realm).isExsist(serverBrew.getUuid())) {
                                        Brew localBrew = new BrewDao(realm).getBrew(serverBrew.getUuid());
                                        // 檢查本地跟伺服器的data uuid是否相同, 如果相同且伺服器data比較新 取代本地資料
                                        if (serverBrew.getUuid().equals(localBrew.getUuid()) && localBrew.getUpdatedAt() != null) {
                                            haveNewData = serverBrew.getUpdatedAt().compareTo(localBrew.getUpdatedAt()) == 1; // 伺服器比較新
                                            if (haveNewData) { // 取代舊資料
                                                // The bookmark and history flags are carried over
                                                // from the local row, as in syncData, so the update
                                                // keeps them.
                                                serverBrew.setBookMark(localBrew.isBookMark());
                                                serverBrew.setHistory(localBrew.isHistory());
                                                new BrewDao(realm).updateBrew(serverBrew);
                                            }
                                        } else if(serverBrew.getUuid().equals(localBrew.getUuid()) && localBrew.getUpdatedAt() == null){
                                            localBrew.setUpdatedAt(serverBrew.getUpdatedAt());
                                            new BrewDao(realm).updateBrew(localBrew);
                                        }
                                    } else { // 無存相同data uuid
                                        new BrewDao(realm).insert(serverBrew);
                                    }
                                }
                                // 檢查本地已存的uuid在伺服器端都有 刪除沒有的(表示與伺服器的資料庫同步)
                                List<Brew> localBrewList = new BrewDao(realm).getRecommendedBrews();
                                for (Brew brew : localBrewList) {
                                    String uuid = brew.getUuid();
                                    if (!uuidList.contains(uuid)) {
                                        new BrewDao(realm).deleteBrew(uuid);
                                    }
                                }
                                // Only SyncBrewEvent is posted here; the finish event comes from
                                // syncData's own callback.
                                EventBus.getDefault().postSticky(new SyncBrewEvent());
                            }
                        }
                    }
                    RealmUtil.closeRealm(realm);
                }

                @Override
                public void done(List list, ParseException e) {
                    if(e == null){
                        Log.i("測試", "query success, list size:" + list.size());
                    } else {
                        Log.i("測試", "query failed:" + e.toString());
                    }
                    RealmUtil.closeRealm(realm);
                }
            });
        } else {
            RealmUtil.closeRealm(realm);
        }
    }

    /**
     * Fetches one brew by uuid and applies it without comparing timestamps, so the server copy
     * replaces any local one. The current user's own undeleted brew, or anyone's public brew, is
     * inserted or updated with the local bookmark and history flags kept. A deleted brew, or
     * another user's private one, is removed locally if present.
     */
    public static void syncOneData(final Context context, final String uuid){
        // The realm is opened before the query starts and is closed only inside the callback
        // overloads below.
        final Realm realm = RealmUtil.getRealm();
        ParseQueryHelper.createOneDataRequestQuery(uuid).findInBackground(new FindCallback() {
            @Override
            public void done(Object result, Throwable e) {
                if (e == null) {
                    ArrayList<ParseObject> list = (ArrayList) result;
                    if (list.size() > 0) {
                        // Only the first match is used. With no match, nothing changes locally and
                        // no event is posted.
                        ParseObject latestBrew = list.get(0);
                        Brew brew = new Brew(latestBrew);
                        if (!brew.isDeleted()) {
                            if(new AccountPreference(context).getUserId().equals(brew.getUserID())){
                                if (new BrewDao(realm).isExsist(uuid)) { // 本地資料存在 更新&覆蓋資料庫
                                    // getBrew is read separately for each flag. Both reads take
                                    // the local row before updateBrew overwrites it.
                                    brew.setBookMark(new BrewDao(realm).getBrew(uuid).isBookMark());
                                    brew.setHistory(new BrewDao(realm).getBrew(uuid).isHistory());
                                    new BrewDao(realm).updateBrew(brew);
                                } else { //資料庫不存在 新增
                                    new BrewDao(realm).insert(brew);
                                }
                            } else {
                                if(brew.isPublic()){
                                    if (new BrewDao(realm).isExsist(uuid)) { // 本地資料存在 更新&覆蓋資料庫
                                        brew.setBookMark(new BrewDao(realm).getBrew(uuid).isBookMark());
                                        brew.setHistory(new BrewDao(realm).getBrew(uuid).isHistory());
                                        new BrewDao(realm).updateBrew(brew);
                                    } else { //資料庫不存在 新增
                                        new BrewDao(realm).insert(brew);
                                    }
                                } else { // 非自己的資料 現改回私人
                                    if (new BrewDao(realm).isExsist(uuid)) { // 本地資料存在需刪除
                                        new BrewDao(realm).deleteBrew(uuid);
                                    }
                                }
                            }
                        } else { // 遠端資料已刪除 要移除本地端Object
                            if (new BrewDao(realm).isExsist(uuid)) { // 本地資料存在需刪除
                                new BrewDao(realm).deleteBrew(uuid);
                            }
                        }
                        // Posted whenever the query returned a row, even when a delete branch
                        // found no local row to remove.
                        EventBus.getDefault().postSticky(new SyncBrewEvent());
                    }
                }
                // Reached on errors too, so the realm is closed whatever the query outcome.
                RealmUtil.closeRealm(realm);
            }

            @Override
            public void done(List list, ParseException e) {
                RealmUtil.closeRealm(realm);
            }
        });
    }
}
