package ro.jaldatro.series;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import drive.DriveServer;
import ro.jaldatro.series.ui.activities.MainListActivity;

/**
 * Starts the app in Robolectric, its host here (README: the start command): the Drive stand-in
 * server holds the sync file, the device has one Google account, and the cache holds two series.
 * It launches MainListActivity, answers the account picker as a user would, prints what the screen
 * shows and saves the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String SERIES = "[{\"name\":\"The Wire\",\"currentSeason\":2,\"currentEpisode\":5,\"state\":\"FINISHED\",\"imdbLink\":\"http://www.imdb.com/title/tt0306414/\",\"updated\":1},"
            + "{\"name\":\"Fargo\",\"currentSeason\":1,\"currentEpisode\":3,\"state\":\"RUNNING\",\"updated\":1}]";

    @Test
    public void start() throws Exception {
        DriveServer drive = new DriveServer("Demo User", 100);
        System.setProperty("drive.root.url", drive.getRootUrl());
        drive.addFile("series.json", SERIES.getBytes(StandardCharsets.UTF_8));
        Account account = new Account("demo@example.com", "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive", "token");
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "SeriesCache").toPath(), SERIES.getBytes(StandardCharsets.UTF_8));

        Activity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        for (int i = 0; i < 500 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sync"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("First launch, Settings:");
        print(activity.getWindow().getDecorView(), "");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("After back, the list:");
        print(activity.getWindow().getDecorView(), "");

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
        drive.stop();
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
