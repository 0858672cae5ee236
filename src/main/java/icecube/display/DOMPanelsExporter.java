/*
 * Exports every page of a container to files in the directory, with the base name and format
 * chosen in DOMDisplay.exportChooser. Text export writes the print output of each DOMPanel child
 * into one .txt file. Graphics export first takes each page's mbid from its first DOMPanel with a
 * non-null mbid, and finds the largest number of pages sharing one mbid. EPS, GIF and PNG write
 * one file per page. PDF and PS write multi-page documents, one per run of same-mbid pages when
 * separating by DOM, otherwise one for all pages.
 */
package icecube.display;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.PagedPSGraphics2D;
import org.freehep.graphicsbase.util.export.ExportFileType;

/**
 * Exports the displayed pages to text or to various graphics formats.
 */

class DOMPanelsExporter {
  /**
   * Each page must be a JPanel, since both the text and mbid steps cast it.
   */
  public static void  export(JFrame frame, Container allPagesPanel) {

    Component[] pages = allPagesPanel.getComponents();
    if( pages.length == 0 ) {
      new ShowMessageDialog(frame,
			    "No graphics to export."
			    ,"Error",JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The first page's size is used for every PDF and PS page.
    Dimension pageSize = pages[0].getSize(new Dimension());

    File exportDirectory = DOMDisplay.exportChooser.getSelectedFile();
    String fileroot = DOMDisplay.exportChooser.getBaseName();
    String fileext = DOMDisplay.exportChooser.getFormat();

    /* handle separately the special case of text export */
    if(fileext.equals("txt")) {
      try {
	PrintStream printStream = new PrintStream(new FileOutputStream(
						  new File(exportDirectory,
							   fileroot + ".txt")));
	// Output follows page order, then component order within a page; children that are not
	// DOMPanels are skipped.
	for(int i=0; i<pages.length; i++) {
	  Component[] comps = ((JPanel)pages[i]).getComponents();
	  for(int j=0; j<comps.length; j++) {
	    if(comps[j] instanceof DOMPanel)
	      ((DOMPanel)comps[j]).print(printStream);
            printStream.flush();
	  }
	}
	printStream.close();
      } catch (IOException ee) {
	new ShowMessageDialog(frame,
			      "Error while writing text to file."
			      ,"Error",JOptionPane.ERROR_MESSAGE);
      }
      return;
    }

    // The wait cursor is reset at the end of the method, including after an IOException, since the
    // catch does not return.
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    boolean nameByDOM = DOMDisplay.exportChooser.getSeparateByDOMFlag();

    // list to hold the associated mbid for each page
    Long[] mbidList = new Long[pages.length];
    // The loop tries DOMPanels in order until one returns a non-null mbid; a page with none stops
    // the export with an Error.
    for(int i=0; i<pages.length; i++) {
      Component[] comps = ((JPanel)pages[i]).getComponents();
      Long mbid = null;
      for(int j=0; j<comps.length && mbid == null; j++)
        if(comps[j] instanceof DOMPanel)
          mbid = ((DOMPanel)comps[j]).getMBID();

      // All pages should have at least one graphics component with a DOM assignment.
      if (mbid == null) throw new Error("No panels with mbid assignment on page.  BUGS=TRUE.");
      mbidList[i] = mbid;
    }
    // compute number of pages for each mbid
    int[] count = new int[mbidList.length];
    // count[i] is the number of pages whose mbid equals page i's; for mbids A,A,B it becomes
    // 2,2,1, giving pagesPerMBID 2.
    for(int i=0; i<count.length; i++)
      for(int j=0; j<count.length; j++)
	if(mbidList[i].equals(mbidList[j]))
	  count[i]++;

    int pagesPerMBID = 0;
    for (int i=0; i<count.length; i++)
      if (count[i] > pagesPerMBID) pagesPerMBID = count[i];
      
    try {
      if (fileext.equals("eps") ||
	  fileext.equals("gif") ||
	  fileext.equals("png")) {
	ExportFileType t = null;
	Properties prop = new Properties();
	if (fileext.equals("eps"))
	  t = new EPSExportFileType();
	else if (fileext.equals("gif"))
	  t = new GIFExportFileType();
	else if (fileext.equals("png"))
	  t = new ImageExportFileType(ImageIO.getImageWritersByFormatName("png").next().getOriginatingProvider());
		
        boolean needSequenceNumbers;
        // Without numbers, several pages would share one file name.
        if (nameByDOM) {
          needSequenceNumbers = (pagesPerMBID > 1); 
        } else {
          needSequenceNumbers = (pages.length > 1);
        }
        int sequenceNumber = 1;
	for (int i=0; i<pages.length; i++) {
          String filename = "";
	  // The name is prefix-fileroot, or whichever of the two is non-empty; for example, prefix X
	  // and root run give X-run.
	  if(nameByDOM) filename = DOMDisplay.exportChooser.getPrefix(mbidList[i],DOMDisplay.domNames);
	  if(!fileroot.equals("")) {
            if (filename.equals("")) filename = fileroot;
	    else                     filename = filename + "-" + fileroot;
          }
          if (needSequenceNumbers) {
            // Numbering restarts for each new mbid; for A,A,B the names end in -1, -2 and -1. Once
            // any mbid has two pages, every file is numbered.
            if(nameByDOM && i > 0 && ! mbidList[i].equals(mbidList[i-1])) sequenceNumber = 1;
            filename = filename + "-" + sequenceNumber++;
          }
	  File f = new File(exportDirectory, filename + "." + fileext);
	  t.exportToFile(f, pages[i], frame, prop, null);
	}
      } else {
	// make one VectorGraphics object for all pages of the same mbid
	VectorGraphics g = null;

	MultiPageDocument gmp = null;
	for(int i=0; i<pages.length; i++) {
	  // A change of mbid from the previous page closes the current document, so the next page
	  // opens a new file.
	  if(nameByDOM && i>0 && ! mbidList[i].equals(mbidList[i-1])) {
	    g.endExport();
	    g = null;
	  }
	  if(g == null) {
            String filename = "";

	    if(nameByDOM) filename = DOMDisplay.exportChooser.getPrefix(mbidList[i],DOMDisplay.domNames);
	    if(!fileroot.equals("")) {
              if (filename.equals("")) filename = fileroot;
	      else                     filename = filename + "-" + fileroot;
            }

	    File f = new File(exportDirectory, filename + "." + fileext);
	    if(fileext.equals("pdf"))
	      g = new PDFGraphics2D(f, pageSize);
	    else if(fileext.equals("ps"))
	      g = new PagedPSGraphics2D(f, pageSize);
	    else {
	      // The format is the same for every page, so this case is reached on the first page,
	      // before any document is opened.
	      JOptionPane.showMessageDialog(frame, "Unknown graphics format: "+
					    fileext);
	      frame.setCursor(Cursor.getDefaultCursor());
	      return;
	    }
	    // Both PDFGraphics2D and PagedPSGraphics2D are used as MultiPageDocument here; multi-page
	    // mode is set before startExport.
	    gmp = (MultiPageDocument)g;
	    gmp.setMultiPage(true);
	    g.startExport();
	  }
	  // Each page is printed between openPage and closePage, which gives it its own page in the
	  // document.
	  gmp.openPage(pages[i]);
	  pages[i].print(g);
	  gmp.closePage();
	}
	g.endExport();
      }
    } catch (IOException ee) {
      new ShowMessageDialog(frame,
			    "Error while writing graphics."
			    ,"Error",JOptionPane.ERROR_MESSAGE);
    }
    frame.setCursor(Cursor.getDefaultCursor());
  }

  
}
