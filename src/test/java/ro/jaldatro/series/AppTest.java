/*
 * Base class for Robolectric tests that run the real app. Helpers build Series fixtures and write
 * them as JSON into the SeriesCache file, then launch starts MainListActivity and waits until the
 * injected SeriesManager reaches IDLE. idle and waitFor pump the main looper, and subclasses call
 * them after UI actions so that posted work has run. launch sets the controller and activity
 * fields, recreate replaces the activity, and the view and manager helpers read them. shownNames
 * lays the list out at a fixed size so its rows exist and can be read.
 */
package ro.jaldatro.series;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ro.jaldatro.series.application.SeriesApplication;
import ro.jaldatro.series.application.data.Series;
import ro.jaldatro.series.application.data.SeriesManager;
import ro.jaldatro.series.ui.activities.MainListActivity;

import roboguice.RoboGuice;

/**
 * Runs the app as it starts: MainListActivity through SeriesApplication and RoboGuice.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainListActivity> controller;
    protected MainListActivity activity;

    /**
     * Season 1 and episode 2 are fixed. updated is passed through unchanged, and DriveTest uses it
     * to decide which copy wins in a conflict.
     */
    protected static Series series(String name, Series.State state, String imdbLink, long updated) {
        Series series = new Series();
        series.setName(name);
        series.setCurrentSeason(1);
        series.setCurrentEpisode(2);
        series.setState(state);
        series.setImdbLink(imdbLink);
        series.setUpdated(updated);
        return series;
    }

    protected static String toJson(Series... items) {
        JSONArray arr = new JSONArray();
        for (Series item : items) {
            arr.put(Series.serialize(item));
        }
        return arr.toString();
    }

    /**
     * Must run before launch, because launch waits for the app to finish loading its cache. It
     * overwrites any earlier cache file.
     */
    protected static void writeCache(Series... items) throws IOException {
        File cache = new File(SeriesApplication.instance().getFilesDir(), "SeriesCache");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(toJson(items).getBytes("UTF-8"));
        }
    }

    /** Launches the app and waits until its cache is loaded; a later launch skips the first-launch settings. */
    protected MainListActivity launch(boolean firstLaunch) {
        if (!firstLaunch) {
            // Called only for its side effect, which uses up the first launch so the launch below
            // skips the first-launch settings.
            SeriesApplication.instance().isFirstLaunch();
        }
        controller = Robolectric.buildActivity(MainListActivity.class).setup();
        activity = controller.get();
        // The manager may load on another thread, so the test polls for IDLE instead of reading
        // the list right after setup.
        waitFor(() -> manager().getState() == SeriesManager.State.IDLE);
        idle();
        return activity;
    }

    /** Recreates the activity as a rotation does, its fragments restored from the saved state. */
    protected void recreate() {
        // recreate yields a new activity instance, so the field is replaced and views found on the
        // old one are stale.
        activity = controller.recreate().get();
        idle();
    }

    protected SeriesManager manager() {
        return RoboGuice.getInjector(activity).getInstance(SeriesManager.class);
    }

    protected static void idle() {
        // Runs every task queued on the main looper, including toasts and UI updates that other
        // threads posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Makes up to 1000 tries, pumping the main looper before each check and sleeping 10 ms
        // after each miss. That is roughly 10 seconds plus work time before it fails.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected View editor() {
        return activity.findViewById(R.id.editor_frame);
    }

    protected ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** The names the list's rows show, top to bottom. */
    protected List<String> shownNames() {
        List<String> names = new ArrayList<String>();
        ListView list = list();
        // ListView creates child views only during layout, so measuring and laying out at 480 by
        // 2000 pixels makes the rows exist. Only rows that fit into that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.series_title)).getText().toString());
        }
        return names;
    }
}
