/*
 * Runs once for each app that Apps.apps() lists, under Robolectric: it checks that the app's
 * MainActivity is registered as a launcher, that the pager adapter offers exactly Apps.tabs(app),
 * with each tab's title and fragment class at its position, and that the first tab is selected and
 * sends its page-1 search to ApiStub.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import dailymotion.ApiStub;

/**
 * Job 1: each app's MainActivity is a launcher; it shows its tabs, in order, and the first tab
 * loads at once.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest {

    private final String app;

    public StartTest(String app) {
        this.app = app;
    }

    /**
     * The name pattern labels each run with its app string, so a failing report shows which app
     * broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        return Apps.parameters(Apps.apps());
    }

    @Test
    public void showsItsTabsAndLoadsTheFirst() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        // activityInfo.name is a fully qualified class name, so app must be the package that holds
        // MainActivity.
        assertTrue(launchers.contains(app + ".MainActivity"));

        FragmentActivity activity = Apps.launch(app);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) Apps.pager(activity).getAdapter();
        List<Apps.Tab> tabs = Apps.tabs(app);
        assertEquals(tabs.size(), pages.getCount());
        for (Apps.Tab tab : tabs) {
            assertEquals(tab.title, pages.getPageTitle(tab.position).toString());
            assertEquals(Apps.fragmentClass(tab), pages.getItem(tab.position).getClass().getName());
        }
        assertEquals(0, Apps.pager(activity).getCurrentItem());
        // The first tab's request arrives later, so Apps.waitUntil waits until ApiStub has logged
        // the exact query that Apps.query builds for that tab's term and page 1.
        Apps.waitUntil(() -> ApiStub.queries.contains(Apps.query(tabs.get(0).term, 1)));
    }
}
