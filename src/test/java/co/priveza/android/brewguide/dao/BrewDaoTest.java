/*
 * Exercises BrewDao queries over a Realm store emptied before each test by Brews.clearStore. Each
 * brew is made with Brews.brew and inserted through the DAO, and results are compared as lists of
 * coffee names, so both membership and order are checked.
 */
package co.priveza.android.brewguide.dao;

import static co.priveza.android.brewguide.Brews.brew;
import static org.junit.Assert.assertEquals;

import co.priveza.android.brewguide.Brews;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.RealmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrewDaoTest {

    private BrewDao brewDao;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication();
        Brews.clearStore();
        brewDao = new BrewDao(RealmUtil.getRealm());
    }

    /**
     * Passes owner, isPublic, recommended and name to Brews.brew, inserts the brew and returns it.
     */
    private Brew insert(boolean isPublic, int recommended, String name) {
        Brew brew = brew("someone", isPublic, recommended, name);
        brewDao.insert(brew);
        return brew;
    }

    private static List<String> names(List<Brew> brews) {
        List<String> names = new ArrayList<>();
        for (Brew brew : brews) {
            names.add(brew.getCoffeeName());
        }
        return names;
    }

    @Test
    public void recommendedBrewsComeHighestRankFirst() {
        // Rank 0 counts as not recommended and is left out, while the private brew with rank 5 is
        // still listed; ranks 5, 2, 1 give a, b, c.
        insert(true, 2, "b");
        insert(true, 0, "not recommended");
        insert(false, 5, "a");
        insert(true, 1, "c");

        assertEquals(Arrays.asList("a", "b", "c"), names(brewDao.getRecommendedBrews()));
    }

    @Test
    public void publicOrRecommendedBrewsComeOnceEachByName() {
        // The brew that is both public and ranked appears once, the private unranked one is
        // dropped, and the rest come in name order rather than rank order.
        insert(true, 3, "both");
        insert(false, 0, "private");
        insert(false, 1, "recommended");
        insert(true, 0, "public");

        assertEquals(Arrays.asList("both", "public", "recommended"), names(brewDao.getPublicAndRecommendedBrews()));
    }

    @Test
    public void searchMatchesNameBrewerRoasteryOrRoastLevelIgnoringCase() {
        // Each of these three matches "kenya" only through one field other than the name, each
        // spelled in a different case.
        Brew byBrewer = brew("someone", true, 0, "by brewer");
        byBrewer.setBrewer("KenyaDrip");
        Brew byRoastery = brew("someone", true, 0, "by roastery");
        byRoastery.setRoastery("KENYA Roasters");
        Brew byRoastLevel = brew("someone", true, 0, "by roast level");
        byRoastLevel.setRoastLevel("advanced.kenya");
        for (Brew brew : new Brew[]{byBrewer, byRoastery, byRoastLevel}) {
            brewDao.insert(brew);
        }
        insert(true, 0, "Kenya AA");
        insert(true, 0, "no match");

        // Matches come in name order, where the capitalised "Kenya AA" sorts ahead of the
        // lowercase "by ..." names.
        assertEquals(Arrays.asList("Kenya AA", "by brewer", "by roast level", "by roastery"),
                names(brewDao.searchBrews("kenya")));
    }
}
