package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The database of DOM names: for each DOM its mainboard ID (MBID), DOM ID
 * (production ID), nickname, position and an explanation of the nickname.
 * It is read from tab-separated files "nicknames.txt" whose first line is
 * the header "mbid prod_id name loc desc"; an empty field means unknown.
 * <p>
 * A note on thread safety: the database is only written while it is read
 * at start-up.
 */
public class DOMNames
{
    /** Keyed by Long mbid. */
    private Map byMBID = new HashMap();

    /** Keyed by DOM ID, nickname and position strings. */
    private Map byDOMID = new HashMap();
    private Map byNickname = new HashMap();
    private Map byPosition = new HashMap();

    /** All entries in file order. */
    private ArrayList entries = new ArrayList();

    /**
     * Read the name database from all standard locations: the same
     * directory from which Class "DOMNames" comes, then the resource root
     * and finally the current directory. In each of these locations, the
     * file "nicknames.txt" is taken. Errors are reported (or printed on
     * stderr when headless) and the entries read before them are kept.
     * @param frame the parent graphics frame (or null for headless)
     * @return the database, empty if no file was found (never null)
     */
    public static DOMNames readFromStandardLocations(JFrame frame)
    {
        DOMNames domNames = new DOMNames();
        try {
            // Read from local resource.
            InputStream istr = icecube.display.DOMNames.class
                    .getResourceAsStream("nicknames.txt");
            if (istr != null) {
                domNames.read(new BufferedReader(new InputStreamReader(istr)));
            }
            // Also read from resource root.
            istr = icecube.display.DOMNames.class.getResourceAsStream(
                    "/nicknames.txt");
            if (istr != null) {
                domNames.read(new BufferedReader(new InputStreamReader(istr)));
            }
            // Also read from local file "nicknames.txt" if present.
            File f = new File("nicknames.txt");
            if (f.exists()) {
                domNames.read(new BufferedReader(new FileReader(f)));
            }
        }
        catch (Exception x) {
            if (frame != null) {
                new ShowMessageDialog(
                        frame,
                        "Error while reading nicknames.txt file.\n"
                        + x.getMessage() + "\nWill proceed anyway.",
                        "Warning",
                        JOptionPane.WARNING_MESSAGE);
            }
            else {
                System.err.println(
                        "Error while reading nicknames.txt file, will proceed"
                        + " anyway.\n"
                        + x.getMessage());
            }
        }
        return domNames;
    }

    /**
     * Read names from buffered reader.
     * @param fBufReader buffered reader
     */
    void read(BufferedReader fBufReader) throws IOException
    {
        // Read header line, columns are found by name.
        String lineBuf = fBufReader.readLine();
        if (lineBuf == null) {
            throw new IOException("DOM name file is empty");
        }
        String[] lineTokens = lineBuf.split("\t");
        int nColumns = lineTokens.length;
        int[] index = {-1, -1, -1, -1, -1};
        String[] names = {"mbid", "prod_id", "name", "loc", "desc"};
        for (int i = 0; i < nColumns; i++) {
            for (int j = 0; j < names.length; j++) {
                if (lineTokens[i].trim().equalsIgnoreCase(names[j])) {
                    index[j] = i;
                }
            }
        }
        for (int j = 0; j < names.length; j++) {
            if (index[j] < 0) {
                throw new IOException("Header line is missing required item(s).\n"
                        + lineBuf);
            }
        }
        while ((lineBuf = fBufReader.readLine()) != null) {
            if (lineBuf.trim().equals("")) continue;
            lineTokens = lineBuf.split("\t", -1);
            if (lineTokens.length != nColumns) {
                throw new IOException("Inconsistent column count in line:\n" +
                        lineBuf);
            }
            Entry entry = new Entry();
            String mbidString = lineTokens[index[0]].trim();
            if (!mbidString.equals("")) {
                entry.mbid = stringToLong(mbidString);
                if (entry.mbid == null) {
                    throw new IOException("Parsing error in line:\n" + lineBuf);
                }
            }
            entry.domID = field(lineTokens[index[1]]);
            entry.nickname = field(lineTokens[index[2]]);
            entry.position = field(lineTokens[index[3]]);
            entry.explanation = field(lineTokens[index[4]]);
            add(entry);
        }
        fBufReader.close();
    }

    private static String field(String token)
    {
        token = token.trim();
        return token.equals("") ? null : token;
    }

    private void add(Entry entry)
    {
        entries.add(entry);
        if (entry.mbid != null) byMBID.put(entry.mbid, entry);
        if (entry.domID != null) byDOMID.put(entry.domID, entry);
        if (entry.nickname != null) byNickname.put(entry.nickname, entry);
        if (entry.position != null) byPosition.put(entry.position, entry);
    }

    /**
     * @return 12 lower-case hex digits, zero padded
     */
    public static String longToString(Long mbid)
    {
        return String.format("%012x", new Object[] {mbid});
    }

    /**
     * @return the value of a hex string, or null if it can't be parsed
     */
    public static Long stringToLong(String hex)
    {
        try {
            return new Long(Long.parseLong(hex.trim(), 16));
        }
        catch (NumberFormatException x) {
            return null;
        }
    }

    public String domID(Long mbid)
    {
        Entry entry = (Entry) byMBID.get(mbid);
        return (entry == null) ? null : entry.domID;
    }

    public String nickname(Long mbid)
    {
        Entry entry = (Entry) byMBID.get(mbid);
        return (entry == null) ? null : entry.nickname;
    }

    public String position(Long mbid)
    {
        Entry entry = (Entry) byMBID.get(mbid);
        return (entry == null) ? null : entry.position;
    }

    /**
     * @return " domID nickname" (the known parts), or null if both are
     * unknown
     */
    public String getAKA(Long mbid)
    {
        String aka = "";
        String domID = domID(mbid);
        if (domID != null) aka += " " + domID;
        String nickname = nickname(mbid);
        if (nickname != null) aka += " " + nickname;
        return aka.equals("") ? null : aka;
    }

    /**
     * Look up a DOM by DOM ID, nickname, position or 12 hex digit MBID.
     * @return its MBID, or null if unknown
     */
    public Long mbid(String specifier)
    {
        Entry entry = (Entry) byDOMID.get(specifier);
        if (entry == null) entry = (Entry) byNickname.get(specifier);
        if (entry == null) entry = (Entry) byPosition.get(specifier);
        if (entry == null && specifier.length() == 12) {
            Long mbid = stringToLong(specifier);
            if (mbid != null) entry = (Entry) byMBID.get(mbid);
        }
        return (entry == null) ? null : entry.mbid;
    }

    /**
     * @return the nickname of a DOM ID, or null if unknown
     */
    public String nickname(String domID)
    {
        Entry entry = (Entry) byDOMID.get(domID);
        return (entry == null) ? null : entry.nickname;
    }

    /**
     * @return the explanation of a nickname, or null if there is none
     */
    public String explanation(String nickname)
    {
        Entry entry = (Entry) byNickname.get(nickname);
        return (entry == null) ? null : entry.explanation;
    }

    /**
     * @return all known DOM IDs (Strings), in file order
     */
    public Collection allDOMIDs()
    {
        ArrayList domIDs = new ArrayList();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            Entry entry = (Entry) it.next();
            if (entry.domID != null && !domIDs.contains(entry.domID)) {
                domIDs.add(entry.domID);
            }
        }
        return domIDs;
    }

    private class Entry
    {
        Long mbid;
        String domID;
        String nickname;
        String position;
        String explanation;
    }
}
