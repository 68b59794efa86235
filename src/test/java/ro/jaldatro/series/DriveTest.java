/*
 * Tests sign-in, file choice, file creation and sync against a local DriveServer. The server's
 * root URL reaches the app through the drive.root.url system property. Each test adds an account
 * to the shadow AccountManager, launches the app, answers the account-picker and authorization
 * requests the app starts, and then waits for the toast each step shows. Toasts, dialogs and the
 * manager's state are polled with waitFor because the network work finishes off the main looper.
 * The server is stopped after every test, and some tests stop it part-way through to make requests
 * fail.
 */
package ro.jaldatro.series;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import drive.DriveServer;
import ro.jaldatro.series.application.data.Series;
import ro.jaldatro.series.application.data.SeriesManager;

public class DriveTest extends AppTest {
    /**
     * The token type that grantToken stores a token under. With a token stored here, sign-in goes
     * straight from the account picker to the authenticated toast, with no authorization request
     * in between.
     */
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";

    private final Account account = new Account("ana@example.com", "com.google");
    private DriveServer drive;

    @Before
    public void startDrive() throws Exception {
        // The user name given here is the one the authenticated toast and the user_name field are
        // expected to show.
        drive = new DriveServer("Ana", 2);
        System.setProperty("drive.root.url", drive.getRootUrl());
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
    }

    @After
    public void stopDrive() {
        drive.stop();
        // Cleared so the property does not point the next test at a stopped server.
        System.clearProperty("drive.root.url");
    }

    private void grantToken() {
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, SCOPE, "token-1");
    }

    private void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Answers the next request the app started with the given result. */
    private Intent answer(int resultCode, Intent data) {
        // Waits because the app may start the request from a background callback. It then delivers
        // the result and pumps the looper so the activity's handling of the result runs before the
        // caller goes on.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
        return request;
    }

    private Intent pickAccount() {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
    }

    private TextView settingsView(int id) {
        return (TextView) editor().findViewById(id);
    }

    /** Settings -> Select file -> the named file in the list; returns the titles listed. */
    private String chooseFile(String title) {
        openChooser();
        return pick(title);
    }

    private void openChooser() {
        settingsView(R.id.select_file).performClick();
        // ProgressDialog is itself an AlertDialog, and one shows while files load. It is excluded
        // so the wait ends only once the real chooser is the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    /** Picks the named file in the chooser that shows. */
    private String pick(String title) {
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        List<CharSequence> titles = Arrays.asList(shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(titles.indexOf(title));
        idle();
        // The full title list is returned so callers can check what the chooser offered and in
        // what order.
        return titles.toString();
    }

    private byte[] cache() throws Exception {
        return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "SeriesCache").toPath());
    }

    /** The stored list in the app's order, as JSON. */
    private static String sorted(byte[] content) {
        List<Series> items = Utils.loadItemsFromInputStream(new ByteArrayInputStream(content));
        // Sorting by Series' natural order makes the comparison independent of the order in which
        // the file or cache was written.
        Collections.sort(items);
        return toJson(items.toArray(new Series[0]));
    }

    @Test
    public void signInShowsTheUserAndIsRememberedForTheNextLaunch() throws Exception {
        grantToken();
        launch(true);
        Intent picker = answer(Activity.RESULT_OK, pickAccount());
        // Only the account picker was started; no authorization request followed, because
        // grantToken stored a token beforehand.
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());
        waitForToast("User authenticated: Ana");
        // No file has been chosen yet, so the sync that follows sign-in is expected to fail.
        waitForToast("Sync failed");

        assertEquals("Ana", settingsView(R.id.user_name).getText().toString());
        assertEquals(View.VISIBLE, editor().findViewById(R.id.select_file_container).getVisibility());
        assertEquals(View.GONE, editor().findViewById(R.id.logged_out_container).getVisibility());
        ImageView avatar = (ImageView) editor().findViewById(R.id.user_avatar);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
        assertEquals(48, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        ShadowToast.reset();
        // On this second launch the account is remembered, which the assertion below checks: no
        // picker is started.
        launch(false);
        waitForToast("User authenticated: Ana");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusedAuthorizationGoesBackToThePickerAndAFailedAboutSaysAuthFailed() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread, so a crash in a background callback fails the
        // final assertion instead of going unnoticed. The earlier handler is restored before that
        // assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        drive.removeUserPicture();
        launch(true);
        answer(Activity.RESULT_OK, pickAccount());
        // Without a stored token the app starts an authorization request. Cancelling it sends the
        // app back to the account picker, which is answered below once a token exists.
        answer(Activity.RESULT_CANCELED, null);
        grantToken();
        Intent picker = answer(Activity.RESULT_OK, pickAccount());
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());
        waitForToast("User authenticated: Ana");

        assertEquals("Ana", settingsView(R.id.user_name).getText().toString());

        // With the server stopped, the request started by the log-in button fails, and only the
        // toast is expected, not a crash.
        drive.stop();
        editor().findViewById(R.id.btn_log_in).performClick();
        waitForToast("AUTH FAILED");
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void chooseFileListsRootAndSharedAcrossPagesThenSyncsIntoIt() throws Exception {
        // The chooser is expected to list the root's files and folder first and the shared file
        // last.
        drive.addFile("a.json", new byte[0]);
        drive.addFile("b.json", new byte[0]);
        drive.addFolder("Shows");
        String shared = drive.addSharedFile("shared.json", toJson(series("Remote", Series.State.RUNNING, "", 5)).getBytes("UTF-8"));
        // The local cache holds Local and the shared file holds Remote, so a successful sync must
        // leave both in the manager and write Local into the shared file.
        writeCache(series("Local", Series.State.RUNNING, "", 5));
        grantToken();
        launch(true);
        answer(Activity.RESULT_OK, pickAccount());
        waitForToast("Sync failed");

        ShadowToast.reset();
        // Choosing the folder is followed by a Sync failed toast.
        assertEquals("[a.json, b.json, Shows, shared.json]", chooseFile("Shows"));
        waitForToast("Sync failed");
        chooseFile("shared.json");
        assertEquals("shared.json", settingsView(R.id.file_name).getText().toString());
        waitForToast("Sync successful");
        assertEquals(Arrays.asList("Local", "Remote"), Arrays.asList(manager().list().get(0).getName(), manager().list().get(1).getName()));
        assertTrue(new String(drive.getContent(shared), "UTF-8").contains("\"Local\""));

        launch(false);
        menu(R.id.menu_settings);
        assertEquals("shared.json", settingsView(R.id.file_name).getText().toString());

        // The chooser is opened and the activity is then recreated with it showing. Picking in the
        // restored dialog must still set the file shown by the new editor.
        openChooser();
        recreate();
        pick("a.json");
        assertEquals("a.json", settingsView(R.id.file_name).getText().toString());
        // Lets the sync started by this pick end before stopDrive shuts the server down.
        waitFor(() -> manager().getState() == SeriesManager.State.IDLE);
    }

    @Test
    public void createdFileIsSelectedAndTheNextSyncFillsIt() throws Exception {
        writeCache(series("Local", Series.State.RUNNING, "", 5));
        grantToken();
        launch(true);
        answer(Activity.RESULT_OK, pickAccount());
        waitForToast("Sync failed");

        settingsView(R.id.create_file).performClick();
        idle();
        createFile("new.json");
        String id = drive.findFileId("new.json");
        assertNotNull(id);
        // A new file starts empty. The app reads empty content as an empty list, so the next sync
        // can fill it from the local data.
        assertEquals(0, drive.getContent(id).length);

        menu(R.id.menu_back);
        menu(R.id.menu_refresh);
        waitForToast("Sync successful");
        assertEquals(toJson(manager().list().toArray(new Series[0])), sorted(drive.getContent(id)));

        menu(R.id.menu_settings);
        settingsView(R.id.create_file).performClick();
        // Recreates while the create dialog is open, so createFile acts on the restored dialog.
        recreate();
        createFile("other.json");
        assertNotNull(drive.findFileId("other.json"));
    }

    /** Names the file in the create dialog that shows and confirms it. */
    private void createFile(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits until the editor shows the new name, which means the file was both created and
        // selected.
        waitFor(() -> name.equals(settingsView(R.id.file_name).getText().toString()));
    }

    @Test
    public void syncMergesKeepsDeletionsUntilSuccessAndAFailedDownloadKeepsTheList() throws Exception {
        // The two lists conflict on purpose. For "Both old here" the remote copy has updated 100
        // against the local 50, so the remote link must win. For "Both new here" the local copy
        // has 100 against 50, so the local link must win. Items found on only one side are kept.
        String remote = toJson(series("Both old here", Series.State.RUNNING, "remote", 100), series("Both new here", Series.State.RUNNING, "remote", 50),
                series("Remote only", Series.State.ON_HOLD, "", 5), series("Gone", Series.State.RUNNING, "", 5));
        drive.addFile("series.json", remote.getBytes("UTF-8"));
        writeCache(series("Both old here", Series.State.RUNNING, "local", 50), series("Both new here", Series.State.RUNNING, "local", 100),
                series("Local only", Series.State.FINISHED, "", 5), series("Gone", Series.State.RUNNING, "", 5));
        grantToken();
        launch(true);
        answer(Activity.RESULT_OK, pickAccount());
        waitForToast("Sync failed");
        menu(R.id.menu_back);

        ShadowToast.reset();
        // The deletion happens while no file is chosen, so its sync fails. The deletion must be
        // kept until a sync succeeds, and then the remote copy of Gone must not come back.
        manager().delete("Gone");
        waitForToast("Sync failed");
        menu(R.id.menu_settings);
        chooseFile("series.json");
        waitForToast("Sync successful");

        assertEquals("remote", manager().get("Both old here").getImdbLink());
        assertEquals("local", manager().get("Both new here").getImdbLink());
        assertNotNull(manager().get("Remote only"));
        assertNotNull(manager().get("Local only"));
        assertNull(manager().get("Gone"));
        String synced = toJson(manager().list().toArray(new Series[0]));
        assertEquals(synced, sorted(drive.getContent(drive.findFileId("series.json"))));
        assertEquals(synced, sorted(cache()));

        // With the server stopped, a failed refresh must leave both the manager's list and the
        // cache exactly as the last successful sync left them.
        drive.stop();
        ShadowToast.reset();
        menu(R.id.menu_refresh);
        waitForToast("Sync failed");
        assertEquals(synced, toJson(manager().list().toArray(new Series[0])));
        assertEquals(synced, sorted(cache()));
    }
}
