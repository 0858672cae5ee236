/*
 * Holds a time interval t1 to t2, a channel, and an amplitude range vmin to vmax, all public
 * fields assigned by the constructor.
 */
package icecube.display;

class TimedAmplitudeRange {

  public double t1, t2;
  public int chan;
  public double vmin, vmax;

  public TimedAmplitudeRange (double t1, double t2, int chan,
      double vmin, double vmax) {
    this.t1 = t1;
    this.t2 = t2;
    this.chan = chan;
    this.vmin = vmin;
    this.vmax = vmax;
  }

}
