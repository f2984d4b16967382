/*
 * Runs once for each Search tab. It types text and taps the button, then checks the query sent,
 * the rows, paging at the end, the intent from a tapped row, and that a later search, even with
 * empty text, replaces the rows. A second test starts a new search while a page-2 load may still
 * be running and checks that only the new search's first page ends up listed.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

import dailymotion.ApiStub;

/**
 * Job 3: the Search tab lists what the typed text finds, appends the next page at the end of the
 * list, and a new search, empty text included, replaces the rows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SearchTabTest {

    /**
     * The Search tab has its own list, bar, text field and button ids, separate from the
     * fixed-term tab's list and bar.
     */
    private static final int LIST = com.bralavex.pedayshtakvideos.R.id.listViewVideos_search;
    private static final int BAR = com.bralavex.pedayshtakvideos.R.id.progressbar_loading_search;
    private static final int TEXT = com.bralavex.pedayshtakvideos.R.id.inputSearch;
    private static final int BUTTON = com.bralavex.pedayshtakvideos.R.id.searchBtn;

    private final Apps.Tab tab;

    public SearchTabTest(Apps.Tab tab) {
        this.tab = tab;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> tabs() {
        // true picks only the tabs that have no term.
        return Apps.parameters(Apps.tabs(true));
    }

    @Test
    public void listsWhatTheTextFindsAndANewSearchReplacesIt() throws Exception {
        FragmentActivity activity = Apps.launch(tab.app);
        View view = Apps.show(activity, tab.position);
        ListView list = (ListView) view.findViewById(LIST);
        View bar = view.findViewById(BAR);
        // Nothing loads before the first search, so the list starts empty.
        assertEquals(0, list.getCount());

        search(view, "cartoon poems");
        // The bar must be showing as soon as the button is tapped, before any reply is handled.
        assertEquals(View.VISIBLE, bar.getVisibility());
        Apps.waitLoaded(bar);
        // The typed space arrives in the query text as +.
        assertTrue(ApiStub.queries.contains(Apps.query("cartoon+poems", 1)));
        // expected takes the text as typed, with its space.
        assertEquals(Apps.expected("cartoon poems", 1), Apps.ids(list));

        Apps.scrollToEnd(list);
        Apps.waitLoaded(bar);
        assertTrue(ApiStub.queries.contains(Apps.query("cartoon+poems", 2)));
        assertEquals(Apps.expected("cartoon poems", 2), Apps.ids(list));

        Intent intent = Apps.tap(activity, list, list.getLastVisiblePosition());
        assertEquals(tab.app + ".VideoActivity", intent.getComponent().getClassName());
        assertEquals(Apps.ids(list).get(list.getLastVisiblePosition()), intent.getStringExtra("data"));

        // Empty text still runs a search, and its rows replace the earlier pages.
        search(view, "");
        Apps.waitLoaded(bar);
        // The query carries search= with nothing after it.
        assertTrue(ApiStub.queries.contains(Apps.query("", 1)));
        assertEquals(Apps.expected("", 1), Apps.ids(list));
    }

    @Test
    public void aSearchWhileAPageLoadsShowsOnlyTheNewResults() throws Exception {
        View view = Apps.show(Apps.launch(tab.app), tab.position);
        ListView list = (ListView) view.findViewById(LIST);
        View bar = view.findViewById(BAR);
        search(view, "cartoon poems");
        Apps.waitLoaded(bar);

        // Starts page 2 of the first search, then runs a new search without waiting, so page 2's
        // reply may come back after the new search has begun.
        Apps.scrollToEnd(list);
        search(view, "cricket");
        // Waits for rows as well as for the hidden bar, because the new search may empty the list
        // before its reply comes.
        Apps.waitUntil(() -> bar.getVisibility() == View.GONE && list.getCount() > 0);
        // The last query is the new search's page 1, so nothing was requested after it.
        assertEquals(Apps.query("cricket", 1), ApiStub.queries.get(ApiStub.queries.size() - 1));
        // No page-2 rows from the old search may be mixed in.
        assertEquals(Apps.expected("cricket", 1), Apps.ids(list));
    }

    /** Types the text and taps Search. */
    private static void search(View view, String text) {
        ((EditText) view.findViewById(TEXT)).setText(text);
        // performClick runs the button's listener straight away; the load it starts finishes
        // later.
        view.findViewById(BUTTON).performClick();
    }
}
