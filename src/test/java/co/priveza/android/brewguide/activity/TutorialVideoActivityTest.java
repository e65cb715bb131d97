/*
 * Checks the tutorial list screen against rows the test puts on the Parse server. setUp deletes
 * every cached Video from the default Realm, creates three "Tutorial" rows under two category
 * names made unique by Brews.unique, and builds the rows the screen should show. waitForOurRows
 * idles the main looper in 100 ms steps until that list appears as one unbroken run within the
 * rows read off the RecyclerView, so other rows on the server do not break the match. Offline
 * cases switch the shadow ConnectivityManager's active network, and the player test reads the
 * "YouTubePlayer" log tag. Every activity the tests build is kept in opened so tearDown can end
 * it.
 */
package co.priveza.android.brewguide.activity;

import static co.priveza.android.brewguide.Brews.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.model.Video;

import com.parse.ParseObject;
import com.squareup.picasso.PicassoProvider;

import io.realm.Realm;
import io.realm.RealmObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The tutorial list from the Parse class "Tutorial" with the YouTube Data API stand-in's durations,
 * its offline cache, and playing a video. A tall screen keeps every row laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TutorialVideoActivityTest {

    /**
     * Controllers of all activities these tests build; tearDown walks it to pause, stop and
     * destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private String brewing;
    private String cleaning;
    /** The rows of these tests' tutorials as the list shows them: headers and "title duration". */
    private List<String> expected;

    @Before
    public void setUp() throws Exception {
        // Android creates the manifest's providers at start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Deleting every stored Video first means the offline cases start with nothing left over
        // from earlier tests.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (RealmObject video : realm.where(Video.class).findAll()) {
            video.deleteFromRealm();
        }
        realm.commitTransaction();
        // Unique category names keep these rows apart from any others the server holds.
        brewing = unique("Brewing ");
        cleaning = unique("Cleaning ");
        // The order values put V60 (1) before AeroPress (3) under the brewing header, while Chemex
        // (2) sits alone under cleaning.
        tutorial("V60 " + brewing, brewing, "brewV60demo", 1);
        tutorial("Chemex " + cleaning, cleaning, "brewChemex1", 2);
        tutorial("AeroPress " + brewing, brewing, "brewAeropr1", 3);
        // Headers carry the "# " prefix that rows() adds; the durations are what the screen must
        // show for those three video ids.
        expected = List.of("# " + brewing, "V60 " + brewing + " 4:13", "AeroPress " + brewing + " 3:08",
                "# " + cleaning, "Chemex " + cleaning + " 5:15");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Server rows are deleted only after every screen that might still query them has ended.
        Brews.deleteServerRows();
    }

    /**
     * Plain tutorials use the video_youtube content type; the five-argument form lets a test add
     * another kind.
     */
    private static void tutorial(String title, String category, String videoId, int order) throws Exception {
        tutorial(title, category, videoId, order, TutorialVideoActivity.CONTENT_TYPE.video_youtube.name());
    }

    private static void tutorial(String title, String category, String videoId, int order, String contentType) throws Exception {
        // The url is the short YouTube link for the id, and the player test later expects that id,
        // brewV60demo, in its log.
        ParseObject row = new ParseObject("Tutorial");
        row.put("title", title);
        row.put("subtitle", "");
        row.put("url", "https://youtu.be/" + videoId);
        row.put("category", category);
        row.put("contentType", contentType);
        row.put("order", order);
        Brews.onServer(row);
    }

    /** Starts the screen as the Settings tab does, with a plain Intent. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private TutorialVideoActivity openList() {
        return open(TutorialVideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), TutorialVideoActivity.class));
    }

    /**
     * Up sets a connected Wi-Fi network as the active one; down sets the active network to null,
     * which reads as no connection.
     */
    private static void setNetwork(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The shown rows in order: "# category" for a header, else "title duration". */
    private static List<String> rows(Activity activity) {
        // A header row is itself a TextView; a tutorial row holds title and duration views, so a
        // row with an empty duration reads as "title " with a trailing space.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Only children attached to the RecyclerView are read, which is why the class asks for a
        // 2000 dp tall screen so no row is scrolled away.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView) {
                rows.add("# " + ((TextView) row).getText());
            } else {
                rows.add(((TextView) row.findViewById(R.id.tv_title)).getText() + " "
                        + ((TextView) row.findViewById(R.id.tv_duration)).getText());
            }
        }
        return rows;
    }

    private void waitForOurRows(Activity activity) {
        Wait.until(() -> {
            // Each check first runs main-looper work due within the next 100 ms, so posted loads
            // and bindings can land before the rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // indexOfSubList needs expected as one contiguous run in order; a missing, extra or
            // reordered row inside it fails the match.
            return Collections.indexOfSubList(rows(activity), expected) >= 0;
        });
    }

    /**
     * Returns the newest message under the tag; it throws on an empty log, so callers wait for a
     * first entry before using it.
     */
    private static String lastPlayerLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YouTubePlayer");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void listsTutorialsByCategoryWithDurationsAndShowsThemAgainOffline() {
        // The first open loads online and stores the rows; the second open, with no network, must
        // show the same rows from that store.
        waitForOurRows(openList());

        setNetwork(false);
        waitForOurRows(openList());
    }

    @Test
    public void offlineWithNothingCachedOffersToTryAgain() {
        // With no network and nothing stored, the screen shows an alert whose message is the
        // network-error text.
        setNetwork(false);
        TutorialVideoActivity activity = openList();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.network_state_err),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The network is back before the positive button is tapped, so the retry loads the rows
        // into the same activity.
        setNetwork(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForOurRows(activity);
    }

    /** RecyclerView hands a row to another position as it scrolls: a video shown in a row that held another kind of tutorial. */
    @Test
    public void videoRowReusedFromAnotherKindShowsItsDuration() throws Exception {
        // An article in the cleaning category, sorting after Chemex with order 4, gives the
        // adapter a non-video row whose duration text is empty.
        tutorial("Reading " + cleaning, cleaning, "notAVideo01", 4, "article");
        TutorialVideoActivity list = openList();
        waitForOurRows(list);
        RecyclerView recyclerView = list.findViewById(R.id.recyclerView);
        // The article's holder is found by its text, empty duration and all, then rebound to the
        // V60 row's position; its duration view must come back visible with 4:13.
        RecyclerView.ViewHolder reused = recyclerView.getChildViewHolder(recyclerView.getChildAt(rows(list).indexOf("Reading " + cleaning + " ")));
        recyclerView.getAdapter().bindViewHolder(reused, rows(list).indexOf(expected.get(1)));
        TextView duration = reused.itemView.findViewById(R.id.tv_duration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        assertEquals("4:13", duration.getText().toString());
    }

    @Test
    public void tappingAVideoPlaysItAndResumesWhereItWasLeft() {
        TutorialVideoActivity list = openList();
        waitForOurRows(list);
        RecyclerView recyclerView = list.findViewById(R.id.recyclerView);
        ViewGroup v60 = (ViewGroup) recyclerView.getChildAt(rows(list).indexOf(expected.get(1)));
        v60.performClick();

        // Robolectric records the started Intent without running it, so the test builds
        // PlayVideoActivity from that Intent itself.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class, started).setup();
        opened.add(player);
        // The player logs "playing <id> at <ms> ms" when it loads a video; a first load starts at
        // 0.
        Wait.until(() -> !ShadowLog.getLogsForTag("YouTubePlayer").isEmpty());
        assertEquals("playing brewV60demo at 0 ms", lastPlayerLog());

        // Five seconds of main-looper time pass; the log count staying at 1 shows the player was
        // not loaded again during them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int logged = ShadowLog.getLogsForTag("YouTubePlayer").size();
        assertEquals(1, logged); // one player, loaded once
        // A full leave-and-return cycle; the player must log a new load resuming near the 5000 ms
        // it reached, and the pattern allows 5000 to 5499.
        player.pause().stop().restart().start().resume();
        Wait.until(() -> ShadowLog.getLogsForTag("YouTubePlayer").size() > logged);
        // The player's clock may move on a little while the screen comes back.
        String resumed = lastPlayerLog();
        assertTrue(resumed, resumed.matches("playing brewV60demo at 5[0-4]\\d\\d ms"));
    }
}
