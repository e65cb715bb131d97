/*
 * Checks that a Parse push carrying a brew's uuid brings that brew into the local store. The test
 * signs in a fresh user, empties the store, puts one brew of that user on the server, broadcasts
 * the push and waits until the brew is stored. tearDown deletes the server rows the test made.
 */
package co.priveza.android.brewguide.receiver;

import static co.priveza.android.brewguide.Brews.brew;
import static co.priveza.android.brewguide.Brews.unique;

import android.content.Context;
import android.content.Intent;

import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.RealmUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsePushReceiverTest {

    @After
    public void tearDown() throws Exception {
        Brews.deleteServerRows();
    }

    @Test
    public void pushWithUuidSyncsThatBrew() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String me = unique("user-");
        // The saved userid is the owner passed to brew below, so the pushed brew belongs to the
        // signed-in user.
        new AccountPreference(context).save(new JSONObject().put("userid", me), AccountPreference.TYPE_EMAIL);
        Brews.clearStore();
        Brew brew = brew(me, false, 0, "pushed");
        Brews.onServer(brew);

        // What Parse broadcasts for a push: its JSON under "com.parse.Data".
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("uuid", brew.getUuid()).toString());
        // setPackage limits the broadcast to this app's own receivers.
        context.sendBroadcast(push);

        BrewDao brewDao = new BrewDao(RealmUtil.getRealm());
        // The store is polled until the uuid appears, because the sync is awaited rather than
        // asserted at once.
        Wait.until(() -> brewDao.isExsist(brew.getUuid()));
    }
}
