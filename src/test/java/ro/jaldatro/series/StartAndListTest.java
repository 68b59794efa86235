package ro.jaldatro.series;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import org.junit.Test;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import ro.jaldatro.series.application.data.Series;
import ro.jaldatro.series.ui.fragments.ListFragment;
import ro.jaldatro.series.ui.fragments.SettingsFragment;

public class StartAndListTest extends AppTest {

    @Test
    public void firstLaunchShowsListAdAndOpensSettingsOnlyOnce() {
        launch(true);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ListFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.editor_frame) instanceof SettingsFragment);
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.main_view_switcher)).getDisplayedChild());
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);

        launch(false);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.editor_frame));
        assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.main_view_switcher)).getDisplayedChild());
    }

    @Test
    public void listShowsCachedSeriesByStateThenNameWithImdbIconOnlyWhenLinked() throws Exception {
        writeCache(series("Zeta", Series.State.RUNNING, "", 1), series("Alpha", Series.State.FINISHED, "http://www.imdb.com/title/tt1/", 1),
                series("Beta", Series.State.RUNNING, null, 1));
        launch(false);

        assertEquals(Arrays.asList("Beta", "Zeta", "Alpha"), shownNames());
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.imdb_link).getVisibility());
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.imdb_link).getVisibility());
        assertEquals(View.VISIBLE, list().getChildAt(2).findViewById(R.id.imdb_link).getVisibility());
    }
}
