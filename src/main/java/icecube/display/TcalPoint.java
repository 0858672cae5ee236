package icecube.display;

/**
 * One time calibration: the DOR (UTC) and DOM clocks at the same instant,
 * the midpoint of the tcal exchange, in .1 nsec units.
 */
public class TcalPoint {

    public long roundTripTime;
    public long tc;
    public long domTc;
}
