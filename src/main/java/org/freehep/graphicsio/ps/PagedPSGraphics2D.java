package org.freehep.graphicsio.ps;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * A multi-page PSGraphics2D whose pages are shown. freehep's openPage writes save, procDict begin
 * and printColorMap begin, and its closePage only the page trailer, so each page is ended here.
 * The class is in freehep's package because freehep reads its PostScript prolog beside
 * getClass().
 */
public class PagedPSGraphics2D extends PSGraphics2D {

  public PagedPSGraphics2D(File file, Dimension size) throws FileNotFoundException {
    super(file, size);
  }

  public void closePage() {
    os.println("end end restore showpage");
    super.closePage();
  }
}
