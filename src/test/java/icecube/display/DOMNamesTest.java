/*
 * Tests how DOMNames reads a tab-separated table whose first row names the columns, and its
 * lookups by MBID, product ID, nickname, position and hex string. NAMES is also written out as
 * nicknames.txt by DOMDisplayTest.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class DOMNamesTest {

    /**
     * The second row leaves name, location and description empty, to show that a board with only a
     * product ID is still listed.
     */
    static final String NAMES = "mbid\tprod_id\tname\tloc\tdesc\n"
        + "1234567890ab\tTST00001\tAlpha\t01-01\tfirst test DOM\n"
        + "00000000002a\tAMATRIG1\t\t\t\n";

    private DOMNames read(String text) throws IOException {
        DOMNames names = new DOMNames();
        names.read(new BufferedReader(new StringReader(text)));
        return names;
    }

    @Test
    public void missingFileGivesEmptyDatabase() {
        DOMNames names = DOMNames.readFromStandardLocations(null);
        // the tests run where there is no nicknames.txt
        assertTrue(names.allDOMIDs().isEmpty());
        assertNull(names.getAKA(new Long(7)));
    }

    @Test
    public void lookups() throws Exception {
        DOMNames names = read(NAMES);
        Long mbid = new Long(0x1234567890abL);
        assertEquals("TST00001", names.domID(mbid));
        assertEquals("Alpha", names.nickname(mbid));
        assertEquals("01-01", names.position(mbid));
        // The also-known-as text joins the product ID and nickname, each after a space; the
        // position is not part of it.
        assertEquals(" TST00001 Alpha", names.getAKA(mbid));
        assertEquals(mbid, names.mbid("TST00001"));
        // One mbid lookup accepts a product ID, a position or the hex MBID string alike.
        assertEquals(mbid, names.mbid("01-01"));
        assertEquals(mbid, names.mbid("1234567890ab"));
        assertNull(names.mbid("nosuch"));
        assertEquals("Alpha", names.nickname("TST00001"));
        assertEquals("first test DOM", names.explanation("Alpha"));
        // empty fields are unknown; a board without nickname is still listed
        Long trig = new Long(42);
        assertNull(names.nickname(trig));
        assertEquals(" AMATRIG1", names.getAKA(trig));
        assertEquals(trig, names.mbid("AMATRIG1"));
        assertEquals(2, names.allDOMIDs().size());
    }

    @Test
    public void longToStringMatchesDomcalEntryNames() {
        // MBIDs print as twelve lower-case hex digits, zero-padded: 42 is 2a and becomes
        // 00000000002a; parsing also accepts upper case.
        assertEquals("00000000002a", DOMNames.longToString(new Long(42)));
        assertEquals("1234567890ab", DOMNames.longToString(new Long(0x1234567890abL)));
        assertEquals(new Long(0x1234567890abL), DOMNames.stringToLong("1234567890AB"));
    }

    @Test(expected = IOException.class)
    public void headerWithoutRequiredColumnsFails() throws Exception {
        // This header has only mbid and name, fewer columns than NAMES, so read must throw
        // IOException.
        read("mbid\tname\n1234567890ab\tAlpha\n");
    }

    @Test
    public void badLineKeepsEarlierEntries() throws Exception {
        DOMNames names = new DOMNames();
        try {
            // The extra row does not start with a hex MBID; whether or not read throws, the rows
            // read before it must stay loaded.
            names.read(new BufferedReader(new StringReader(NAMES + "zz\tX\tY\n")));
        } catch (IOException expected) {
        }
        assertEquals("Alpha", names.nickname(new Long(0x1234567890abL)));
    }
}
