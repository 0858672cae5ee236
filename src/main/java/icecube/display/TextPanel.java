package icecube.display;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import javax.swing.JPanel;

/**
 * A panel showing lines of text. Text is printed into the current line,
 * across the full width or into a grid of columns, left (+1), centre (0) or
 * right (-1) justified; processLine() commits the line. Committed lines may
 * be drawn as table cells with borders.
 * <p>
 * The text is built anew on every paint: the stored lines are cleared and
 * the subclass's refreshText() prints them again.
 */
class TextPanel extends JPanel {
  /** The context the text is measured with; that of the Graphics being painted. */
  protected FontRenderContext fontRenderContext =
    new FontRenderContext(null, true, true);

  private static final int margin = 4;

  private Font panelFont = new Font("SansSerif", Font.PLAIN, 12);
  private Font drawingFont = panelFont;
  private ArrayList lines = new ArrayList();
  private Line currentLine = new Line();
  private int currentColumn = -1;
  private float nextLineTop = margin;
  private float extraLeading = 0;
  /** Column widths in pixels. */
  private float[] columnWidths = new float[0];
  /** Space between a cell border and its text. */
  private float cellPad = 2;
  private boolean gridOn = false;
  private int gridFirst, gridLast;

  /** One piece of text; firstCol -1 means the full width. */
  private static class Item {
    String text;
    Font font;
    int firstCol, lastCol, justify;
    Color color;
    Item(String text, Font font, int firstCol, int lastCol, int justify, Color color) {
      this.text = text == null ? "" : text;
      this.font = font;
      this.firstCol = firstCol;
      this.lastCol = lastCol;
      this.justify = justify;
      this.color = color;
    }
  }
  /** A line of items, with its place once committed. */
  private static class Line {
    ArrayList items = new ArrayList();
    float top, height, ascent;
    boolean grid;
    int gridFirst, gridLast;
  }

  TextPanel() {
    setBackground(Color.white);
  }

  /** Base font; drawing fonts are this font at other sizes. */
  public void setPanelFont(Font font) {
    panelFont = font;
    drawingFont = font;
    repaint();
  }
  /** Applies to text printed from now on. */
  public void setDrawingFontSize(int size) {
    drawingFont = panelFont.deriveFont((float) size);
  }
  public Font getDrawingFont() {
    return drawingFont;
  }

  /** Prints text across the full width of the current line. */
  public void print(String text, int justify, Color c) {
    currentLine.items.add(new Item(text, drawingFont, -1, -1, justify, c));
  }
  /** Prints text in the span of columns firstCol to lastCol; lastCol becomes the current column. */
  public void printToRange(String text, int firstCol, int lastCol,
			   int justify, Color c) {
    currentLine.items.add(new Item(text, drawingFont, firstCol, lastCol, justify, c));
    currentColumn = lastCol;
  }
  public void printToNextColumn(String text, int justify, Color c) {
    printToRange(text, currentColumn + 1, currentColumn + 1, justify, c);
  }

  /**
   * Commits the current line: its height is that of its tallest font plus
   * the extra leading, and y moves down by it.
   */
  public void processLine() {
    Line line = currentLine;
    float ascent = 0, descent = 0;
    if (line.items.isEmpty()) {
      LineMetrics lm = drawingFont.getLineMetrics("Ag", fontRenderContext);
      ascent = lm.getAscent();
      descent = lm.getDescent() + lm.getLeading();
    }
    for (int i = 0; i < line.items.size(); i++) {
      Item item = (Item) line.items.get(i);
      LineMetrics lm = item.font.getLineMetrics("Ag", fontRenderContext);
      ascent = Math.max(ascent, lm.getAscent());
      descent = Math.max(descent, lm.getDescent() + lm.getLeading());
    }
    line.top = nextLineTop;
    line.ascent = ascent + extraLeading/2;
    line.height = ascent + descent + extraLeading;
    line.grid = gridOn;
    line.gridFirst = gridFirst;
    line.gridLast = gridLast;
    lines.add(line);
    nextLineTop += line.height;
    currentLine = new Line();
    currentColumn = -1;
  }
  /** Drops the current line without moving y. */
  public void deleteLine() {
    currentLine = new Line();
    currentColumn = -1;
  }
  public void addVerticalSpace(int pixels) {
    nextLineTop += pixels;
  }
  public void setExtraLeading(float pixels) {
    extraLeading = pixels;
  }

  /** The number of columns is fractions.length; widths are fractions of the usable width. */
  public void setColumnWidthsByFraction(float[] fractions) {
    float width = getWidth() - 2*margin;
    columnWidths = new float[fractions.length];
    for (int i = 0; i < fractions.length; i++) columnWidths[i] = fractions[i]*width;
  }
  /**
   * Sets each column's width to its widest text, plus spacing pixels, in
   * the last n lines counting the current one. Only text in a single
   * column counts; texts sharing a column on one line are added up.
   */
  public void setColumnWidthsFromText(int spacing, int n) {
    float[] widths = new float[columnWidths.length];
    ArrayList measured = new ArrayList();
    measured.add(currentLine);
    for (int i = lines.size() - 1; i >= 0 && measured.size() < n; i--)
      measured.add(lines.get(i));
    for (int l = 0; l < measured.size(); l++) {
      float[] lineWidths = new float[widths.length];
      ArrayList items = ((Line) measured.get(l)).items;
      for (int i = 0; i < items.size(); i++) {
	Item item = (Item) items.get(i);
	if (item.firstCol < 0 || item.firstCol != item.lastCol) continue;
	lineWidths[item.firstCol] += advance(item);
      }
      for (int i = 0; i < widths.length; i++)
	widths[i] = Math.max(widths[i], lineWidths[i]);
    }
    for (int i = 0; i < widths.length; i++) columnWidths[i] = widths[i] + spacing;
    cellPad = spacing/2f;
  }

  /** Lines committed from now on are drawn as cells with borders over these columns. */
  public void setGridRange(int firstCol, int lastCol) {
    gridOn = true;
    gridFirst = firstCol;
    gridLast = lastCol;
  }
  /** Each grid line draws its own cell borders, so the table is closed already. */
  public void stopGrid() {
    gridOn = false;
  }

  /** Subclasses print their text here; called on every paint. */
  protected void refreshText() {
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    lines = new ArrayList();
    currentLine = new Line();
    currentColumn = -1;
    nextLineTop = margin;
    extraLeading = 0;
    gridOn = false;
    drawingFont = panelFont;
    fontRenderContext = g2.getFontRenderContext();
    refreshText();

    for (int l = 0; l < lines.size(); l++) {
      Line line = (Line) lines.get(l);
      for (int i = 0; i < line.items.size(); i++) {
	Item item = (Item) line.items.get(i);
	if (item.text.length() == 0) continue;
	float left, right;
	if (item.firstCol < 0) {
	  left  = margin;
	  right = getWidth() - margin;
	}
	else {
	  left  = columnLeft(item.firstCol) + cellPad;
	  right = columnLeft(item.lastCol + 1) - cellPad;
	}
	float advance = advance(item);
	float x;
	if      (item.justify > 0) x = left;
	else if (item.justify < 0) x = right - advance;
	else                       x = (left + right - advance)/2;
	g2.setColor(item.color);
	g2.setFont(item.font);
	g2.drawString(item.text, x, line.top + line.ascent);
      }
      if (line.grid) {
	g2.setColor(Color.black);
	for (int c = line.gridFirst; c <= line.gridLast; c++) {
	  float left = columnLeft(c);
	  g2.draw(new Rectangle2D.Float(left, line.top,
					columnLeft(c + 1) - left, line.height));
	}
      }
    }
  }

  private float columnLeft(int column) {
    float x = margin;
    for (int i = 0; i < column && i < columnWidths.length; i++) x += columnWidths[i];
    return x;
  }
  private float advance(Item item) {
    if (item.text.length() == 0) return 0;
    return new TextLayout(item.text, item.font, fontRenderContext).getAdvance();
  }
}
