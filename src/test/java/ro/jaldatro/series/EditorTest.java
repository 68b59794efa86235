/*
 * Drives the editor through its UI: it opens rows or a new item, sets fields directly or through
 * their dialogs, and then saves, deletes or leaves, checking both the shown rows and the
 * SeriesManager. Season and episode values are set by synthetic touch sequences on the
 * CustomValuePicker found inside the latest dialog's window. Several tests recreate the activity
 * while a dialog is open, to check that the restored dialog still acts on the restored editor. One
 * test holds a sync open with a latch to check that save, delete and refresh are refused while it
 * runs.
 */
package ro.jaldatro.series;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import ro.jaldatro.series.application.data.Series;
import ro.jaldatro.series.application.data.SeriesManager;
import ro.jaldatro.series.application.events.EventSyncStarted;
import ro.jaldatro.series.ui.activities.SelectImdbLinkActivity;
import ro.jaldatro.series.ui.fragments.EditorFragment;
import ro.jaldatro.series.ui.views.CustomValuePicker;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

public class EditorTest extends AppTest {

    private TextView field(int id) {
        return (TextView) editor().findViewById(id);
    }

    private void click(int id) {
        editor().findViewById(id).performClick();
        idle();
    }

    private void openRow(int position) {
        list().performItemClick(list().getChildAt(position), position, position);
        idle();
    }

    private int shownChild() {
        // Child 0 is the list and child 1 the editor, as the assertions after opening and saving
        // show.
        return ((ViewSwitcher) activity.findViewById(R.id.main_view_switcher)).getDisplayedChild();
    }

    /**
     * Depth-first search that returns the first CustomValuePicker in the view tree, or null if
     * there is none.
     */
    private static CustomValuePicker findPicker(View view) {
        if (view instanceof CustomValuePicker) {
            return (CustomValuePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CustomValuePicker picker = findPicker(((ViewGroup) view).getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }

    /** Opens the dial of a season or episode view and drags over it through (dx, dy) points from its centre. */
    private void dial(int id, float... points) {
        click(id);
        touch(points);
    }

    /** Presses the open dial at the first point, moves through the others and lifts at the last. */
    private void touch(float... points) {
        CustomValuePicker picker = findPicker(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            // Points are offsets from the picker's centre, so (50, 0) is 50 pixels to the right of
            // centre.
            float x = picker.getWidth() / 2f + points[i], y = picker.getHeight() / 2f + points[i + 1];
            // The first pair sends DOWN and later pairs send MOVE. UP is sent at the last pair's
            // position, so a single pair is a tap: DOWN then UP at the same spot.
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == points.length - 2) {
                picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    private void pickDate(int year, int month, int day) {
        click(R.id.next_release);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based Calendar constants, as the callers pass them.
        dialog.updateDate(year, month, day);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void confirmDelete(int button) {
        menu(R.id.menu_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete?", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void addFillsEveryFieldThroughItsPickerAndSavesInOrder() throws Exception {
        writeCache(series("Zeta", Series.State.RUNNING, "", 1));
        launch(false);

        menu(R.id.menu_new_item);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.editor_frame) instanceof EditorFragment);
        assertEquals(1, shownChild());
        field(R.id.series_name).setText("Alpha");
        field(R.id.series_description).setText("crime");
        dial(R.id.current_season, 50, 0);
        dial(R.id.current_episode, 0, -50);
        assertEquals("3", field(R.id.current_season).getText().toString());
        assertEquals("1", field(R.id.current_episode).getText().toString());

        click(R.id.state_description);
        AlertDialog states = (AlertDialog) ShadowDialog.getLatestDialog();
        // The states are offered in this order, so item 0 is Running.
        assertEquals("[Running, On hold, Unknown, Finished, Unworthy]", Arrays.toString(shadowOf(states).getItems()));
        shadowOf(states).clickOnItem(0);
        idle();
        assertEquals("Running", field(R.id.state_description).getText().toString());

        pickDate(2027, Calendar.JANUARY, 15);
        assertEquals("2027/01/15", field(R.id.next_release).getText().toString());
        click(R.id.clear_release);
        assertEquals("not available", field(R.id.next_release).getText().toString());
        pickDate(2027, Calendar.FEBRUARY, 1);

        menu(R.id.menu_save);
        assertEquals(0, shownChild());
        // Alpha is shown above the Zeta that was already stored.
        assertEquals(Arrays.asList("Alpha", "Zeta"), shownNames());
        Series added = manager().get("Alpha");
        assertEquals("crime", added.getComments());
        assertEquals(3, added.getCurrentSeason());
        assertEquals(1, added.getCurrentEpisode());
        assertEquals(Series.State.RUNNING, added.getState());
        Calendar release = Calendar.getInstance();
        release.setTimeInMillis(added.getNextEpisodeAir());
        assertEquals(Calendar.FEBRUARY, release.get(Calendar.MONTH));
        // No file is chosen, so the sync that follows the save fails.
        waitFor(() -> "Sync failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void dialCarriesAndBorrowsAcrossZeroAndATapOnlySetsTheDigit() {
        launch(false);
        menu(R.id.menu_new_item);
        // 0 is straight up, 9 is the sector to its left
        dial(R.id.current_season, -29, -40, 0, -50);
        assertEquals("10", field(R.id.current_season).getText().toString());
        // A tap on the 9 sector sets only the units digit, so 10 becomes 19.
        dial(R.id.current_season, -29, -40);
        assertEquals("19", field(R.id.current_season).getText().toString());
        // Dragging from 0 back to the 9 sector borrows from the tens, so 19 drops to 9.
        dial(R.id.current_season, 0, -50, -29, -40);
        assertEquals("9", field(R.id.current_season).getText().toString());
    }

    @Test
    public void pickerAndDeleteDialogsSurviveARecreationAndStillActOnTheEditor() throws Exception {
        writeCache(series("Alpha", Series.State.RUNNING, "", 1));
        launch(false);
        openRow(0);

        click(R.id.state_description);
        // The states dialog is open across the recreation. Item 1 of the restored dialog is On
        // hold.
        recreate();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertEquals("On hold", field(R.id.state_description).getText().toString());

        click(R.id.current_season);
        recreate();
        // Touches the dial restored by the recreation without opening it again.
        touch(50, 0);
        assertEquals("3", field(R.id.current_season).getText().toString());

        menu(R.id.menu_delete);
        recreate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(manager().get("Alpha"));
    }

    @Test
    public void editUpdatesInPlaceAndRenameReplacesTheOldName() throws Exception {
        writeCache(series("Alpha", Series.State.RUNNING, "", 1), series("Beta", Series.State.FINISHED, "", 1));
        launch(false);

        openRow(1);
        assertEquals("Beta", field(R.id.series_name).getText().toString());
        assertEquals("Finished", field(R.id.state_description).getText().toString());
        dial(R.id.current_episode, 50, 0);
        menu(R.id.menu_save);
        assertEquals(Arrays.asList("Alpha", "Beta"), shownNames());
        assertEquals(3, manager().get("Beta").getCurrentEpisode());
        assertEquals(2, manager().list().size());

        // The save started a sync, and an edit made during a sync is refused, so the test waits
        // for IDLE first.
        waitFor(() -> manager().getState() == SeriesManager.State.IDLE);
        openRow(0);
        field(R.id.series_name).setText("Gamma");
        menu(R.id.menu_save);
        assertEquals(Arrays.asList("Gamma", "Beta"), shownNames());
        // Renaming replaces the entry: the old name is gone rather than kept beside the new one.
        assertNull(manager().get("Alpha"));
    }

    @Test
    public void deleteAsksFirstAndNoKeepsTheSeries() throws Exception {
        writeCache(series("Alpha", Series.State.RUNNING, "", 1), series("Beta", Series.State.RUNNING, "", 1));
        launch(false);

        openRow(0);
        confirmDelete(Dialog.BUTTON_NEGATIVE);
        assertEquals(1, shownChild());
        assertNotNull(manager().get("Alpha"));

        confirmDelete(Dialog.BUTTON_POSITIVE);
        assertEquals(0, shownChild());
        assertEquals(Arrays.asList("Beta"), shownNames());

        menu(R.id.menu_new_item);
        // Deleting an unsaved new item only closes the editor; the stored list is unchanged.
        confirmDelete(Dialog.BUTTON_POSITIVE);
        assertEquals(0, shownChild());
        assertEquals(Arrays.asList("Beta"), shownNames());
    }

    @Test
    public void refreshShowsProgressAndSaveDeleteAndRefreshWaitWhileASyncRuns() throws Exception {
        writeCache(series("Alpha", Series.State.RUNNING, "", 1));
        launch(false);
        CountDownLatch release = new CountDownLatch(1);
        // The observer blocks the thread that fires EventSyncStarted until the latch is released.
        // That keeps the manager in SYNCING for the rest of the test.
        RoboGuice.getInjector(activity).getInstance(EventManager.class).registerObserver(EventSyncStarted.class, event -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // holding the manager keeps the sync thread from taking up the requested sync yet
        synchronized (manager()) {
            menu(R.id.menu_refresh);
            openRow(0);
            field(R.id.series_name).setText("Renamed");
            menu(R.id.menu_save);
            // The refresh was already requested, so the save is refused and the editor stays open.
            assertEquals("Sync in progress please wait", ShadowToast.getTextOfLatestToast());
            assertEquals(1, shownChild());
        }
        waitFor(() -> manager().getState() == SeriesManager.State.SYNCING);
        idle();
        View progress = activity.findViewById(R.id.sync_progress);
        // The progress view is shown by ListFragment's EventSyncStarted observer.
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowToast.reset();
        menu(R.id.menu_refresh);
        assertEquals("Sync in progress please wait", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        menu(R.id.menu_save);
        assertEquals("Sync in progress please wait", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shownChild());
        ShadowToast.reset();
        confirmDelete(Dialog.BUTTON_POSITIVE);
        // The confirmed delete is refused too, and Alpha remains in the manager.
        assertEquals("Sync in progress please wait", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shownChild());
        assertNotNull(manager().get("Alpha"));
        release.countDown();
        // Releasing the latch lets the sync finish, and the completion event hides the progress
        // view again.
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void imdbLinkIsPickedInTheWebViewCancelKeepsItAndClearEmptiesIt() throws Exception {
        launch(false);
        menu(R.id.menu_new_item);
        field(R.id.series_name).setText("Alpha");

        click(R.id.imdb_link);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectImdbLinkActivity.class.getName(), request.getComponent().getClassName());
        // The picker is built from the same intent and its result is passed back by hand, so the
        // editor's result handling runs as it would after a real pick.
        Activity picker = Robolectric.buildActivity(SelectImdbLinkActivity.class, request).setup().get();
        WebView web = (WebView) picker.findViewById(R.id.select_link_view);
        assertEquals("http://www.imdb.com", web.getUrl());
        web.loadUrl("http://www.imdb.com/title/tt0306414/");
        picker.findViewById(R.id.save_link).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("http://www.imdb.com/title/tt0306414/", field(R.id.imdb_link).getText().toString());

        Activity cancelled = Robolectric.buildActivity(SelectImdbLinkActivity.class, request).setup().get();
        // Cancelling must return a result that leaves the stored link untouched.
        cancelled.findViewById(R.id.cancel).performClick();
        shadowOf(activity).receiveResult(request, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        idle();
        assertEquals("http://www.imdb.com/title/tt0306414/", field(R.id.imdb_link).getText().toString());

        menu(R.id.menu_save);
        assertEquals("http://www.imdb.com/title/tt0306414/", manager().get("Alpha").getImdbLink());

        openRow(0);
        click(R.id.clear_imdb);
        assertEquals("", field(R.id.imdb_link).getText().toString());
    }

    @Test
    public void rowImdbIconOpensTheStoredLink() throws Exception {
        writeCache(series("Alpha", Series.State.RUNNING, "http://www.imdb.com/title/tt1/", 1));
        launch(false);
        // Called only to lay out the list, so that row 0 exists to be clicked.
        shownNames();

        list().getChildAt(0).findViewById(R.id.imdb_link).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.imdb.com/title/tt1/", view.getDataString());
    }

    @Test
    public void backLeavesTheEditorWithoutSavingAndThenLeavesTheApp() throws Exception {
        writeCache(series("Alpha", Series.State.RUNNING, "", 1));
        launch(false);

        openRow(0);
        field(R.id.series_name).setText("Changed");
        menu(R.id.menu_back);
        assertEquals(0, shownChild());
        menu(R.id.menu_new_item);
        field(R.id.series_name).setText("New");
        // Back from an unsaved new item closes the editor without finishing the activity, and
        // nothing is added.
        activity.onBackPressed();
        assertEquals(0, shownChild());
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Alpha"), shownNames());

        // With the list showing, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
