/*
 * Runs as a JUnit test only when named with -Dtest, because it needs the app property and writes a
 * file. It reuses Apps.launch, so the app talks to ApiStub, and it waits for tab 0's rows and
 * first thumbnail. It then builds a text report with the activity title, the tab titles with the
 * shown one in brackets, and each visible row. Native graphics mode makes window.draw produce real
 * pixels for the saved picture.
 */
package apps;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, outside the plain test run: Robolectric is the Android host here. It starts the API's
 * stand-in, launches one app's MainActivity, lets the first tab load, prints the tabs and the rows
 * shown, and saves a picture of the window to target/PACKAGE.png.
 * <p>
 * mvn -q test -Dtest=StartApp -Dapp=com.teltevo.pslvideos
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The package name comes from -Dapp, as in the usage line.
        String app = System.getProperty("app");
        if (app == null) {
            // The error lists the valid packages, so a wrong name is easy to correct.
            throw new IllegalArgumentException("name the app: -Dapp=PACKAGE, one of " + Apps.apps());
        }
        FragmentActivity activity = Apps.launch(app);
        View tab = Apps.show(activity, 0);
        Apps.waitLoaded(tab.findViewById(com.bralavex.pedayshtakvideos.R.id.progressbar_loading));
        ListView list = (ListView) tab.findViewById(com.bralavex.pedayshtakvideos.R.id.listViewVideos);
        // Waits for row 0's thumbnail, so the picture shows an image rather than an empty slot.
        Apps.waitUntil(() -> ((ImageView) list.getChildAt(0).findViewById(com.bralavex.pedayshtakvideos.R.id.thumbnail)).getDrawable() != null);

        PagerAdapter pages = Apps.pager(activity).getAdapter();
        StringBuilder out = new StringBuilder(activity.getTitle() + "\ntabs:");
        for (int i = 0; i < pages.getCount(); i++) {
            // Brackets only the first title, the tab being shown: with titles A, B and C the line
            // reads tabs: [A] | B | C.
            out.append(i == 0 ? " [" : " | ").append(pages.getPageTitle(i)).append(i == 0 ? "]" : "");
        }
        out.append("\nrows shown:");
        // getChildCount counts only the rows laid out on screen, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("\n  ").append(text(row, com.bralavex.pedayshtakvideos.R.id.title))
                    .append(" | ").append(text(row, com.bralavex.pedayshtakvideos.R.id.channel))
                    .append(" | ").append(text(row, com.bralavex.pedayshtakvideos.R.id.duration));
        }
        // One second of fake time lets pending layout and image work finish before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view, and ARGB_8888 keeps full colour
        // with alpha.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist. PNG compression ignores the quality argument,
        // and try-with-resources closes the file even if compress throws.
        try (FileOutputStream file = new FileOutputStream("target/" + app + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        // Prints the report, with the picture's path on its last line.
        System.out.println(out.append("\npicture: target/").append(app).append(".png"));
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
