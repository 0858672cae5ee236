package icecube.display;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

/**
 * Finds the name of the font used for text panels.
 */
class FontFinder {
  private static String lucidaSansRegular = null;

  private FontFinder() {
  }

  /**
   * Returns "Lucida Sans Regular" when that font is installed, else the
   * family "Lucida Sans" when installed, else the logical font "SansSerif".
   * The answer is looked up once.
   */
  static synchronized String findLucidaSansRegular() {
    if (lucidaSansRegular != null) return lucidaSansRegular;
    lucidaSansRegular = "SansSerif";
    Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
    for (int i = 0; i < fonts.length; i++) {
      if (fonts[i].getFontName().equals("Lucida Sans Regular")) {
	lucidaSansRegular = "Lucida Sans Regular";
	break;
      }
      if (fonts[i].getFamily().equals("Lucida Sans")) lucidaSansRegular = "Lucida Sans";
    }
    return lucidaSansRegular;
  }
}
