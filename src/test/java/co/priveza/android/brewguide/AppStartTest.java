/*
 * Checks start-up against the manifest. One test resolves the launcher activity, runs it, and
 * checks the start destination and its buttons. It saves the screen as a PNG and prints every
 * visible text found by a depth-first walk. A second test saves a Parse object, reads it back and
 * compares the stored field.
 */
package co.priveza.android.brewguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER activity through the real
 * Application class. The README's start command runs launcherShowsLaunchScreen, which also leaves
 * target/screenshots/launch.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherShowsLaunchScreen() throws Exception {
        // The package filter limits resolution to this app's own launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // The class comes from the resolved manifest entry, not a hard-coded name, so the test
        // follows any change of launcher activity.
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(start, launcher).setup().get();
        Wait.until(() -> true);
        assertTrue(activity.getApplication() instanceof Brewguide);

        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        // The navigation host must be on the launch fragment, the graph's first screen, right
        // after start.
        assertEquals(R.id.launchFragment, host.getNavController().getCurrentDestination().getId());
        assertTrue(activity.findViewById(R.id.launch_sign_up_btn).isShown());
        assertTrue(activity.findViewById(R.id.launch_log_in_textview).isShown());

        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size after setup laid it out; a zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory the tests run from.
        File png = new File("target/screenshots/launch.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen of " + start.getSimpleName() + " (" + png + "): " + texts);
        // The expected text comes from the same resources, so the check holds whatever language
        // those resources resolve to.
        assertTrue(texts.contains(activity.getString(R.string.sign_up)));
    }

    @Test
    public void parseObjectComesBackFromTheServer() throws Exception {
        // Touching the application makes sure it is created before the Parse calls below.
        RuntimeEnvironment.getApplication();
        ParseObject probe = new ParseObject("StartProbe");
        // nanoTime gives each run a different note, so a row left by an earlier run cannot make
        // the comparison pass.
        probe.put("note", "saved " + System.nanoTime());
        probe.save();
        ParseObject back = ParseQuery.getQuery("StartProbe").get(probe.getObjectId());
        assertEquals(probe.getString("note"), back.getString("note"));
    }

    /**
     * Depth-first, so texts come out in layout order; empty TextViews are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown hides its whole subtree, so returning here skips all its
        // children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
