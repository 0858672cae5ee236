package icecube.display;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * The path of one example waveform, in data coordinates, with its random
 * rank and optional descriptor values. Ordered by rank, as the examples
 * themselves are, so equal ranks are duplicates in a sorted set.
 */
class ExamplePath implements Comparable {
  GeneralPath generalPath = new GeneralPath();
  Double rank;
  WaveformDescription waveformDescription;

  public ExamplePath() {
  }

  public void moveTo(float x, float y) {
    generalPath.moveTo(x, y);
  }
  public void lineTo(float x, float y) {
    generalPath.lineTo(x, y);
  }
  public Rectangle2D getBounds2D() {
    return generalPath.getBounds2D();
  }
  public int compareTo(Object o) {
    return rank.compareTo(((ExamplePath) o).rank);
  }
}
