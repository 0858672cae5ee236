/*
 * Plain record of one lab's sync and reference-PMT board identifiers with their timing offsets and
 * fractions, and no behaviour of its own.
 */
package icecube.display;

/** Store information about a lab */
public class Lab {
    long syncMBID;
    String syncNickname;
    String syncDomID;
    
    long refPMTMBID;
    String refPMTNickname;
    String refPMTDomID;

    long laserSyncTimeOffset;
    long ledSyncTimeOffset;
    long fastLEDSyncTimeOffset;
    
    long refPMTTimeOffset;
    double refPMTTailFrac15ns;
    double laserAfterglowFrac15ns;
    
    long triggerTimeOffset;
}
