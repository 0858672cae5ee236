/*
 * Tests the starting state of ExportChooser and the file-name prefix it builds for a DOM from the
 * four flags of setPrefixOptions. names() also feeds DOMByDOMDisplayTest; its second DOM has only
 * an MBID and a product ID.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

import org.junit.Test;

public class ExportChooserTest {

    static DOMNames names() throws Exception {
        DOMNames names = new DOMNames();
        names.read(new BufferedReader(new StringReader(
            "mbid\tprod_id\tname\tloc\tdesc\n"
            + "1234567890ab\tTST00001\tAlpha\t01-01\t\n"
            + "0fedcba98765\tTST00002\t\t\t\n")));
        return names;
    }

    @Test
    public void startsInTheWorkingDirectoryWithoutPrefix() {
        // new File("") is the empty relative path; the selected file must be its absolute form,
        // the working directory.
        ExportChooser chooser = new ExportChooser(new File(""));
        assertEquals(new File("").getAbsoluteFile(), chooser.getSelectedFile());
        assertFalse(chooser.getSeparateByDOMFlag());
        assertEquals("", chooser.getPrefix(new Long(0x1234567890abL), null));
    }

    @Test
    public void prefixJoinsTheChosenNames() throws Exception {
        DOMNames names = names();
        ExportChooser chooser = new ExportChooser(new File(""));
        chooser.setPrefixOptions(false, true, true, false);
        // With these name flags set, the chooser also reports that output is separated by DOM.
        assertTrue(chooser.getSeparateByDOMFlag());
        // As these cases show, the first flag adds the MBID, the second the product ID, the third
        // the nickname and the fourth the position, joined by hyphens.
        assertEquals("TST00001-Alpha", chooser.getPrefix(new Long(0x1234567890abL), names));
        chooser.setPrefixOptions(true, false, false, true);
        assertEquals("1234567890ab-01-01", chooser.getPrefix(new Long(0x1234567890abL), names));
        // names a DOM lacks are left out; with none left its MBID names its files
        chooser.setPrefixOptions(false, true, true, true);
        assertEquals("TST00002", chooser.getPrefix(new Long(0x0fedcba98765L), names));
        chooser.setPrefixOptions(false, false, true, true);
        // This DOM has neither nickname nor position, so the prefix falls back to its hex MBID.
        assertEquals("0fedcba98765", chooser.getPrefix(new Long(0x0fedcba98765L), names));
    }
}
