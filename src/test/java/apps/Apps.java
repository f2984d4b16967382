/*
 * Reads a table of app packages and their tabs and gives the tests helpers that launch an app
 * under Robolectric, switch tabs, drive ListViews and compare what the lists show with what
 * ApiStub holds. start points HttpUtil at ApiStub through the dailymotion.api property and clears
 * the tab fragments' static adapters, so every launch begins with empty lists and an empty query
 * log. Work on the main thread is driven by hand: settle advances the paused main Looper, and
 * waitUntil alternates short real sleeps with settle so that loads running on other threads can
 * post their results.
 */
package apps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dailymotion.ApiStub;

/**
 * The apps and tabs of shared/JOBS.md, and what the tests do with them: each app runs against the
 * Dailymotion API's stand-in in stubs/.
 */
public final class Apps {

    /** Each app's package, then its tabs in order: title=term, or just the title for Search. */
    private static final String[] TABLE = {
            "com.bralavex.pedayshtakvideos Movies=Latest-Hindi-Movies Songs=Latets-Hindi-Bollywood-video-Songs News=Latest-News-Headlines Search",
            "com.bravivan.lambaaurmottavideos Live_Cricket=Azzu Movies=Latest-Hindi-Movies News=Shadi-Ki-Pehli-Raat Search",
            "com.fentalix.pslhdptvlivesports Live_Cricket=Live-MCL-PSL-Cricket-Streaming-T20 Movies=Latest-Hindi-Movies News=Latest-News-Headlines Search",
            "com.fentetix.andpslsportshd Live_Cricket=Live-MCL-PSL-Cricket-Streaming-T20 Movies=Latest-Hindi-Movies News=Latest-News-Headlines Kids=Cartoon-Poems",
            "com.normefen.raatvideoshd Live_Cricket=Azzu Movies=Latest-Hindi-Movies News=How-To-Get-Hot-A-Girl-For-Sex Kids=Wedding-Night-Videos",
            "com.ralvinix.highlights Songs=Latets-Hindi-Bollywood-video-Songs News=Latest-News-Headlines Search",
            "com.telnelio.psllivevideos Live_Cricket=Live-Cricket-Streaming-T20 Movies=Latest-Hindi-Movies News=Latest-News-Headlines Kids=Cartoon-Poems",
            "com.teltevo.pslvideos Live_Cricket=Live-Cricket-Streaming-T20 Movies=Latest-Hindi-Movies News=Latest-News-Headlines Search",
            "com.telvatia.sportschannelspslhd Live_Cricket=Live-MCL-PSL-Cricket-Streaming-T20 Movies=Latest-Hindi-Movies News=Latest-News-Headlines Kids=Cartoon-Poems",
            "com.valdanex.pslsportstvhd Songs=Latets-Hindi-Bollywood-video-Songs News=Latest-News-Headlines Search",
            "com.zalmelio.pslindopakmatches Live_Cricket=Live-Cricket-Streaming-T20 Movies=Latest-Hindi-Movies News=Latest-News-Headlines Search",
    };

    /** One tab of one app; term is null for a Search tab. */
    public static final class Tab {
        /**
         * The app's package, which is also the prefix of its MainActivity, TabFragment and
         * VideoActivity class names.
         */
        public final String app;
        /**
         * The zero-based index of the tab in the ViewPager, which is its cell's place in the table
         * row minus one.
         */
        public final int position;
        /**
         * The title with underscores turned into spaces, for example Live Cricket; fragmentClass
         * removes the spaces again.
         */
        public final String title;
        /**
         * The query term sent as the search parameter, or null when the table cell has no =.
         */
        public final String term;

        Tab(String app, int position, String title, String term) {
            this.app = app;
            this.position = position;
            this.title = title;
            this.term = term;
        }

        @Override
        public String toString() {
            // Used as the name of each parameterized run, for example com.teltevo.pslvideos Live
            // Cricket.
            return app + " " + title;
        }
    }

    public static List<String> apps() {
        List<String> apps = new ArrayList<>();
        for (String row : TABLE) {
            // The first space-separated cell of each row is the package.
            apps.add(row.split(" ")[0]);
        }
        return apps;
    }

    /**
     * Returns the tabs of the matching row, or an empty list when the package is not in the table.
     */
    public static List<Tab> tabs(String app) {
        List<Tab> tabs = new ArrayList<>();
        for (String row : TABLE) {
            String[] cells = row.split(" ");
            if (cells[0].equals(app)) {
                for (int i = 1; i < cells.length; i++) {
                    String[] tab = cells[i].split("=");
                    // The position is i - 1 because cell 0 is the package.
                    // Live_Cricket=Live-Cricket-Streaming-T20 gives the title Live Cricket and
                    // that term, while a cell with no = gives a null term.
                    tabs.add(new Tab(app, i - 1, tab[0].replace('_', ' '), tab.length > 1 ? tab[1] : null));
                }
            }
        }
        return tabs;
    }

    /** The Search tabs of all apps, or all their fixed-term tabs. */
    public static List<Tab> tabs(boolean search) {
        List<Tab> tabs = new ArrayList<>();
        for (String app : apps()) {
            for (Tab tab : tabs(app)) {
                // A tab is kept when its having no term matches the flag: true picks the Search
                // tabs and false picks all the others.
                if ((tab.term == null) == search) {
                    tabs.add(tab);
                }
            }
        }
        return tabs;
    }

    /** A parameterized test's parameters: one run an item. */
    public static List<Object[]> parameters(List<?> items) {
        List<Object[]> parameters = new ArrayList<>();
        for (Object item : items) {
            // Wraps each item in a one-element array, which is the shape the parameterized runner
            // passes to a test's constructor.
            parameters.add(new Object[]{item});
        }
        return parameters;
    }

    /**
     * Starts the stand-in, points the apps at it, and launches the app's MainActivity as its
     * launcher would. The tabs' static adapters are emptied first, as in a new process, and the
     * stand-in's list of queries too.
     */
    public static FragmentActivity launch(String app) throws Exception {
        return (FragmentActivity) start(app).get();
    }

    /** As launch, but returns the activity's controller, which can recreate it as a rotation does. */
    public static ActivityController<? extends Activity> start(String app) throws Exception {
        // ApiStub.start returns the base URL that HttpUtil.doGet then puts in place of the
        // Dailymotion API host.
        System.setProperty("dailymotion.api", ApiStub.start());
        // Turns off the failing switch, in case an earlier test left it on.
        ApiStub.setFailing(false);
        ApiStub.queries.clear();
        // Each tab's fragment class must have a static field named adapter. Static fields outlive
        // the activity, so setting it to null on each launch keeps one test's list out of the
        // next; set(null, null) works only on a static field.
        for (Tab tab : tabs(app)) {
            // getDeclaredField throws if the class or the field is missing, so every tab in the
            // table needs that field.
            Field adapter = Class.forName(fragmentClass(tab)).getDeclaredField("adapter");
            adapter.setAccessible(true);
            adapter.set(null, null);
        }
        ActivityController<? extends Activity> controller = Robolectric
                .buildActivity(Class.forName(app + ".MainActivity").asSubclass(Activity.class)).setup();
        // Lets the first tab's creation and its posted work run before the caller looks at any
        // view.
        settle();
        return controller;
    }

    public static String fragmentClass(Tab tab) {
        // Live Cricket in com.zalmelio.pslindopakmatches gives
        // com.zalmelio.pslindopakmatches.TabFragmentLiveCricket, the class that MainActivity's
        // getItem creates.
        return tab.app + ".TabFragment" + tab.title.replace(" ", "");
    }

    public static ViewPager pager(FragmentActivity activity) {
        // com.bralavex.pedayshtakvideos.R is used for every app, so the pager is found only where
        // the app's pager id has that same value.
        return (ViewPager) activity.findViewById(com.bralavex.pedayshtakvideos.R.id.pager);
    }

    /** Swipes to the tab and returns its view. */
    public static View show(FragmentActivity activity, int position) {
        // Passing false jumps to the page without animation, so there is no scroll left to finish.
        pager(activity).setCurrentItem(position, false);
        settle();
        // FragmentPagerAdapter tags each fragment it adds as android:switcher:<pager
        // id>:<position>. The fragment's view exists only once settle has let the fragment be
        // created and attached.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager(activity).getId() + ":" + position).getView();
    }

    /** Runs what the main thread has due, letting a little time pass for layout and Picasso. */
    public static void settle() {
        // Robolectric's paused Looper runs nothing until told to. Advancing 50 ms of fake time
        // runs the tasks that are posted or fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is ten seconds of real time, because loads run on other threads that the fake
        // clock does not move.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out");
            }
            // A short real sleep gives the background threads time to finish; settle then runs the
            // results they posted to the main Looper.
            Thread.sleep(5);
            settle();
        }
    }

    /** Waits for the load that shows the bar to end. */
    public static void waitLoaded(View bar) throws InterruptedException {
        // Returns at once if the bar is already GONE, so it waits only for a load whose bar is
        // showing.
        waitUntil(() -> bar.getVisibility() == View.GONE);
    }

    /**
     * Scrolls the list to its last row and lays it out at once, as the next frame would, so that
     * its scroll listener runs before any reply is handled.
     */
    public static void scrollToEnd(ListView list) {
        // Selecting the last row scrolls it into view, but the ListView lays out its children only
        // on a later pass.
        list.setSelection(list.getCount() - 1);
        // Measuring and laying out at the list's current size does that pass now, which fires the
        // scroll listener before the test goes on.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Taps a row and returns the intent that the tap started. */
    public static Intent tap(FragmentActivity activity, ListView list, int position) {
        // getChildAt takes an index among the visible children, hence the offset by the first
        // visible position. The position is also passed as the row id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // Returns the next intent Robolectric recorded from startActivity, or null if none was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The ids of the videos a list shows. */
    public static List<String> ids(ListView list) throws Exception {
        List<String> ids = new ArrayList<>();
        // Reads through the adapter, so rows that are not on screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object video = list.getAdapter().getItem(i);
            // getId is called through reflection because each app has its own DMVideo class.
            ids.add((String) video.getClass().getMethod("getId").invoke(video));
        }
        return ids;
    }

    /** The ids of the stand-in's first pages for a search. */
    public static List<String> expected(String search, int pages) {
        List<String> ids = new ArrayList<>();
        // Each row from ApiStub.find has the video id in cell 0. Only the first pages * PER_PAGE
        // ids are kept, so pages = 2 keeps the ids of two full pages in order.
        for (String[] video : ApiStub.find(search)) {
            if (ids.size() < pages * ApiStub.PER_PAGE) {
                ids.add(video[0]);
            }
        }
        return ids;
    }

    /** The query that a tab sends for a page of a search, as the stand-in receives it. */
    public static String query(String search, int page) {
        // The query must match the app's request text exactly, down to the order of the fields. A
        // typed space reaches it as +, as SearchTabTest's cartoon+poems shows.
        return "search=" + search + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + page;
    }
}
