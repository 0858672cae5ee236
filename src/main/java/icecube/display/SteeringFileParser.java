package icecube.display;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a TestDAQ steering file, which looks like
 * <pre>
 * &lt;testdaq&gt;
 *   &lt;test&gt;
 *     &lt;param name="PULSER_FREQUENCY" value="0"/&gt;
 *   &lt;/test&gt;
 *   &lt;dom mbid="1234567890ab"&gt;
 *     &lt;param name="PMT_HV_DAC" value="2800"/&gt;
 *   &lt;/dom&gt;
 * &lt;/testdaq&gt;
 * </pre>
 * Every dom listed is active. Its mbid is 12 hex digits, and all values are integers, which may be
 * negative.
 */
public class SteeringFileParser {

    private Map testParams = new HashMap();  // name -> Integer
    private Map domParams = new HashMap();   // Long mbid -> map of name -> Integer

    public class Failure extends Exception {
        public Failure(String s) {
            super(s);
        }
    }

    /**
     * Reads the whole file. I/O errors, bad XML and bad values all become a Failure.
     */
    public SteeringFileParser(InputStream in) throws Failure {
        Element root = null;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new Failure(e.toString());
        }
        if (!root.getTagName().equals("testdaq")) {
            throw new Failure("root element is <" + root.getTagName() + ">, not <testdaq>");
        }
        try {
            NodeList tests = root.getElementsByTagName("test");
            for (int i = 0; i < tests.getLength(); ++i) {
                readParams((Element) tests.item(i), testParams);
            }
            NodeList doms = root.getElementsByTagName("dom");
            for (int i = 0; i < doms.getLength(); ++i) {
                Element dom = (Element) doms.item(i);
                Map params = new HashMap();
                readParams(dom, params);
                domParams.put(
                    new Long(Long.parseLong(dom.getAttribute("mbid").trim(), 16)),
                    params);
            }
        } catch (NumberFormatException e) {
            throw new Failure("bad mbid or value: " + e.getMessage());
        }
    }

    /**
     * Puts the name and value of every param element below parent into params.
     */
    private void readParams(Element parent, Map params) {
        NodeList list = parent.getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); ++i) {
            Element param = (Element) list.item(i);
            params.put(param.getAttribute("name"),
                new Integer(Integer.parseInt(param.getAttribute("value").trim())));
        }
    }

    /**
     * The MBIDs (Long) of the active DOMs; empty, never null, when there are none.
     */
    public Collection getActiveDOMs() {
        return domParams.keySet();
    }

    /**
     * The Integer value of a DOM's parameter, or null when the DOM or parameter is absent.
     */
    public Object getDOMConfigParam(Long mbid, String name) {
        Map params = (Map) domParams.get(mbid);
        if (params == null) {
            return null;
        }
        return params.get(name);
    }

    /**
     * The value of a test parameter, or null when it is absent.
     */
    public Integer getTestParam(String name) {
        return (Integer) testParams.get(name);
    }
}
