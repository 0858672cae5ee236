package icecube.display;

/**
 * A time window, stored in .1 nsec units, may also be described in terms
 * of a center
 */
class TimeWindow {

  public long t1, t2, tc;

  public TimeWindow (double t1, double t2) {
    // The cast truncates toward zero, so 1.25 becomes 12 and -1.25 becomes -12.
    this.t1 = (long) (10*t1);
    this.t2 = (long) (10*t2);
    tc = (this.t1 + this.t2) / 2;
  }

  public void stretch (double factor) {
    // The compound assignment truncates back to long.
    t1 *= factor;
    t2 *= factor;
    tc = (t1 + t2) / 2;
  }

}
