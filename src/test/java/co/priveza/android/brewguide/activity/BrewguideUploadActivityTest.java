/*
 * Robolectric tests of the screen that uploads a brew guide to the simulated scale, opened with a
 * stored brew's "uuid" or a brew object under "scaned_brew". `start` builds the screen and keeps
 * its controller for tearDown, so each test must call it exactly once. The test registers on
 * EventBus only after starting and unregisters before asserting, so `progress` holds just the
 * upload progress posted in between, in order. One test connects the scale during the screen's
 * scan and uploads two steps; the other connects before opening and expects a brew with no steps
 * to be refused with nothing sent.
 */
package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Scales;
import co.priveza.android.brewguide.Wait;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.brewguide.events.PearlSUploadProgressEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Uploading a brew guide to the simulated scale, started as the brew detail screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class BrewguideUploadActivityTest {

    /**
     * Set by `start` and destroyed in tearDown; a test that never calls `start` would fail there.
     */
    private ActivityController<BrewguideUploadActivity> controller;
    private final List<Integer> progress = new ArrayList<>();

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Subscribe
    public void onEvent(PearlSUploadProgressEvent event) {
        progress.add(event.progress);
    }

    private BrewguideUploadActivity start(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrewguideUploadActivity.class).putExtras(extras);
        controller = Robolectric.buildActivity(BrewguideUploadActivity.class, intent).setup();
        // The condition is already true, so this call is there only for whatever Wait does before
        // it checks.
        Wait.until(() -> true);
        return controller.get();
    }

    private static String text(BrewguideUploadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storedBrewIsUploadedAfterConnecting() {
        Brew brew = Brews.brew("someone", true, 0, "Upload test");
        List<Step> steps = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Step step = new Step();
            step.setIndex(i);
            step.setStepType(Step.Type.AMOUNT);
            step.setStepTitle("Pour " + i);
            // Two AMOUNT steps of 50 each: a brew with steps, unlike the refused one below.
            step.setAmount(50);
            steps.add(step);
        }
        brew.setStepItems(steps);
        new BrewDao(RealmUtil.getRealm()).insert(brew);
        Bundle extras = new Bundle();
        extras.putString("uuid", brew.getUuid());
        BrewguideUploadActivity activity = start(extras);
        // Registered after start, so the list holds only progress of this upload.
        EventBus.getDefault().register(this);

        Scales.connectThroughScan(activity);
        Button upload = activity.findViewById(R.id.personalization_button);
        assertEquals(activity.getString(R.string.upload_brewguide), upload.getText().toString());
        upload.performClick();
        // Read right after the click, before any progress event, so the screen is expected to show
        // 0% at once.
        assertEquals("0%", text(activity, R.id.connect_message_textview));
        Wait.until(() -> text(activity, R.id.connect_tittle_textview).equals(activity.getString(R.string.upload_complete)));
        EventBus.getDefault().unregister(this);

        assertTrue(progress.size() > 1);
        // Several progress events arrive and the last is 100, matching the 100% shown.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("100%", text(activity, R.id.connect_message_textview));
        assertEquals(activity.getString(R.string.done), upload.getText().toString());
        // The scale is let go after the upload, and the screen keeps showing the result.
        assertFalse(((Brewguide) activity.getApplication()).getScaleCommunicationService().isConnected());
        assertTrue(upload.isShown());

        // After the upload the same button reads done, and a second tap closes the screen.
        upload.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannedBrewWithoutStepsIsRefused() {
        // Connected before the screen opens, so the upload button shows without a scan.
        Scales.connect();
        Brew brew = Brews.brew("someone", true, 0, "No steps");
        Bundle extras = new Bundle();
        extras.putSerializable("scaned_brew", brew);
        BrewguideUploadActivity activity = start(extras);
        EventBus.getDefault().register(this);

        // Already connected: the upload button is there at once.
        Button upload = activity.findViewById(R.id.personalization_button);
        assertTrue(upload.isShown());
        upload.performClick();
        Wait.until(() -> true);
        EventBus.getDefault().unregister(this);

        assertEquals(activity.getString(R.string.upload_brewguide_no_step_err), ShadowToast.getTextOfLatestToast());
        // No progress event arrives: the refusal comes before anything is sent, and the scale
        // stays connected.
        assertTrue(progress.isEmpty());
        assertTrue(((Brewguide) activity.getApplication()).getScaleCommunicationService().isConnected());
    }
}
