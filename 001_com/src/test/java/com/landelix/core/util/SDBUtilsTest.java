/*
 * Exercises SDBUtils against the SimpleDB server that SimpleDbStandIn runs for the class. One test
 * stores 2600 numbered items in a batch and reads them back through full selects, limits, counts,
 * ordering and a where clause; the other stores typed attributes and checks how each is encoded,
 * along with counts, removal and reuse of an existing domain.
 */
package com.landelix.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xerox.amazonws.sdb.Domain;
import com.xerox.amazonws.sdb.ItemAttribute;
import com.xerox.amazonws.sdb.SimpleDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

public class SDBUtilsTest {
    @ClassRule
    public static final SimpleDbStandIn SIMPLEDB = new SimpleDbStandIn();

    /**
     * Each test instance builds its own client, but domains persist on the one server for the
     * whole class.
     */
    private final SimpleDB db = SDBUtils.getSDBService(SimpleDbStandIn.KEY, SimpleDbStandIn.SECRET);

    @Test
    public void batchedPutsAndPagedSelects() throws Exception {
        Domain domain = SDBUtils.getOrCreateDomain(db, "many");
        Map<String, List<ItemAttribute>> items = new HashMap<String, List<ItemAttribute>>();
        // 2600 exceeds SimpleDB's 2500-item cap for one select, so the full select, limit(2550)
        // and the counts below must read a second page.
        for (int i = 0; i < 2600; i++) {
            // n is padded to five digits, so item42 stores "00042" and text order matches numeric
            // order for orderBy.
            SDBUtils.newAttributeBuilder().addAttribute("n", i, 5).attachToItemMap("item" + i, items);
        }
        SDBUtils.putAllItems(domain, items);
        // putAllItems empties the map it was given.
        assertTrue(items.isEmpty());

        assertEquals(2600, SDBUtils.selectFully(domain, "SELECT * FROM many").size());
        assertEquals(2550, new SDBUtils.Selector().from(domain).limit(2550).select().size());
        assertEquals(2600, SDBUtils.selectCount().from(domain).count());
        assertEquals("items counted page by page", 2600, SDBUtils.selectCount(domain));

        Map<String, List<ItemAttribute>> last = SDBUtils.select("n").from(domain).orderBy("n desc").limit(3).select();
        // Descending on the padded text gives the three highest numbers first.
        assertEquals(Arrays.asList("item2599", "item2598", "item2597"), new ArrayList<String>(last.keySet()));
        Map<String, List<ItemAttribute>> one = SDBUtils.select("itemName()").where(domain, "n = '00042'").select(true);
        assertEquals("item42", one.keySet().iterator().next());
        assertEquals(1, one.size());
    }

    @Test
    public void attributesCountsAndRemove() throws Exception {
        Domain domain = SDBUtils.getOrCreateDomain(db, "few");
        char[] longText = new char[2000];
        Arrays.fill(longText, 'x');
        // 1262401445123 ms is 2010-01-02T03:04:05.123 UTC, so dates are stored in UTC with
        // milliseconds; toDate also reads a value without them.
        Date when = new Date(1262401445123L);
        SDBUtils.newAttributeBuilder().addAttribute("text", new String(longText)).addAttribute("flag", true)
                .addAttribute("off", false).addAttribute("when", when).addAttribute("num", 7L, 4)
                .addAttribute("quote", "it's").store(domain.getItem("a"));
        SDBUtils.newAttributeBuilder().addAttribute("flag", false).store(domain.getItem("b"));
        SDBUtils.newAttributeBuilder().addAttribute("flag", false).store(domain.getItem("c"));

        // makeQuery takes a where clause; the apostrophe is doubled inside the single quotes.
        Map<String, String> a = SDBUtils.makeSimpleMap(SDBUtils.selectFully(domain, SDBUtils.makeQuery(domain, "quote = 'it''s'")).get("a"));
        // The 2000-char text reads back as 1024 chars, SimpleDB's limit on one value.
        assertEquals(1024, a.get("text").length());
        // Booleans are stored as "t" and "f", which is why the count below matches flag = 'f' for
        // b and c.
        assertEquals("t", a.get("flag"));
        assertEquals("f", a.get("off"));
        // 7 padded to width 4.
        assertEquals("0007", a.get("num"));
        assertEquals(when, SDBUtils.toDate(a.get("when")));
        assertEquals("2010-01-02T03:04:05.123", a.get("when"));
        assertEquals(new Date(1262401445000L), SDBUtils.toDate("2010-01-02T03:04:05"));

        assertEquals(3, SDBUtils.selectCount(domain));
        assertEquals(2, SDBUtils.selectCount().where(domain, "flag = 'f'").count());
        assertTrue(SDBUtils.remove(domain, "b"));
        assertEquals(2, SDBUtils.selectCount(domain));
        // an existing domain is found again, not made anew
        assertEquals(2, SDBUtils.selectCount(SDBUtils.getOrCreateDomain(db, "few")));
        // Removing from a domain that does not exist returns false rather than throwing.
        assertFalse(SDBUtils.remove(db.getDomain("missing"), "a"));
    }
}
