/*
 * Fills the feedback form in two passes using the same save label. With only name and mail set, it
 * expects a refusal toast and no dialog. Once the feedback text is added, it waits for an
 * AlertDialog whose message reports success.
 */
package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback goes to the account service stand-in only with all three fields filled.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void emptyFieldIsRefusedAndFullFeedbackIsSent() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.editText_name)).setText("Ann");
        ((TextView) activity.findViewById(R.id.editText_mail)).setText("ann@example.com");
        // The feedback field is still empty here, so this press has to be refused.
        activity.findViewById(R.id.tv_right).performClick();
        Wait.until(() -> true);
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        // A missing dialog shows that no send result was reported for the incomplete form.
        assertNull(ShadowDialog.getLatestDialog());

        ((TextView) activity.findViewById(R.id.editText_feedback)).setText("More recipes, please.");
        activity.findViewById(R.id.tv_right).performClick();
        // Sending completes asynchronously, so the test polls until the success dialog appears
        // instead of checking right away.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("Success!!!", ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
    }
}
