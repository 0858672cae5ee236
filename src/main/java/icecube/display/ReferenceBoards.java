package icecube.display;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-lab timing constants for the reference boards, looked up by mainboard ID. Each lab is stored
 * under its sync board ID and, when it has one, its reference PMT ID, so both IDs return the same
 * lab.
 */
public class ReferenceBoards {
    private static Map LabMap = new HashMap ();

    static {

	    // each lab is stored under both its sync board and its reference PMT board ID
	    Lab lab;

	    // lab sync board and lab reference board
	    lab = new Lab();
	    lab.syncMBID = 154788303859051L;
	    lab.syncNickname = "RanDOM";
	    lab.syncDomID = "DFLREF01";
	    lab.refPMTMBID = 106363038584106L;
	    lab.refPMTNickname = "WisDOM";
	    lab.refPMTDomID = "DFLREF02";
	    lab.laserSyncTimeOffset = 1720L;   // for laser flasher data
	    lab.ledSyncTimeOffset = 1230L;  // for slow LED flasher run data
	    lab.fastLEDSyncTimeOffset = 0L; // for fast LED flasher run data
	    lab.refPMTTimeOffset = 150L;    // for reference PMT data
	    lab.refPMTTailFrac15ns = 0.0075;
	    lab.laserAfterglowFrac15ns = 0.03;
	    LabMap.put(new Long(lab.syncMBID),lab);
	    LabMap.put(new Long(lab.refPMTMBID),lab);

	    // lab sync board and lab reference board
	    lab = new Lab();
	    lab.syncMBID = 84359314000226L;
	    lab.syncNickname = "SelDOM";
	    lab.syncDomID = "TSLREF01";
	    lab.refPMTMBID = 128633918118309L;
	    lab.refPMTNickname = "KingDOM";
	    lab.refPMTDomID = "TSLREF02";
	    lab.laserSyncTimeOffset = 3765L;   // for laser flasher data
	    lab.ledSyncTimeOffset = 1450L;  // for slow LED flasher run data
	    lab.fastLEDSyncTimeOffset = 0L; // for fast LED flasher run data
	    lab.refPMTTimeOffset = 65L;    // for reference PMT data
	    lab.refPMTTailFrac15ns = 0.004;
	    lab.laserAfterglowFrac15ns = 0.037;
	    LabMap.put(new Long(lab.syncMBID),lab);
	    LabMap.put(new Long(lab.refPMTMBID),lab);

	    // lab sync board sharing the reference PMT above
	    lab = new Lab();
	    lab.syncMBID = 1879284104961L;
	    lab.syncNickname = "UngDOM";
	    lab.syncDomID = "TSLSYN01";
	    lab.refPMTMBID = 128633918118309L;
	    lab.refPMTNickname = "KingDOM";
	    lab.refPMTDomID = "TSLREF02";
	    // same values as SelDOM
	    lab.laserSyncTimeOffset = 3765L;   // for laser flasher data
	    lab.ledSyncTimeOffset = 1450L;  // for slow LED flasher run data
	    lab.fastLEDSyncTimeOffset = 0L; // for fast LED flasher run data
	    lab.refPMTTimeOffset = 65L;    // for reference PMT data
	    lab.refPMTTailFrac15ns = 0.004;
	    lab.laserAfterglowFrac15ns = 0.037;
	    LabMap.put(new Long(lab.syncMBID),lab);
	    // This put replaces the KingDOM entry stored above for SelDOM, so a lookup by the shared
	    // reference PMT ID now returns this lab. Its values are kept equal to SelDOM's, so either
	    // lab gives the same offsets.
	    LabMap.put(new Long(lab.refPMTMBID),lab);

	    // lab sync board and lab reference board
	    lab = new Lab();
	    lab.syncMBID = 172644618205432L;
	    lab.syncNickname = "BoreDOM";
	    lab.syncDomID = "DSYREF01";
	    lab.refPMTMBID = 270769515586265L;
	    lab.refPMTNickname = "FiefDOM";
	    lab.refPMTDomID = "DSYREF02";
	    lab.laserSyncTimeOffset = 2150L;   // for laser flasher data
	    lab.ledSyncTimeOffset = 2150L;  // for slow LED flasher run data
	    lab.fastLEDSyncTimeOffset = 0L; // for fast LED flasher run data
	    lab.refPMTTimeOffset = 0L;    // for reference PMT data
	    lab.refPMTTailFrac15ns = 0.0150;
	    lab.laserAfterglowFrac15ns = 0.040;
	    LabMap.put(new Long(lab.syncMBID),lab);
	    LabMap.put(new Long(lab.refPMTMBID),lab);

	    // lab sync board without reference PMT
	    lab = new Lab();
	    lab.syncMBID = 79916708154870L;
	    lab.syncNickname = "ElkDOM";
	    lab.syncDomID = "SPTSYN01";
	    lab.refPMTMBID = 0L;
	    lab.refPMTNickname = "";
	    lab.refPMTDomID = "";
	    lab.laserSyncTimeOffset = 0L;
	    lab.ledSyncTimeOffset = 7890L;
	    lab.fastLEDSyncTimeOffset = 7890L;
	    lab.refPMTTimeOffset = 0L;
	    lab.refPMTTailFrac15ns = 0.0;
	    lab.laserAfterglowFrac15ns = 0.0;
	    // No reference PMT here, so the lab is stored only under its sync board ID.
	    LabMap.put(new Long(lab.syncMBID),lab);
	    
	    // lab sync board without reference PMT
	    lab = new Lab();
	    lab.syncMBID = 145195620545013L;
	    lab.syncNickname = "StarDOM";
	    lab.syncDomID = "DFLREF04";
	    lab.refPMTMBID = 0L;
	    lab.refPMTNickname = "";
	    lab.refPMTDomID = "";
	    lab.laserSyncTimeOffset = 0L;
	    lab.ledSyncTimeOffset = 550L;
	    lab.fastLEDSyncTimeOffset = 0L;
	    lab.refPMTTimeOffset = 0L;
	    lab.refPMTTailFrac15ns = 0.0;
	    lab.laserAfterglowFrac15ns = 0.0;
	    LabMap.put(new Long(lab.syncMBID),lab);

	    // lab sync board and lab reference board
	    lab = new Lab();
	    lab.syncMBID = 142002236549517L;
	    lab.syncNickname = "DomDOM";
	    lab.syncDomID = "DFLREF05";
	    lab.refPMTMBID = 30858276583282L;
	    lab.refPMTNickname = "ConDOM";
	    lab.refPMTDomID = "DFLREF06";
	    lab.laserSyncTimeOffset = 1950L;   // for laser flasher data
	    lab.ledSyncTimeOffset = 1080L;  // for slow LED flasher run data
	    lab.fastLEDSyncTimeOffset = 0L; // for fast LED flasher run data
	    lab.refPMTTimeOffset = 777L;    // for reference PMT data
	    lab.refPMTTailFrac15ns = 0.0075;
	    lab.laserAfterglowFrac15ns = 0.075;
	    LabMap.put(new Long(lab.syncMBID),lab);
	    LabMap.put(new Long(lab.refPMTMBID),lab);

	    // lab sync board and lab reference board
	    lab = new Lab();
	    lab.syncMBID = 164134383388879L;
	    lab.syncNickname = "CryDOM";
	    lab.syncDomID = "DFLSYN01";
	    lab.refPMTMBID = 29152046576619L;
	    lab.refPMTNickname = "SurfDOM";
	    lab.refPMTDomID = "DFLREF07";
	    lab.laserSyncTimeOffset = 1950L;   // for laser flasher data
	    lab.ledSyncTimeOffset = 1080L;  // for slow LED flasher run data
	    lab.fastLEDSyncTimeOffset = 0L; // for fast LED flasher run data 
	    lab.refPMTTimeOffset = 730L;    // for reference PMT data
	    lab.refPMTTailFrac15ns = 0.014;
	    lab.laserAfterglowFrac15ns = 0.004;
	    LabMap.put(new Long(lab.syncMBID),lab);
	    LabMap.put(new Long(lab.refPMTMBID),lab);

	    // lab sync board and lab reference board
	    lab = new Lab();
	    lab.syncMBID = 245918731626450L;
	    lab.syncNickname = "BirthDOM";
	    lab.syncDomID = "DFLSYN03";
	    lab.refPMTMBID = 222849253237822L;
	    lab.refPMTNickname = "GeekDOM";
	    lab.refPMTDomID = "DFLREF08";
	    // same values as CryDOM
	    lab.laserSyncTimeOffset = 1950L;   // for laser flasher data
	    lab.ledSyncTimeOffset = 1080L;  // for slow LED flasher run data
	    lab.fastLEDSyncTimeOffset = 0L; // for fast LED flasher run data 
	    lab.refPMTTimeOffset = 730L;    // for reference PMT data
	    lab.refPMTTailFrac15ns = 0.014;
	    lab.laserAfterglowFrac15ns = 0.004;
	    LabMap.put(new Long(lab.syncMBID),lab);
	    LabMap.put(new Long(lab.refPMTMBID),lab);

    }

    static Collection allSyncBoards = new HashSet ();

    static Collection allRefPMTBoards = new HashSet ();

    static {

	// This block must stay below the first static block and the two set fields, since static
	// initializers run in textual order and the sets are filled from LabMap here. A lab stored
	// under two keys is visited twice, and the sets drop the duplicate ID.
	for (Iterator i = LabMap.keySet().iterator(); i.hasNext(); ) {
	    Lab lab = (Lab) LabMap.get(i.next());
	    if (lab.syncMBID != 0L) {
		allSyncBoards.add(new Long (lab.syncMBID));
	    }
	    // A zero reference PMT ID marks a lab without one, so it is kept out of this set just as
	    // it is kept out of LabMap.
	    if (lab.refPMTMBID != 0L) {
		allRefPMTBoards.add(new Long (lab.refPMTMBID));
	    }
	}
    }

    /**
     * Registers a sync board after class load. Only the trigger offset is set, so the other
     * offsets of this entry keep the Lab defaults. Any entry already stored under this ID is
     * replaced, and the reference PMT set is not touched.
     */
    public static void addSyncBoard(Long mbid, String nickname, 
				    String domID, long timeOffset) {
	Lab lab = new Lab();
	lab.syncMBID = mbid.longValue();
	lab.syncNickname = nickname;
	lab.syncDomID = domID;
	lab.triggerTimeOffset = timeOffset;
	LabMap.put(mbid,lab);
	allSyncBoards.add(mbid);
    }
    
    public static boolean isSyncBoard(long mbid) {
	return allSyncBoards.contains(new Long(mbid));
    }

    public static boolean isSyncBoard(Long mbid) {
	return allSyncBoards.contains(mbid);
    }

    public static boolean isRefPMTBoard(long mbid) {
	return allRefPMTBoards.contains(new Long(mbid));
    }

    public static boolean isRefPMTBoard(Long mbid) {
	return allRefPMTBoards.contains(mbid);
    }

    /**
     * Checks the two ID sets, which hold every nonzero ID stored as a key in LabMap.
     */
    public static boolean isKnown(long mbid) {
	Long mbidLong = new Long(mbid);
	if (allSyncBoards.contains(mbidLong)) {
	    return true;
	}
	if (allRefPMTBoards.contains(mbidLong)) {
	    return true;
	}
	return false;
    }

    public static boolean isKnown(Long mbid) {
	if (allSyncBoards.contains(mbid)) {
	    return true;
	}
	if (allRefPMTBoards.contains(mbid)) {
	    return true;
	}
	return false;
    }

    public static long getLaserSyncTimeOffset (long mbid) {
	// Boxes the ID and delegates, and the other long overloads follow the same pattern.
	return getLaserSyncTimeOffset (new Long (mbid));
    }
    
    /**
     * Looking up by a reference PMT ID returns that lab's sync offsets as well. An unknown ID
     * throws an Error rather than returning a default, and the other long-valued getters do the
     * same.
     */
    public static long getLaserSyncTimeOffset (Long mbid) {
	
	Lab lab = (Lab) LabMap.get(mbid);

	if (lab == null)
	    throw new Error ("\nUnknown reference board.\n");

	return lab.laserSyncTimeOffset;
    }

    public static long getLEDSyncTimeOffset (long mbid) {
	return getLEDSyncTimeOffset (new Long (mbid));
    }

    public static long getLEDSyncTimeOffset (Long mbid) {
	
	Lab lab = (Lab) LabMap.get(mbid);

	if (lab == null)
	    throw new Error ("\nUnknown reference board.\n");

	return lab.ledSyncTimeOffset;
    }

    public static long getFastLEDSyncTimeOffset (long mbid) {
	return getFastLEDSyncTimeOffset (new Long (mbid));
    }

    public static long getFastLEDSyncTimeOffset (Long mbid) {
	
	Lab lab = (Lab) LabMap.get(mbid);

	if (lab == null)
	    throw new Error ("\nUnknown reference board.\n");

	return lab.fastLEDSyncTimeOffset;
    }

    public static long getRefPMTTimeOffset (long mbid) {
	return getRefPMTTimeOffset (new Long (mbid));
    }

    public static long getRefPMTTimeOffset (Long mbid) {
	
	Lab lab = (Lab) LabMap.get(mbid);

	if (lab == null)
	    throw new Error ("\nUnknown reference board.\n");

	return lab.refPMTTimeOffset;
    }

    public static long getTriggerTimeOffset (long mbid) {
	return getTriggerTimeOffset (new Long (mbid));
    }

    /**
     * Only boards added through addSyncBoard get a trigger offset, because the table above never
     * sets one.
     */
    public static long getTriggerTimeOffset (Long mbid) {
	
	Lab lab = (Lab) LabMap.get(mbid);
	if (lab == null)
	    throw new Error ("\nUnknown reference board "+DOMNames.longToString(mbid)+"\n");

	return lab.triggerTimeOffset;
    }

    public static long getRefPMTMBID (long mbid) {
	return getRefPMTMBID (new Long (mbid));
    }

    /**
     * Returns 0 for a lab without a reference PMT.
     */
    public static long getRefPMTMBID (Long mbid) {
	
	Lab lab = (Lab) LabMap.get(mbid);

	if (lab == null)
	    throw new Error ("\nUnknown reference board.\n");

	return lab.refPMTMBID;
    }

    /**
     * Unlike the long getters, an unknown ID gives null here instead of an Error.
     */
    public static Double getRefPMTTailFrac15ns (Long mbid) {
	Lab lab = (Lab) LabMap.get(mbid);
	if (lab == null)
	    return null;
	return new Double (lab.refPMTTailFrac15ns);
    }

    public static Double getLaserAfterglowFrac15ns (Long mbid) {
	Lab lab = (Lab) LabMap.get(mbid);
	if (lab == null)
	    return null;
	return new Double (lab.laserAfterglowFrac15ns);
    }

}
