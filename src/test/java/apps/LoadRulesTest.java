/*
 * Checks three paging rules on the first tab of one app. A failed page load leaves the rows as
 * they were and the next scroll to the end retries it. Leaving the tab and coming back reuses the
 * list without asking again. A recreated activity goes on paging after the pages it already has,
 * and its adapter no longer refers to the old activity.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import dailymotion.ApiStub;

/** The rules that a fixed-term tab's loads rest on, shown on one app's first tab. */
@RunWith(RobolectricTestRunner.class)
public class LoadRulesTest {

    /**
     * In Apps' table, tab 0 of this app is Live Cricket, and TERM is its term.
     */
    private static final String APP = "com.teltevo.pslvideos";
    private static final String TERM = "Live-Cricket-Streaming-T20";
    private static final int LIST = com.bralavex.pedayshtakvideos.R.id.listViewVideos;
    private static final int BAR = com.bralavex.pedayshtakvideos.R.id.progressbar_loading;

    @Test
    public void aFailedLoadAddsNothingAndTheNextScrollTriesAgain() throws Exception {
        FragmentActivity activity = Apps.launch(APP);
        View view = Apps.show(activity, 0);
        ListView list = (ListView) view.findViewById(LIST);
        View bar = view.findViewById(BAR);
        Apps.waitLoaded(bar);
        List<String> firstPage = Apps.ids(list);

        // From here on ApiStub answers with failures, so the request for page 2 fails.
        ApiStub.setFailing(true);
        // The query count before the scroll, so only the requests the scroll causes are counted.
        int asked = ApiStub.queries.size();
        Apps.scrollToEnd(list);
        Apps.waitLoaded(bar);
        // Exactly one request is made: a failed load is not retried on its own.
        assertEquals(asked + 1, ApiStub.queries.size());
        assertEquals(Apps.query(TERM, 2), ApiStub.queries.get(asked));
        // A failed load adds no rows.
        assertEquals(firstPage, Apps.ids(list));

        ApiStub.setFailing(false);
        // Going back to the top first makes the next scrollToEnd a fresh arrival at the end for
        // the listener to act on.
        list.setSelection(0);
        Apps.settle();
        Apps.scrollToEnd(list);
        Apps.waitLoaded(bar);
        // The retry is one more request, asking for page 2 again, so the failed page was not
        // counted as loaded.
        assertEquals(asked + 2, ApiStub.queries.size());
        assertEquals(Apps.query(TERM, 2), ApiStub.queries.get(asked + 1));
        assertEquals(Apps.expected(TERM, 2), Apps.ids(list));
    }

    @Test
    public void comingBackToTheTabKeepsItsList() throws Exception {
        FragmentActivity activity = Apps.launch(APP);
        View view = Apps.show(activity, 0);
        Apps.waitLoaded(view.findViewById(BAR));
        List<String> shown = Apps.ids((ListView) view.findViewById(LIST));

        // Position 3 is another tab. Moving there and back makes the pager rebuild tab 0's view
        // from the same fragment class.
        Apps.show(activity, 3);
        view = Apps.show(activity, 0);
        assertEquals(shown, Apps.ids((ListView) view.findViewById(LIST)));
        // A single page-1 query in total shows that the rebuilt view reused the kept adapter
        // instead of loading again.
        assertEquals(1, Collections.frequency(ApiStub.queries, Apps.query(TERM, 1)));
    }

    @Test
    public void aRecreatedTabGoesOnAfterItsLastPageAndKeepsNoOldActivity() throws Exception {
        ActivityController<? extends Activity> controller = Apps.start(APP);
        FragmentActivity first = (FragmentActivity) controller.get();
        View view = Apps.show(first, 0);
        Apps.waitLoaded(view.findViewById(BAR));
        Apps.scrollToEnd((ListView) view.findViewById(LIST));
        Apps.waitLoaded(view.findViewById(BAR));

        // Recreation builds a new activity and new fragment views, as a rotation does, while the
        // static adapter lives on.
        controller.recreate();
        Apps.settle();
        view = Apps.show((FragmentActivity) controller.get(), 0);
        ListView list = (ListView) view.findViewById(LIST);
        // The adapter's context must be the new activity, so the adapter no longer refers to the
        // first one.
        assertNotSame(first, ((ArrayAdapter<?>) list.getAdapter()).getContext());
        int asked = ApiStub.queries.size();
        Apps.scrollToEnd(list);
        Apps.waitLoaded(view.findViewById(BAR));
        // After recreation only page 3 is requested; pages 1 and 2 were kept and not fetched
        // again.
        assertEquals(Collections.singletonList(Apps.query(TERM, 3)),
                ApiStub.queries.subList(asked, ApiStub.queries.size()));
        // The list holds pages 1 to 3 in order, with nothing repeated.
        assertEquals(Apps.expected(TERM, 3), Apps.ids(list));
    }
}
