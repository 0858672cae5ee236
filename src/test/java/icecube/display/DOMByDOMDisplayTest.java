/*
 * Builds a DOM-by-DOM display for two DOMs, with one page per DOM and two plots. It then exports
 * all pages as text, PostScript and PNG into a temporary folder and checks the files. Setup and
 * export run on the AWT event thread through invokeAndWait, with a pause between them so the plots
 * get drawn. The static DOMDisplay name table, MBID set and export chooser are set before the
 * display is built.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DOMByDOMDisplayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DOMByDOMDisplay display;

    @Test
    public void exportsTheDOMsPagesToTextPSAndPNG() throws Exception {
        // The name table gives Alpha a nickname and position only for the first MBID; the second
        // DOM has neither, which shows as the null fields in the text export.
        DOMDisplay.domNames = ExportChooserTest.names();
        // mbidSet is static, so it is cleared first; otherwise DOMs left by other tests would add
        // pages and files.
        DOMDisplay.mbidSet.clear();
        DOMDisplay.addMBIDs(Arrays.asList(new Long[] {
            new Long(0x1234567890abL), new Long(0x0fedcba98765L)}));
        final File dir = folder.getRoot();
        // invokeAndWait blocks until the Swing setup is done, so display is assigned before the
        // sleep starts.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                display = new DOMByDOMDisplay("DOM by DOM test");
                display.setOneDOMPerPage(true);
                display.addPlot(DeltaTPlot.class,
                    DOMPanels.getDefaultDetails(DeltaTPlot.class), 0);
                display.addPlot(PeakVoltagePlot.class,
                    DOMPanels.getDefaultDetails(PeakVoltagePlot.class), 1);
                DOMDisplay.exportChooser = new ExportChooser(dir);
                DOMDisplay.exportChooser.setBaseName("run");
                DOMDisplay.exportChooser.formatComboBox.setSelectedItem("txt");
            }
        });
        Thread.sleep(1500);   // the update thread draws the plots
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                DOMPanelsExporter.export(display.frame, display.allPagesPanel);
                DOMDisplay.exportChooser.formatComboBox.setSelectedItem("ps");
                DOMPanelsExporter.export(display.frame, display.allPagesPanel);
                DOMDisplay.exportChooser.formatComboBox.setSelectedItem("png");
                // The third flag alone puts the nickname in the PNG prefix, so Alpha's page
                // becomes Alpha-run.png, while the DOM without a nickname falls back to its MBID,
                // 0fedcba98765-run.png.
                DOMDisplay.exportChooser.setPrefixOptions(false, false, true, false);
                DOMPanelsExporter.export(display.frame, display.allPagesPanel);
                display.frame.dispose();
            }
        });

        // Sorting fixes the order, so files[0] and files[1] are the two PNGs that the loop below
        // reads.
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals(Arrays.asList(new String[] {"0fedcba98765-run.png", "Alpha-run.png",
            "run.ps", "run.txt"}), Arrays.asList(files));

        // one block per panel, the DOMs in the order of the DOM list
        String text = new String(Files.readAllBytes(new File(dir, "run.txt").toPath()));
        int beta = text.indexOf("0fedcba98765\tnull\tnull\ticecube.display.DeltaTPlot\n");
        int betaPeak = text.indexOf("0fedcba98765\tnull\tnull\ticecube.display.PeakVoltagePlot\n");
        int alpha = text.indexOf("1234567890ab\tAlpha\t01-01\ticecube.display.DeltaTPlot\n");
        int alphaPeak = text.indexOf("1234567890ab\tAlpha\t01-01\ticecube.display.PeakVoltagePlot\n");
        // indexOf gives -1 for a missing line, so this chain also fails when any block is absent;
        // the second DOM's first block must start at offset 0.
        assertTrue(text, 0 == beta && beta < betaPeak && betaPeak < alpha && alpha < alphaPeak);

        // the ps document has freehep's prolog and ends each of its two pages
        String ps = new String(Files.readAllBytes(new File(dir, "run.ps").toPath()));
        assertTrue(ps.contains("/procDict exch def"));
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of page endings: two, one per page.
        assertEquals(2, ps.split("end end restore showpage\n%%PageTrailer", -1).length - 1);

        // each DOM's page is drawn, also the one not on screen
        for (int i = 0; i < 2; i++) {
            BufferedImage image = ImageIO.read(new File(dir, files[i]));
            assertEquals(display.allPagesPanel.getWidth(), image.getWidth());
            assertEquals(display.allPagesPanel.getHeight(), image.getHeight());
            int dark = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    // Only the low byte, the blue channel, is tested; under 64 counts as dark, so
                    // a blank white page fails the 1000-pixel threshold below.
                    if ((image.getRGB(x, y) & 0xff) < 64) dark++;
                }
            }
            assertTrue(files[i], dark > 1000);
        }
    }
}
