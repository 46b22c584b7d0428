/*
 * Drives the bridge's database methods against the levels shipped in soko.sql. Warm Up holds
 * levels 1 to 4 and Small Rooms holds levels 5 to 8, as the asserted ids and names show. Before
 * each test, launch() builds the activity, which creates the database, and then takes the
 * registered bridge out of the WebView. Results come back as XML or JSON strings, and array()
 * reads one key back as JSON text so that whole lists compare as exact strings. Every expected
 * value assumes that no solution, snapshot or favorite exists when a test begins.
 */
package com.daldetro.soko02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The bridge's database jobs on a fresh install, the bridge taken from MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
    MainActivity activity;
    WebAppInterface bridge;

    @Before
    public void launch() {
        // setup() runs the activity through onCreate, which opens the database once and so runs
        // soko.sql before any test touches the bridge.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView made the WebView the only child of the content frame, so child 0 is that
        // WebView.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow hands back the object registered under "Android", so the tests call exactly
        // what the page would call.
        bridge = (WebAppInterface) Shadows.shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Returns the value under key re-serialized as JSON text, so arrays and objects compare as
     * exact strings; ids, counts and dates arrive quoted, as strings.
     */
    static String array(String json, String key) throws Exception {
        return new JSONObject(json).get(key).toString();
    }

    @Test
    public void openLevelJoinsItsCollectionSolutionSnapshotAndFavorite() {
        // Before any play, level 3 reports solution="null" and sits between levels 2 and 4 of its
        // four-level collection.
        String fresh = bridge.getNewLevelXML(3);
        assertTrue(fresh, fresh.startsWith("<l id=\"3\" number=\"3\" total_levels=\"4\" solution=\"null\" "));
        assertTrue(fresh, fresh.contains("cname=\"Warm Up\"") && fresh.contains("next=\"4\" previous=\"2\""));
        // Each board row comes back as its own <L> element, with its spaces kept.
        assertTrue(fresh, fresh.endsWith("><L>######</L><L>#    #</L><L>#@$$.#</L><L>#   .#</L><L>######</L></l>"));

        // The last argument is the push count: 4 here, read back as pushes="4".
        bridge.setNewSolution(3, "urDRlldRR", 9, 1000, "12", 4);
        bridge.setNewSnapshot(3, "ur", 2000);
        bridge.setNewFavorite(3, 3000);
        String xml = bridge.getNewLevelXML(3);
        assertTrue(xml, xml.contains("solution=\"urDRlldRR\"") && xml.contains("pushes=\"4\""));
        assertTrue(xml, xml.contains("snapshot=\"ur\"") && xml.contains("snapshotdate=\"2000\""));
        assertTrue(xml, xml.contains("favorite=\"1\""));
    }

    @Test
    public void onlyAStrictlyShorterSolutionReplacesTheStoredOne() {
        // The third argument decides, not the string's length: 120 is stored, 130 and an equal 120
        // are refused, yet each call still returns 1.
        assertEquals(1, bridge.setNewSolution(1, "first", 120, 1000, "10", 1));
        assertEquals(1, bridge.setNewSolution(1, "longer", 130, 2000, "10", 1));
        assertEquals(1, bridge.setNewSolution(1, "equal", 120, 3000, "10", 1));
        assertTrue(bridge.getNewLevelXML(1).contains("solution=\"first\""));
        // 98 is below 120, so this solution replaces the stored one.
        bridge.setNewSolution(1, "shorter", 98, 4000, "10", 1);
        assertTrue(bridge.getNewLevelXML(1).contains("solution=\"shorter\""));
    }

    @Test
    public void aSecondSnapshotOfALevelOverwritesTheFirst() {
        // Both calls return 1 and only the second call's moves and date survive, so a level keeps
        // one snapshot.
        assertEquals(1, bridge.setNewSnapshot(1, "r", 1000));
        assertEquals(1, bridge.setNewSnapshot(1, "rr", 3000));
        String xml = bridge.getNewLevelXML(1);
        assertTrue(xml, xml.contains("snapshot=\"rr\"") && xml.contains("snapshotdate=\"3000\""));
    }

    @Test
    public void snapshotsListNewestFirstAndDropOne() throws Exception {
        bridge.setNewSnapshot(1, "r", 1000);
        bridge.setNewSnapshot(5, "u", 2000);
        String list = bridge.getSnapshotsList();
        // The list runs by date descending, so level 5 at 2000 comes before level 1 at 1000; each
        // name joins the collection name and the level number with " : ".
        assertEquals("[\"5\",\"1\"]", array(list, "ids"));
        assertEquals("[\"Small Rooms : 1\",\"Warm Up : 1\"]", array(list, "names"));
        assertEquals("[\"2000\",\"1000\"]", array(list, "dates"));

        // Deleting by level id returns 1 and leaves only level 1.
        assertEquals(1, bridge.deleteSnapshotValue(5));
        assertEquals("[\"1\"]", array(bridge.getSnapshotsList(), "ids"));
    }

    @Test
    public void collectionsListedByNameWithSolvedCounts() throws Exception {
        // Collections sort by name, so Small Rooms comes before Warm Up; with nothing solved, the
        // solved map is an empty object.
        String fresh = bridge.getCollectionsList();
        assertEquals("[[\"2\",\"Small Rooms\",\"5\",\"4\",\"Two boxes in tight rooms.\"],"
                + "[\"1\",\"Warm Up\",\"1\",\"4\",\"First pushes, one room each.\"]]", array(fresh, "collections"));
        assertEquals("{}", array(fresh, "solved"));

        bridge.setNewSolution(1, "R", 1, 1000, "10", 1);
        bridge.setNewSolution(2, "rRR", 3, 2000, "10", 2);
        // Levels 1 and 2 are both in Warm Up, so its key collection_1 counts 2; Small Rooms, with
        // nothing solved, gets no key.
        assertEquals("{\"collection_1\":\"2\"}", array(bridge.getCollectionsList(), "solved"));
    }

    @Test
    public void lastCompletedNewestFirst() throws Exception {
        bridge.setNewSolution(1, "R", 1, 1000, "10", 1);
        bridge.setNewSolution(6, "uurrdDldRurruuLLL", 17, 2000, "10", 5);
        // Each entry is level id, level number, date and collection name, newest first.
        assertEquals("[[\"6\",\"2\",\"2000\",\"Small Rooms\"],[\"1\",\"1\",\"1000\",\"Warm Up\"]]",
                array(bridge.getLastcompletedList(10), "lastcompleted"));
        // A limit of 1 keeps only the newest entry, level 6.
        assertEquals("[[\"6\",\"2\",\"2000\",\"Small Rooms\"]]", array(bridge.getLastcompletedList(1), "lastcompleted"));
    }

    @Test
    public void favoritesAddedOnceListedNewestFirstAndRemoved() throws Exception {
        assertEquals(1, bridge.setNewFavorite(2, 1000));
        // A repeated favorite returns 0 and keeps the first date: level 2 still lists 1000, not
        // 1500.
        assertEquals(0, bridge.setNewFavorite(2, 1500));
        assertEquals(1, bridge.setNewFavorite(7, 2000));
        assertEquals("[[\"7\",\"3\",\"2000\",\"Small Rooms\"],[\"2\",\"2\",\"1000\",\"Warm Up\"]]",
                array(bridge.getFavoritesList(10), "favorites"));

        assertEquals(1, bridge.deleteFavoriteValue(7));
        assertEquals("[[\"2\",\"2\",\"1000\",\"Warm Up\"]]", array(bridge.getFavoritesList(10), "favorites"));
    }

    @Test
    public void skipGoesToTheFarthestOfTheNextTwentyNamesOrGivesBackTheId() {
        // Forward from name "1" in collection 1, the next names are 2, 3 and 4, so the farthest,
        // level 4, is returned.
        assertEquals("4", bridge.getskipForwardLid("1", "1", "1"));
        // Backward from name "4", the farthest of 3, 2 and 1 is level 1.
        assertEquals("1", bridge.getskipBackwardLid("4", "1", "4"));
        // Nothing follows name 4 here, and nothing precedes name 1 in collection 2 on the next
        // line, so the given id comes straight back.
        assertEquals("4", bridge.getskipForwardLid("4", "1", "4"));
        assertEquals("5", bridge.getskipBackwardLid("1", "2", "5"));

        // A second helper opens the same soko.db, so rows inserted here show up in the bridge's
        // next queries.
        SQLiteDatabase db = new DatabaseHelper(activity).getWritableDatabase();
        for (int i = 1; i <= 25; i++) { // names L01 .. L25 sort after "4" as text
            db.execSQL("INSERT INTO levels (_id, cid, name) VALUES (?, 1, ?)", new Object[] { 99 + i, String.format("L%02d", i) });
        }
        db.close();
        // Twenty names fit the window, so L17, id 99 + 17 = 116, is the farthest rather than L25.
        assertEquals("116", bridge.getskipForwardLid("1", "1", "1"));   // 2, 3, 4, L01 .. L17
        // Going back from L25, the twenty names end at L05, id 99 + 5 = 104.
        assertEquals("104", bridge.getskipBackwardLid("L25", "1", "124")); // L24 .. L05
    }

    @Test
    public void clearCachedDataLeavesTheDataAsItWas() {
        bridge.setNewFavorite(2, 1000);
        String before = bridge.getFavoritesList(10);
        // The favorites list text after clearCachedData matches the text from before the call
        // exactly.
        bridge.clearCachedData();
        assertEquals(before, bridge.getFavoritesList(10));
    }

    @Test
    public void averageDistanceFromBestIsNeverBelowTen() {
        // With no solutions, the result is already 10.
        assertEquals(10f, bridge.getaverageDistanceFromBest(), 0f);
        bridge.setNewSolution(1, "R", 1, 1000, "5", 1);
        bridge.setNewSolution(2, "rRR", 3, 2000, "10", 2);
        // The values 5 and 10 average 7.5, which is raised to 10.
        assertEquals(10f, bridge.getaverageDistanceFromBest(), 0f);
        bridge.setNewSolution(3, "urDRlldRR", 9, 3000, "21.9", 4);
        // Adding 21.9 gives (5 + 10 + 21.9) / 3 = 12.3, so the raw 5 still counts and only the
        // final average is floored at 10.
        assertEquals(12.3f, bridge.getaverageDistanceFromBest(), 0.001f);
    }

    @Test
    public void popularListsUnsolvedLevelsBelowMaxDelta() throws Exception {
        // All 8 shipped levels are unsolved and fall under a max delta of 10; a limit of 2 cuts
        // the list to two entries.
        assertEquals(8, new JSONObject(bridge.getPopularList(10f, 100)).getJSONArray("popular").length());
        assertEquals(2, new JSONObject(bridge.getPopularList(10f, 2)).getJSONArray("popular").length());
        JSONArray easy = new JSONObject(bridge.getPopularList(3f, 100)).getJSONArray("popular"); // 0.5, 1.0, 2.5; not 3.0
        assertEquals(3, easy.length());
        // Each entry is level id, level number and collection name.
        assertTrue(easy.toString(), easy.toString().contains("[\"1\",\"1\",\"Warm Up\"]")
                && easy.toString().contains("[\"2\",") && easy.toString().contains("[\"3\","));

        // Solving level 2 drops it from the list, while levels 1 and 3 stay.
        bridge.setNewSolution(2, "rRR", 3, 1000, "10", 2);
        String left = array(bridge.getPopularList(3f, 100), "popular");
        assertTrue(left, left.contains("[\"1\",") && left.contains("[\"3\",") && !left.contains("[\"2\","));
    }

    @Test
    public void aboutCollectionGivesSuggestionsDataAndSolvedLevels() throws Exception {
        String fresh = bridge.getAboutCollectionList(2);
        // Unsolved levels of collection 2 come back as [id, number] pairs in the order shown;
        // cdata carries the collection's id, name, level count of 4 and description.
        assertEquals("[[\"8\",\"4\"],[\"5\",\"1\"],[\"7\",\"3\"],[\"6\",\"2\"]]", array(fresh, "popular"));
        assertEquals("[\"2\",\"Small Rooms\",\"4\",\"Two boxes in tight rooms.\",\"5\"]", array(fresh, "cdata"));
        assertEquals("[]", array(fresh, "solved"));
        assertEquals("0", array(fresh, "total_solved"));

        // Solving levels 7 and 5 moves both from popular to solved, which lists them as 5 then 7,
        // and total_solved becomes 2.
        bridge.setNewSolution(7, "uUddrUruL", 9, 1000, "10", 3);
        bridge.setNewSolution(5, "rUruLLDrdL", 10, 2000, "10", 4);
        String after = bridge.getAboutCollectionList(2);
        assertEquals("[[\"8\",\"4\"],[\"6\",\"2\"]]", array(after, "popular"));
        assertEquals("[[\"5\",\"1\"],[\"7\",\"3\"]]", array(after, "solved"));
        assertEquals("2", array(after, "total_solved"));
    }
}
