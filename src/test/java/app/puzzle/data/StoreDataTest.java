/*
 * Tests the store's data types: StoreItem and PuzzleListSection are written to JSON and read back
 * with the same fields, a section with no items reads as null, and ItemCache saves items under an
 * id and reloads them into a new instance made with that id.
 */
package app.puzzle.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreDataTest {

    /**
     * Builds one item's JSON with a single sub-item whose uuid is the item's plus "-1", e.g. "A1"
     * gives "A1-1".
     */
    private static JSONObject item(String uuid, int price) throws Exception {
        return new JSONObject().put("uuid", uuid).put("name", "Harbour").put("price", price)
                .put("gameCut", "cuts/cut_24.json").put("gameRotation", true)
                .put("subItems", new JSONArray().put(new JSONObject().put("uuid", uuid + "-1")));
    }

    @Test
    public void storeItemAndSectionSurviveAJsonRoundTrip() throws Exception {
        StoreItem item = StoreItem.fromJson(item("A1", 150));
        StoreItem again = StoreItem.fromJson(new JSONObject(item.toJsonString()));
        assertEquals("A1", again.getUuid());
        assertEquals("cuts/cut_24.json", again.getGameCut());
        assertTrue(again.isGameRotation());
        assertEquals("A1-1", again.getSubItems().get(0).getUuid());
        // Equal JSON strings after one round trip show that reading and writing neither lose nor
        // add fields.
        assertEquals(item.toJsonString(), again.toJsonString());

        JSONObject sectionJson = new JSONObject().put("uuid", "S1").put("title", "Animals").put("index", 3)
                .put("items", new JSONArray().put(item("A1", 150)).put(item("A2", 0)));
        // The extra arguments are the same on both reads, so any difference in the copy comes from
        // toJson(false), not from them.
        PuzzleListSection section = PuzzleListSection.fromJson(sectionJson, 1080, 8, 0.75f, false, 100);
        PuzzleListSection copy = PuzzleListSection.fromJson(section.toJson(false), 1080, 8, 0.75f, false, 100);
        assertEquals("Animals", copy.getTitle());
        assertEquals(3, copy.getIndex());
        assertEquals(2, copy.getItems().size());
        assertEquals("A2", copy.getItems().get(1).getUuid());

        // A section JSON with a uuid but no title or items reads as null, not as an empty section.
        assertNull(PuzzleListSection.fromJson(new JSONObject().put("uuid", "S2"), 1080, 8, 0.75f, false, 100));
    }

    @Test
    public void itemCacheKeepsItsItemsForANewInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ItemCache paused = new ItemCache(context, "E777052E-BE76-49E8-B994-5A06544D138B");
        paused.addItem(StoreItem.fromJson(item("P1", 0)), false);
        // A second P1 with another cut is kept as its own entry, which gives 3 items in all after
        // reload.
        paused.addItem(StoreItem.fromJson(item("P1", 0).put("gameCut", "cuts/cut_48.json")), false);
        paused.addItem(StoreItem.fromJson(item("P2", 0)), true);
        paused.save();

        ItemCache reloaded = new ItemCache(context, "E777052E-BE76-49E8-B994-5A06544D138B");
        assertEquals(3, reloaded.getAllItems().size());
        // Lookup by uuid ignores case: "p1" finds both P1 entries. "P2-1" is the sub-item of P2,
        // added with true, and is found only when the flag is true.
        assertEquals(2, reloaded.getItemsFor("p1", false).size());
        assertEquals(1, reloaded.getItemsFor("P2-1", true).size());
        assertEquals(0, reloaded.getItemsFor("P2-1", false).size());

        // The uuid and cut match ignoring case; one P1 entry goes and the other stays.
        assertTrue(reloaded.removeMatching("P1", "CUTS/CUT_48.JSON", true, true));
        assertEquals(1, reloaded.getItemsFor("P1", false).size());
        // A cache made with another id starts empty, so items are kept per id.
        assertEquals(0, new ItemCache(context, "C539B220-95C1-4251-9737-4FB1B9D314FD").getAllItems().size());
    }
}
