package ro.jaldatro.series;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.jaldatro.series.ui.activities.MainListActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starts() {
        MainListActivity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.list));
    }
}
