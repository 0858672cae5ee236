/*
 * Checks that SteeringFileParser, built from an in-memory XML stream, returns the params under
 * <test> through getTestParam and the params under each <dom> through getDOMConfigParam, keyed by
 * the MBID read as hex. It also checks that anything absent comes back as null and that malformed
 * input makes the constructor throw Failure with a message. Every test builds its own parser
 * through parse, so no parser state is shared between tests.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import org.junit.Test;

public class SteeringFileParserTest {

    private static SteeringFileParser parse(String xml) throws SteeringFileParser.Failure {
        return new SteeringFileParser(new ByteArrayInputStream(xml.getBytes()));
    }

    /**
     * A and B are the two mbid attributes of STEERING as numbers; the first is written in
     * upper-case hex and the second in lower-case, and both must map to these keys.
     */
    private static final Long A = new Long(0x0fedcba98765L);
    private static final Long B = new Long(0x1234567890abL);

    private static final String STEERING = "<?xml version=\"1.0\"?>\n<testdaq>\n"
        + " <test><param name=\"PULSER_MODE\" value=\"3\"/></test>\n"
        + " <dom mbid=\"0FEDCBA98765\">\n"
        + "  <param name=\"PMT_HV_DAC\" value=\"-1\"/>\n"
        + "  <param name=\"FB_ENABLE\" value=\"1\"/>\n"
        + " </dom>\n"
        + " <dom mbid=\"1234567890ab\"><param name=\"PMT_HV_DAC\" value=\"2800\"/></dom>\n"
        + "</testdaq>\n";

    @Test
    public void readsParamsOfTestAndOfEachDOM() throws Exception {
        SteeringFileParser sfp = parse(STEERING);
        HashSet doms = new HashSet();
        doms.add(A);
        doms.add(B);
        // Both sides are turned into sets, so only membership is checked: both DOMs and no others,
        // in any order.
        assertEquals(doms, new HashSet(sfp.getActiveDOMs()));
        assertEquals(new Integer(-1), sfp.getDOMConfigParam(A, "PMT_HV_DAC"));
        assertEquals(new Integer(2800), sfp.getDOMConfigParam(B, "PMT_HV_DAC"));
        assertEquals(new Integer(1), sfp.getDOMConfigParam(A, "FB_ENABLE"));
        // PULSER_MODE sits under <test>, so it is read with getTestParam rather than from any DOM.
        assertEquals(new Integer(3), sfp.getTestParam("PULSER_MODE"));
    }

    @Test
    public void absentParamsAreNull() throws Exception {
        SteeringFileParser sfp = parse(STEERING);
        // B has only PMT_HV_DAC, so A's FB_ENABLE must not show up under B.
        assertNull(sfp.getDOMConfigParam(B, "FB_ENABLE"));
        // An MBID that is not in the file gives null rather than an exception.
        assertNull(sfp.getDOMConfigParam(new Long(0x111111111111L), "PMT_HV_DAC"));
        assertNull(sfp.getTestParam("PULSER_FREQUENCY"));
        // A DOM param name must not be visible as a test param.
        assertNull(sfp.getTestParam("PMT_HV_DAC"));
        // A root element with no dom children gives an empty collection, not null.
        assertTrue(parse("<testdaq/>").getActiveDOMs().isEmpty());
    }

    @Test
    public void brokenFileFails() {
        // Each string must make the constructor throw: a plain text line that is not XML, an
        // unclosed dom element, a domcal root instead of testdaq, and a value that is not an
        // integer.
        String[] broken = {
            "NEW TESTDAQ RUN Tue Mar 18 04:02:11 GMT 2003 run42\n",
            "<testdaq><dom mbid=\"1234567890ab\"></testdaq>",
            "<domcal version=\"6.0\"></domcal>",
            "<testdaq><dom mbid=\"1234567890ab\"><param name=\"PMT_HV_DAC\" value=\"high\"/>"
                + "</dom></testdaq>",
        };
        for (int i = 0; i < broken.length; ++i) {
            try {
                parse(broken[i]);
                // fail throws an AssertionError, which is not a Failure, so it escapes the catch
                // below and fails the test.
                fail("no Failure for " + broken[i]);
            } catch (SteeringFileParser.Failure e) {
                assertTrue(e.getMessage() != null);
            }
        }
    }
}
