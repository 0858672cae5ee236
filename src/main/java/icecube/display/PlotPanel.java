package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import javax.swing.JPanel;

/**
 * A panel drawing a framed x-y plot: axes with tick numbers, axis titles,
 * a plot title, an optional top title, paths, points and notations in
 * data coordinates, and a legend.
 * <p>
 * The lists are replaced as a whole (never changed in place) and are read
 * only on the event dispatch thread when painting.
 */
class PlotPanel extends JPanel {
  /** PlotPanel.Path objects, drawn in list order. */
  protected ArrayList paths       = new ArrayList();
  /** PlotPanel.DataPoint objects. */
  protected ArrayList points      = new ArrayList();
  /** PlotPanel.Notation objects. */
  protected ArrayList notations   = new ArrayList();
  /** PlotPanel.LegendItem objects, one legend line each; empty for no legend. */
  protected ArrayList legendItems = new ArrayList();

  private Insets plotInsets;
  private int titlePosition;
  private boolean showXNumbers;
  private boolean showYNumbers;
  private double xMin = 0, xMax = 1, yMin = 0, yMax = 1;
  private String xLabel = "";
  private String yLabel = "";
  private String plotTitle = "";
  private String topTitle = null;
  private int fontSize = 12;

  /** Length in pixels of the line sample in front of a legend text. */
  private static final int legendSampleLength = 24;
  private static final int tickLength = 5;

  /**
   * titlePosition 2 draws no top title, 4 draws the top title above the
   * frame. showXNumbers and showYNumbers switch the tick numbers of the
   * x and y axes on. The insets are copied, so the caller's object is never
   * changed here.
   */
  PlotPanel(Insets plotInsets, int titlePosition,
	    boolean showXNumbers, boolean showYNumbers) {
    this.plotInsets = (Insets) plotInsets.clone();
    this.titlePosition = titlePosition;
    this.showXNumbers = showXNumbers;
    this.showYNumbers = showYNumbers;
    setBackground(Color.white);
    setPreferredSize(new Dimension(400, 300));
  }

  // Every setter repaints, even with an unchanged value: DOMPlot swaps in
  // new paths and legend items without a call of its own, and relies on
  // the setters that follow to get them drawn.

  /** A degenerate range is widened by 1 so the transform stays finite. */
  public void setLimits(double xMin, double xMax, double yMin, double yMax) {
    if (! (xMax > xMin)) xMax = xMin + 1;
    if (! (yMax > yMin)) yMax = yMin + 1;
    this.xMin = xMin;
    this.xMax = xMax;
    this.yMin = yMin;
    this.yMax = yMax;
    repaint();
  }
  public void setAxisLabels(String xLabel, String yLabel) {
    this.xLabel = xLabel;
    this.yLabel = yLabel;
    repaint();
  }
  public void setPlotTitle(String plotTitle) {
    this.plotTitle = plotTitle;
    repaint();
  }
  /** Drawn only in title position 4. */
  public void setTopTitle(String topTitle) {
    this.topTitle = topTitle;
    repaint();
  }
  /** 2: no top title; 4: top title above the frame, in the taller top inset. */
  public void setTitlePosition(int titlePosition) {
    this.titlePosition = titlePosition;
    repaint();
  }
  public void setPlotInsets(Insets plotInsets) {
    this.plotInsets = (Insets) plotInsets.clone();
    repaint();
  }
  public void setPanelFontSize(int fontSize) {
    this.fontSize = fontSize;
    repaint();
  }

  /**
   * A shape in data coordinates, stroked (or filled when fill is true) in
   * the given color and stroke.
   */
  static class Path {
    Shape shape;
    Color color;
    Stroke stroke;
    boolean fill;
    public Path(GeneralPath path, Color color, Stroke stroke, boolean fill) {
      this.shape  = path;
      this.color  = color;
      this.stroke = stroke;
      this.fill   = fill;
    }
  }

  /** A line of the legend; with a null stroke the text has no line sample. */
  static class LegendItem {
    String text;
    Color color;
    Stroke stroke;
    public LegendItem(String text, Color color, Stroke stroke) {
      this.text   = text;
      this.color  = color;
      this.stroke = stroke;
    }
  }

  /** A small square marker at data coordinates x,y. */
  static class DataPoint {
    double x, y;
    Color color;
    public DataPoint(double x, double y, Color color) {
      this.x     = x;
      this.y     = y;
      this.color = color;
    }
  }

  /** Text whose left end of the baseline is at data coordinates x,y. */
  static class Notation {
    String text;
    double x, y;
    Color color;
    public Notation(String text, double x, double y, Color color) {
      this.text  = text;
      this.x     = x;
      this.y     = y;
      this.color = color;
    }
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
    Font font = new Font(FontFinder.findLucidaSansRegular(), Font.PLAIN, fontSize);
    g2.setFont(font);
    FontMetrics fm = g2.getFontMetrics();
    int lineHeight = fm.getAscent() + fm.getDescent();

    Rectangle frame = new Rectangle(plotInsets.left, plotInsets.top,
				    getWidth() - plotInsets.left - plotInsets.right,
				    getHeight() - plotInsets.top - plotInsets.bottom);
    if (frame.width <= 0 || frame.height <= 0) { g2.dispose(); return; }

    // data to pixels, y pointing up
    double sx = frame.width / (xMax - xMin);
    double sy = frame.height / (yMax - yMin);
    AffineTransform toPixels = new AffineTransform(sx, 0, 0, -sy,
						   frame.x - xMin*sx,
						   frame.y + frame.height + yMin*sy);

    // Paths, points and notations are clipped to the frame on a copy of the graphics, since
    // freehep's pdf writer puts all drawing after a clip reset off the page. The shapes are
    // transformed before stroking, so stroke widths and dashes stay in pixels.
    Graphics2D gc = (Graphics2D) g2.create();
    gc.clip(frame);
    for (int i = 0; i < paths.size(); i++) {
      Object o = paths.get(i);
      if (! (o instanceof Path)) continue;
      Path path = (Path) o;
      Shape s = toPixels.createTransformedShape(path.shape);
      gc.setColor(path.color);
      if (path.fill) gc.fill(s);
      else {
	gc.setStroke(path.stroke);
	gc.draw(s);
      }
    }
    gc.setStroke(new BasicStroke());
    for (int i = 0; i < points.size(); i++) {
      Object o = points.get(i);
      if (! (o instanceof DataPoint)) continue;
      DataPoint p = (DataPoint) o;
      Point2D q = toPixels.transform(new Point2D.Double(p.x, p.y), null);
      gc.setColor(p.color);
      gc.fillRect((int) Math.round(q.getX()) - 2, (int) Math.round(q.getY()) - 2, 5, 5);
    }
    for (int i = 0; i < notations.size(); i++) {
      Object o = notations.get(i);
      if (! (o instanceof Notation)) continue;
      Notation n = (Notation) o;
      Point2D q = toPixels.transform(new Point2D.Double(n.x, n.y), null);
      gc.setColor(n.color);
      gc.drawString(n.text, (float) q.getX(), (float) q.getY());
    }
    gc.dispose();

    // frame
    g2.setColor(Color.black);
    g2.draw(frame);

    // x ticks and numbers
    double step = tickStep(xMax - xMin, frame.width / 30);
    DecimalFormat df = tickFormat(step);
    // coarser steps (1, 2, 5, 10, ...) until the widest number fits between two ticks
    for (int i = 0; i < 30 && Math.max(fm.stringWidth(df.format(xMin)),
				       fm.stringWidth(df.format(xMax))) + 15 > step*sx; i++) {
      step = tickStep(2*step, 1);
      df = tickFormat(step);
    }
    long kFirst = (long) Math.ceil(xMin/step - 1e-9);
    long kLast  = (long) Math.floor(xMax/step + 1e-9);
    // counting whole steps ends even where xMin + step rounds back to xMin
    for (long i = 0; i <= kLast - kFirst && i <= 100; i++) {
      double t = (kFirst + i)*step;
      double px = frame.x + (t - xMin)*sx;
      int bottom = frame.y + frame.height;
      g2.draw(new Line2D.Double(px, bottom, px, bottom - tickLength));
      g2.draw(new Line2D.Double(px, frame.y, px, frame.y + tickLength));
      if (showXNumbers) {
	String s = df.format(t);
	g2.drawString(s, (float) (px - fm.stringWidth(s)/2.), bottom + 2 + fm.getAscent());
      }
    }
    // y ticks and numbers
    step = tickStep(yMax - yMin, frame.height / (2*lineHeight + 10));
    df = tickFormat(step);
    kFirst = (long) Math.ceil(yMin/step - 1e-9);
    kLast  = (long) Math.floor(yMax/step + 1e-9);
    for (long i = 0; i <= kLast - kFirst && i <= 100; i++) {
      double t = (kFirst + i)*step;
      double py = frame.y + frame.height - (t - yMin)*sy;
      int right = frame.x + frame.width;
      g2.draw(new Line2D.Double(frame.x, py, frame.x + tickLength, py));
      g2.draw(new Line2D.Double(right, py, right - tickLength, py));
      if (showYNumbers) {
	String s = df.format(t);
	g2.drawString(s, frame.x - 3 - fm.stringWidth(s),
		      (float) (py + fm.getAscent()/2. - 1));
      }
    }

    // axis titles: x centred below the numbers, y rotated along the left edge
    if (xLabel != null && xLabel.length() > 0) {
      g2.drawString(xLabel, frame.x + (frame.width - fm.stringWidth(xLabel))/2,
		    frame.y + frame.height + 2 + lineHeight + fm.getAscent());
    }
    if (yLabel != null && yLabel.length() > 0) {
      Graphics2D gy = (Graphics2D) g2.create();
      gy.translate(fm.getAscent() + 1, frame.y + (frame.height + fm.stringWidth(yLabel))/2);
      gy.rotate(-Math.PI/2);
      gy.drawString(yLabel, 0, 0);
      gy.dispose();
    }

    // plot title inside the frame at the top left; top title above the frame
    int textTop = frame.y + 2;
    if (plotTitle != null && plotTitle.trim().length() > 0) {
      g2.drawString(plotTitle, frame.x + tickLength + 3, textTop + fm.getAscent());
      textTop += lineHeight;
    }
    if (titlePosition == 4 && topTitle != null) {
      g2.drawString(topTitle, (getWidth() - fm.stringWidth(topTitle))/2,
		    frame.y - fm.getDescent() - 3);
    }

    // legend: a box at the top right of the frame, below the plot title
    int n = legendItems.size();
    if (n > 0) {
      int textWidth = 0;
      for (int i = 0; i < n; i++) {
	LegendItem item = (LegendItem) legendItems.get(i);
	if (item.text != null) textWidth = Math.max(textWidth, fm.stringWidth(item.text));
      }
      int boxWidth = legendSampleLength + 6 + textWidth + 8;
      int boxX = frame.x + frame.width - tickLength - 2 - boxWidth;
      int boxY = textTop + 4;
      g2.setColor(Color.white);
      g2.fillRect(boxX, boxY, boxWidth, n*lineHeight + 4);
      g2.setColor(Color.lightGray);
      g2.drawRect(boxX, boxY, boxWidth, n*lineHeight + 4);
      for (int i = 0; i < n; i++) {
	LegendItem item = (LegendItem) legendItems.get(i);
	int baseline = boxY + 2 + i*lineHeight + fm.getAscent();
	g2.setColor(item.color);
	if (item.stroke != null) {
	  g2.setStroke(item.stroke);
	  double ly = baseline - fm.getAscent()/2. + 1;
	  g2.draw(new Line2D.Double(boxX + 4, ly, boxX + 4 + legendSampleLength, ly));
	  g2.setStroke(new BasicStroke());
	}
	if (item.text != null)
	  g2.drawString(item.text, boxX + 4 + legendSampleLength + 6, baseline);
      }
    }
    g2.dispose();
  }

  /**
   * Tick spacing of 1, 2 or 5 times a power of ten, giving at most about
   * maxTicks intervals over range.
   */
  private static double tickStep(double range, int maxTicks) {
    if (maxTicks < 1) maxTicks = 1;
    double raw = range / maxTicks;
    double power = Math.pow(10, Math.floor(Math.log10(raw)));
    double f = raw / power;
    if (f <= 1) return power;
    if (f <= 2) return 2*power;
    if (f <= 5) return 5*power;
    return 10*power;
  }
  /** Enough fraction digits to tell the ticks apart. */
  private static DecimalFormat tickFormat(double step) {
    int digits = (int) Math.max(0, -Math.floor(Math.log10(step) + 1e-9));
    DecimalFormat df = new DecimalFormat("0");
    df.setMinimumFractionDigits(digits);
    df.setMaximumFractionDigits(digits);
    return df;
  }
}
