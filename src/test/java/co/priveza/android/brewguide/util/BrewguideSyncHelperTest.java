/*
 * Exercises BrewguideSyncHelper and BrewguideUserSyncHelper against rows put on the server. Newer
 * server rows replace local ones and keep the local bookmark and history flags, rows missing on
 * the server leave the store, and empty results empty it. syncOneData follows a single brew's
 * deleted, ownership and public state. setUp gives each test a fresh user id, an empty store and
 * no sticky events, so each wait on SyncFinishEvent or SyncBrewEvent sees only that test's sync.
 */
package co.priveza.android.brewguide.util;

import static co.priveza.android.brewguide.Brews.brew;
import static co.priveza.android.brewguide.Brews.onServer;
import static co.priveza.android.brewguide.Brews.saveLater;
import static co.priveza.android.brewguide.Brews.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dao.BrewguideUserDao;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.SyncFinishEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.BrewguideUser;
import co.priveza.android.brewguide.model.ParseBrew;

import com.parse.ParseObject;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync rules, run through the app's sync helpers against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class BrewguideSyncHelperTest {

    private Context context;
    private String me;
    private BrewDao brewDao;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        me = unique("user-");
        new AccountPreference(context).save(new JSONObject().put("userid", me), AccountPreference.TYPE_EMAIL);
        Brews.clearStore();
        // Sticky events outlive a test, and a leftover SyncFinishEvent would end the next test's
        // wait before its own sync ran.
        EventBus.getDefault().removeAllStickyEvents();
        brewDao = new BrewDao(RealmUtil.getRealm());
    }

    @After
    public void tearDown() throws Exception {
        Brews.deleteServerRows();
    }

    /** A local copy of row, older than the row, bookmarked and in the history. */
    private Brew storeOlderCopy(ParseObject row) {
        Brew local = new Brew(row);
        // The copy is one second older than the server row: a row updated at 5000 ms gives a copy
        // at 4000 ms, so the sync sees the server copy as newer.
        local.setUpdatedAt(new Date(row.getUpdatedAt().getTime() - 1000));
        // These flags are set only locally, so they show whether a replaced row keeps the user's
        // own marks.
        local.setBookMark(true);
        local.setHistory(true);
        brewDao.insert(local);
        return local;
    }

    private void assertReplacedKeepingFlags(Brew local, String name) {
        // Passes only if the stored row carries the server's name and still has both flags that
        // storeOlderCopy set.
        Brew synced = brewDao.getBrew(local.getUuid());
        assertEquals(name, synced.getCoffeeName());
        assertTrue(synced.isBookMark());
        assertTrue(synced.isHistory());
    }

    @Test
    public void newerServerRowReplacesLocalAndRowMissingOnServerIsRemoved() throws Exception {
        ParseObject row = onServer(brew(me, false, 0, "old name"));
        Brew local = storeOlderCopy(row);
        row.put(ParseBrew.COFFEE_NAME, "new name");
        // The rename is saved after the local copy was taken, so the server row is newer than the
        // copy.
        saveLater(row);
        Brew gone = brew(me, false, 0, "only here");
        // This row is never put on the server, and its epoch timestamp is older than any server
        // row; the sync is expected to drop it.
        gone.setUpdatedAt(new Date(0));
        brewDao.insert(gone);

        BrewguideSyncHelper.syncData(context);
        Wait.until(() -> EventBus.getDefault().getStickyEvent(SyncFinishEvent.class) != null);

        assertReplacedKeepingFlags(local, "new name");
        assertFalse(brewDao.isExsist(gone.getUuid()));
    }

    /** Once the local recommended brews match the server's, an edit must still come through. */
    @Test
    public void recommendedBrewEditedOnServerIsSynced() throws Exception {
        // The third argument 1 or 2 makes these rows recommended, while notRecommended uses 0.
        ParseObject first = onServer(brew(me, false, 1, "first"));
        ParseObject second = onServer(brew(me, false, 2, "second"));
        Brew notRecommended = brew(me, false, 0, "not recommended");
        onServer(notRecommended);
        Brew local = storeOlderCopy(second);
        BrewguideSyncHelper.syncData(context);
        // The test awaits SyncBrewEvent, not SyncFinishEvent; at that point first must be stored
        // and notRecommended must be absent.
        Wait.until(() -> EventBus.getDefault().getStickyEvent(SyncBrewEvent.class) != null);
        assertTrue(brewDao.isExsist(new Brew(first).getUuid()));
        assertFalse(brewDao.isExsist(notRecommended.getUuid()));

        second.put(ParseBrew.COFFEE_NAME, "second edited");
        saveLater(second);
        BrewguideSyncHelper.syncData(context);
        // The second sync finds the same set of recommended rows, so only the rename tells the
        // rows apart; the wait polls until the new name is stored.
        Wait.until(() -> "second edited".equals(brewDao.getBrew(local.getUuid()).getCoffeeName()));
        assertReplacedKeepingFlags(local, "second edited");
    }

    @Test
    public void brewguideUserEditedOnServerIsSynced() throws Exception {
        ParseObject first = new ParseObject("BrewguideUser");
        first.put("userId", unique("creator-"));
        onServer(first);
        ParseObject second = new ParseObject("BrewguideUser");
        second.put("userId", unique("creator-"));
        onServer(second);
        BrewguideUser local = new BrewguideUser(first);
        // The epoch timestamp makes this local copy older than its server row.
        local.setUpdatedAt(new Date(0));
        BrewguideUserDao userDao = new BrewguideUserDao(RealmUtil.getRealm());
        userDao.insert(local);
        BrewguideUserSyncHelper.syncDB(context);
        // BrewguideUser rows are looked up by objectId here and by userId below.
        Wait.until(() -> userDao.isExsist(second.getObjectId()));

        String renamed = unique("creator-");
        second.put("userId", renamed);
        // Only userId changes on the server and the set of rows stays the same, yet the new value
        // must still reach the store.
        saveLater(second);
        BrewguideUserSyncHelper.syncDB(context);
        Wait.until(() -> userDao.isExsistByUserId(renamed));
    }

    /** Every stored row was removed on the server: the queries come back empty and the store follows. */
    @Test
    public void emptyServerResultsRemoveStoredRowsAndFinishTheSync() throws Exception {
        Brew mine = brew(me, false, 0, "mine");
        Brew recommended = brew(me, false, 1, "recommended");
        brewDao.insert(mine);
        brewDao.insert(recommended);
        ParseObject creator = new ParseObject("BrewguideUser");
        creator.put("userId", unique("creator-"));
        // The creator is saved and then deleted, so when the sync runs its user row exists only
        // locally, like mine and recommended.
        creator.save();
        BrewguideUserDao userDao = new BrewguideUserDao(RealmUtil.getRealm());
        userDao.insert(new BrewguideUser(creator));
        creator.delete();

        BrewguideSyncHelper.syncData(context);
        BrewguideUserSyncHelper.syncDB(context);
        // The own brew is checked once the finish event is posted, while the recommended brew and
        // the user row are polled for below.
        Wait.until(() -> EventBus.getDefault().getStickyEvent(SyncFinishEvent.class) != null);
        assertFalse(brewDao.isExsist(mine.getUuid()));
        Wait.until(() -> !brewDao.isExsist(recommended.getUuid()) && !userDao.isExsist(creator.getObjectId()));
    }

    @Test
    public void syncOneDataFollowsDeletedOwnPublicAndPrivate() throws Exception {
        Brew deleted = brew(me, true, 0, "deleted");
        // Flagged deleted locally; syncOneData is expected to remove it from the store.
        deleted.setDeleted(true);
        brewDao.insert(deleted);
        ParseObject own = onServer(brew(me, false, 0, "own"));
        Brew ownLocal = storeOlderCopy(own);
        own.put(ParseBrew.COFFEE_NAME, "own edited");
        saveLater(own);
        // These rows are owned by other users: the public one should be added to the store, and
        // the private one, though stored locally, should be removed.
        Brew othersPublic = brew(unique("other-"), true, 0, "public");
        Brew othersPrivate = brew(unique("other-"), false, 0, "private");
        brewDao.insert(othersPrivate);
        onServer(deleted);
        onServer(othersPublic);
        onServer(othersPrivate);

        for (Brew brew : new Brew[]{deleted, ownLocal, othersPublic, othersPrivate}) {
            // Cleared before each call, so the wait below sees this call's event and not the
            // previous one.
            EventBus.getDefault().removeStickyEvent(SyncBrewEvent.class);
            BrewguideSyncHelper.syncOneData(context, brew.getUuid());
            Wait.until(() -> EventBus.getDefault().getStickyEvent(SyncBrewEvent.class) != null);
        }

        assertFalse(brewDao.isExsist(deleted.getUuid()));
        assertReplacedKeepingFlags(ownLocal, "own edited");
        assertTrue(brewDao.isExsist(othersPublic.getUuid()));
        assertFalse(brewDao.isExsist(othersPrivate.getUuid()));
    }
}
