/*
 * For each app, loads the first tab, taps row 1 and passes the recorded intent to a new
 * VideoActivity. It then checks that the activity's WebView has JavaScript enabled and has loaded
 * the embed URL for that row's video id.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.util.Collection;

/** Job 4: the VideoActivity that a tapped row starts plays that row's video. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayTest {

    private final String app;

    public PlayTest(String app) {
        this.app = app;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        // One run for each package in Apps' table.
        return Apps.parameters(Apps.apps());
    }

    @Test
    public void playsTheTappedVideo() throws Exception {
        FragmentActivity activity = Apps.launch(app);
        // Tab 0 of every app in the table has a term, so it loads without any typing.
        View view = Apps.show(activity, 0);
        Apps.waitLoaded(view.findViewById(com.bralavex.pedayshtakvideos.R.id.progressbar_loading));
        ListView list = (ListView) view.findViewById(com.bralavex.pedayshtakvideos.R.id.listViewVideos);
        // Row 1 is the second row, so opening the first video's id would fail the check.
        Intent intent = Apps.tap(activity, list, 1);

        // Robolectric does not start the recorded intent on its own. Building the activity with it
        // runs onCreate with the same extras.
        Activity video = Robolectric.buildActivity(Class.forName(app + ".VideoActivity").asSubclass(Activity.class), intent)
                .setup().get();
        // The WebView is the only child of the content frame, because VideoActivity sets it as its
        // whole content view.
        WebView player = (WebView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(player.getSettings().getJavaScriptEnabled());
        // Robolectric's shadow records the last URL passed to loadUrl without fetching it.
        assertEquals("https://www.dailymotion.com/embed/video/" + Apps.ids(list).get(1), shadowOf(player).getLastLoadedUrl());
    }
}
