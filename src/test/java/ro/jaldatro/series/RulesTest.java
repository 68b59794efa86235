package ro.jaldatro.series;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ro.jaldatro.series.application.data.Series;

/**
 * The rules the app rests on: the list's order, change detection, the JSON form and the loader.
 */
public class RulesTest {

    private static List<Series> load(String content) {
        return Utils.loadItemsFromInputStream(new ByteArrayInputStream(content.getBytes()));
    }

    @Test
    public void seriesSortByStateDeclarationThenName() {
        List<Series> list = new ArrayList<Series>(Arrays.asList(AppTest.series("b", Series.State.UNWORTHY, null, 0), AppTest.series("c", Series.State.RUNNING, null, 0),
                AppTest.series("a", Series.State.FINISHED, null, 0), AppTest.series("a", Series.State.RUNNING, null, 0)));
        Collections.sort(list);
        assertEquals("[(n: a, s: 1, e: 2), (n: c, s: 1, e: 2), (n: a, s: 1, e: 2), (n: b, s: 1, e: 2)]", list.toString());
        assertEquals(Series.State.FINISHED, list.get(2).getState());
    }

    @Test
    public void checkChangesSeesEachFieldAndTreatsTwoNullsAsEqual() throws Exception {
        Series original = AppTest.series("a", Series.State.RUNNING, null, 7);
        assertFalse(original.checkChanges(original.clone()));

        Series changed = original.clone();
        changed.setImdbLink("http://www.imdb.com/title/tt1/");
        assertTrue(original.checkChanges(changed));
        changed = original.clone();
        changed.setNextEpisodeAir(1L);
        assertTrue(original.checkChanges(changed));
        changed = original.clone();
        changed.setCurrentEpisode(3);
        assertTrue(original.checkChanges(changed));
        changed = original.clone();
        changed.setState(Series.State.ON_HOLD);
        assertTrue(original.checkChanges(changed));
    }

    @Test
    public void serializeRoundTripsAndMissingKeysReadAsEmptyOrZero() throws Exception {
        Series item = AppTest.series("a", Series.State.ON_HOLD, "http://www.imdb.com/title/tt1/", 9);
        item.setComments("notes");
        item.setNextEpisodeAir(1234L);
        assertFalse(item.checkChanges(Series.deSerialize(Series.serialize(item))));

        Series sparse = Series.deSerialize(new JSONObject("{\"name\":\"a\",\"state\":\"RUNNING\"}"));
        assertEquals("", sparse.getImdbLink());
        assertEquals(Long.valueOf(0), sparse.getNextEpisodeAir());
        assertEquals(0, sparse.getCurrentSeason());
    }

    @Test
    public void loaderGivesEmptyListForEmptyContentAndNullForNoneOrBadContent() {
        assertEquals(Collections.emptyList(), load(" \n"));
        assertEquals("a", Utils.findSeriesInList(load("[{\"name\":\"a\",\"state\":\"RUNNING\"}]"), "a").getName());
        assertNull(Utils.loadItemsFromInputStream(null));
        assertNull(load("not json"));
        assertNull(load("[{\"name\":\"a\",\"state\":\"SOMETIMES\"}]"));
    }
}
