/*
 * Runs once for each fixed-term tab of every app. It launches the app, shows the tab, waits for
 * the first load, and checks the query sent, the ids listed, and the first row's text and
 * thumbnail. It then scrolls to the end to check that page 2 is requested and appended, and
 * finally taps the last visible row to check the intent that starts VideoActivity.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import dailymotion.ApiStub;

/**
 * Job 2: a fixed-term tab lists the first page of its term at once, one row a video, and appends
 * the next page when scrolled to the end; a tapped row opens the app's VideoActivity.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FixedTermTabTest {

    /**
     * Ids from one app's R are used for every app, so the check relies on all the apps sharing
     * these id values.
     */
    private static final int LIST = com.bralavex.pedayshtakvideos.R.id.listViewVideos;
    private static final int BAR = com.bralavex.pedayshtakvideos.R.id.progressbar_loading;

    private final Apps.Tab tab;

    public FixedTermTabTest(Apps.Tab tab) {
        this.tab = tab;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> tabs() {
        // false picks the tabs that have a term; SearchTabTest covers the rest.
        return Apps.parameters(Apps.tabs(false));
    }

    @Test
    public void listsItsTermAndAppendsTheNextPage() throws Exception {
        FragmentActivity activity = Apps.launch(tab.app);
        View view = Apps.show(activity, tab.position);
        ListView list = (ListView) view.findViewById(LIST);
        View bar = view.findViewById(BAR);
        // A fixed-term tab starts loading as soon as it is created, so the bar is waited on
        // without any tap.
        Apps.waitLoaded(bar);
        assertTrue(ApiStub.queries.contains(Apps.query(tab.term, 1)));
        // Equal lists mean page 1 alone, in order, with no duplicates or leftover rows.
        assertEquals(Apps.expected(tab.term, 1), Apps.ids(list));

        // Each row from ApiStub holds the id, title, channel and length in seconds, in cells 0 to
        // 3.
        String[] first = ApiStub.find(tab.term).get(0);
        View row = list.getChildAt(0);
        assertEquals(first[1], ((TextView) row.findViewById(com.bralavex.pedayshtakvideos.R.id.title)).getText().toString());
        assertEquals(first[2], ((TextView) row.findViewById(com.bralavex.pedayshtakvideos.R.id.channel)).getText().toString());
        int seconds = Integer.parseInt(first[3]);
        // Uses the same format as CustomListAdapter, so 65 seconds must read 1:05.
        assertEquals(seconds / 60 + ":" + String.format("%02d", seconds % 60),
                ((TextView) row.findViewById(com.bralavex.pedayshtakvideos.R.id.duration)).getText().toString());
        ImageView thumbnail = (ImageView) row.findViewById(com.bralavex.pedayshtakvideos.R.id.thumbnail);
        // The thumbnail arrives through Picasso after this point, so it is polled rather than
        // checked once.
        Apps.waitUntil(() -> thumbnail.getDrawable() != null);

        Apps.scrollToEnd(list);
        // The bar must already be showing after the forced layout, which shows that the scroll
        // listener started the next load straight away.
        assertEquals(View.VISIBLE, bar.getVisibility());
        Apps.waitLoaded(bar);
        assertTrue(ApiStub.queries.contains(Apps.query(tab.term, 2)));
        // Page 2 must be added after page 1 rather than replace it.
        assertEquals(Apps.expected(tab.term, 2), Apps.ids(list));

        // The row's list position is also its index in ids, so the extra must be that video's id.
        Intent intent = Apps.tap(activity, list, list.getLastVisiblePosition());
        assertEquals(tab.app + ".VideoActivity", intent.getComponent().getClassName());
        assertEquals(Apps.ids(list).get(list.getLastVisiblePosition()), intent.getStringExtra("data"));
    }
}
