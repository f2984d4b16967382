package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import dailymotion.ApiStub;

/** Job 1: each app's launcher activity shows its tabs, in order, and the first tab loads at once. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest {

    private final String app;

    public StartTest(String app) {
        this.app = app;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        List<Object[]> apps = new ArrayList<>();
        for (String app : Apps.apps()) {
            apps.add(new Object[]{app});
        }
        return apps;
    }

    @Test
    public void showsItsTabsAndLoadsTheFirst() throws Exception {
        FragmentActivity activity = Apps.launch(app);
        PagerAdapter pages = Apps.pager(activity).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) {
            titles.add(pages.getPageTitle(i).toString());
        }
        List<String> expected = new ArrayList<>();
        for (Apps.Tab tab : Apps.tabs(app)) {
            expected.add(tab.title);
        }
        assertEquals(expected, titles);
        Apps.waitUntil(() -> ApiStub.queries.contains(Apps.query(Apps.tabs(app).get(0).term, 1)));
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0).getClass().getName()
                .equals(Apps.fragmentClass(Apps.tabs(app).get(0))));
    }
}
