/*
 * Starts MainActivity under Robolectric and checks its two pages, the shared-link prefill, and the
 * grid of saved files with its polling thread. It also checks the back button's rating prompt and
 * exit confirmation. It holds the static helpers start, waitFor and idle that DownloadFragmentTest
 * imports. They run the main looper by hand, because work posted there from background threads
 * runs only when a test idles it.
 */
package el7r.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;

import com.elvitro.InstaDownload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noSharedLink() {
        // sharedURL is static and outlives the activity, so one test's share would otherwise
        // prefill the next test's field.
        MainActivity.sharedURL = null;
    }

    static MainActivity start() {
        // setup drives the activity through create, start and resume, so the pages' views exist
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds; the final check is asserted, so a timeout
        // fails the test.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Threads running DownloadsFragment's polling loop. */
    static long pollers() {
        // Counts live threads with a frame in a nested or anonymous class of DownloadsFragment,
        // matched by the "$" after the class name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().startsWith(DownloadsFragment.class.getName() + "$"))).count();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensBothPages() {
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The title comes from a string resource; this expects its default English value.
        assertEquals("Downloads", pager.getAdapter().getPageTitle(1));
        assertTrue(activity.findViewById(R.id.url_et).isShown());
        assertTrue(activity.findViewById(R.id.gridView1) instanceof GridView);
    }

    @Test
    public void sharedLinkFillsTheField() {
        Intent share = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://instagram.com/p/abc/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertEquals("https://instagram.com/p/abc/", MainActivity.sharedURL);
        assertEquals("https://instagram.com/p/abc/", ((EditText) activity.findViewById(R.id.url_et)).getText().toString());
    }

    @Test
    public void gridShowsSavedFilesAndOpensThem() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "InstaDownload");
        dir.mkdirs();
        // Empty files are enough because the grid lists names; their thumbnails come back null and
        // the cells keep the placeholder.
        new FileOutputStream(new File(dir, "a.jpg")).close();
        new FileOutputStream(new File(dir, "b.mp4")).close();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final GridView grid = (GridView) controller.get().findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());

        new FileOutputStream(new File(dir, "c.mp4")).close();
        // A file added after the grid opened appears once the polling thread picks it up.
        waitFor(() -> grid.getAdapter().getCount() == 3);

        for (int i = 0; i < 3; i++) {
            String name = (String) grid.getAdapter().getItem(i);
            // A null convertView makes the adapter inflate a fresh cell; the id passed is the
            // position, matching getItemId.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.fromFile(new File(dir, name)), view.getData());
            // The type follows the extension: a.jpg opens as an image, the two mp4 files as video.
            assertEquals(name.equals("a.jpg") ? "image/*" : "video/*", view.getType());
        }

        long running = pollers();
        controller.destroy();
        // Destroying the activity must end at least one polling thread.
        waitFor(() -> pollers() < running);
    }

    @Test
    public void ratePromptStoresAnswerAndFinishes() {
        // stored is the expected "rate" flag per button: remind-me-later leaves it unset, and the
        // other two set it true; index 1 also recreates the activity mid-prompt.
        int[] buttons = {R.id.remindMeLaterBtn, R.id.dontAskBtn, R.id.rateBtn};
        boolean[] stored = {false, true, true};
        for (int i = 0; i < buttons.length; i++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
            // Preferences persist across builds within a test, so they are cleared to make the
            // prompt appear each round.
            prefs.edit().clear().commit();
            controller.get().onBackPressed();
            idle();
            if (i == 1) {
                // Rotated while the prompt shows: the prompt is recreated.
                controller.recreate();
                idle();
            }
            MainActivity activity = controller.get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(buttons[i]).performClick();
            idle();
            // Every answer finishes the activity; only rateBtn also opens the store page.
            assertTrue(activity.isFinishing());
            assertEquals(stored[i], prefs.getBoolean("rate", false));
            // contains checks that remind-me-later writes no key at all, rather than writing
            // false.
            assertEquals(stored[i], prefs.contains("rate"));
            Intent market = shadowOf(activity).getNextStartedActivity();
            if (buttons[i] == R.id.rateBtn) {
                assertEquals("market://details?id=com.elvitro.InstaDownload", market.getDataString());
            } else {
                assertNull(market);
            }
        }
    }

    @Test
    public void exitAsksOnceRated() {
        MainActivity activity = start();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("rate", true).commit();

        activity.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves the activity running; the positive one below finishes it.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
