package co.priveza.android.brewguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's R.java is hand-written, so every resource defined under res/ must be compiled under
 * the id R.java gives it (public.xml pins them); otherwise the code silently gets another resource.
 * Checks each R field whose resource is defined; fields of resources not defined yet are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void definedResourcesKeepTheirIdsFromR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = "co.priveza.android.brewguide";
        StringBuilder bad = new StringBuilder();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            String typeName = type.getSimpleName();
            // aapt v1 gives attr its own ids; styleable is no resource type. The app's ids come
            // from "@+id/" and are pinned with its layouts; ids that only the libraries define
            // (e.g. container) keep the libraries' numbers.
            if (typeName.equals("attr") || typeName.equals("styleable") || typeName.equals("id")) continue;
            // aapt v1 has no navigation type: the graphs live in res/transition.
            String resType = typeName.equals("navigation") ? "transition" : typeName;
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() != int.class) continue;
                String name = typeName.equals("style") ? f.getName().replace('_', '.') : f.getName();
                int compiled = res.getIdentifier(name, resType, pkg);
                if (compiled == 0) continue;
                if (compiled != f.getInt(null)) {
                    bad.append(String.format("%n  %s/%s: R 0x%08x, compiled 0x%08x", typeName, name, f.getInt(null), compiled));
                }
                checked++;
            }
        }
        assertTrue("only " + checked + " resources defined", checked > 100);
        assertEquals("resources compiled under other ids than R.java's:", "", bad.toString());
    }
}
