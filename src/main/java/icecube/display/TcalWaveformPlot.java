/*
 * Supplies the TCAL-specific parts of a waveform plot: default drawing settings, axis labels, and
 * the two data hooks that read a TcalWaveformCollector.WaveformList. A details subclass adds a
 * DOR/DOM selector, dordom, which is copied, compared and edited through a combo box in the
 * details window. computeAverageWaveform and getExampleWaveforms both read dordom to pick which
 * side's data to draw. Both hold the waveform list's lock while reading its shared arrays.
 */
package icecube.display;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComboBox;

// Plots of waveforms that are the result of the TCAL process
// on a MainBoard/DOR.
//
class TcalWaveformPlot extends WaveformPlot {


  /**
   * Indexed by dordom: entry 0 is the DOR title and entry 1 the DOM title. The combo box listener
   * puts the matching entry in the title field while the user has not edited the title.
   */
  private static String[] titleDefaults = new String[] {
    "DOR Tcal Waveform",
    "DOM Tcal Waveform"
  };

  /**
   * Combo box items; the selected index is stored directly as dordom, so this order must match
   * titleDefaults and the 0 -> DOR, 1 -> DOM convention.
   */
  private static String[] dordomNames = new String[] {
    "DOR", "DOM"
  };

  public String getSubclassDescriptiveName() {
    return "Tcal Waveform";
  }

  /**
   * Defaults to the DOR side, with a fixed y range of 0 to 1024 counts (auto scaling off), the
   * average shown and example waveforms hidden.
   */
  public DrawingDetails getSubclassDefaultDetails() {
    TcalWaveformDetails details = new TcalWaveformDetails();
    details.dordom = 0;
    details.title = titleDefaults[details.dordom];
    details.nPoints = 100;
    // The x window is in nsec relative to the zero crossing, because example paths are shifted so
    // that the crossing falls at x = 0.
    details.xMin = -2000.;
    details.xMax = 500.;
    details.yMin = 0.;
    details.yMax = 1024.;
    details.yMinAuto = false;
    details.yMaxAuto = false;
    details.showAverageWaveform = true;
    details.showExampleWaveforms = false;
    details.nExampleWaveforms = 20;
    details.storedExampleWaveforms = 100;
    details.showN = true;
    return details;
  }


  /**
   * Extends the base waveform details with the DOR/DOM choice, so the choice takes part in
   * copying, comparison and the details window.
   */
  protected class TcalWaveformDetails extends Details {

    // index to Mainboard/DOR
    int dordom; // 0 -> DOR, 1 -> DOM


    public TcalWaveformDetails() {
      super(false);
    }


    DrawingDetails.DrawingDetailsWindow newDrawingDetailsWindow(Runnable
        plotsUpdater, Runnable titleUpdater) {
      return new TcalWaveformDetailsWindow(plotsUpdater, titleUpdater);
    }


    /**
     * The cast comes before the null check: a null argument gets through the cast and returns
     * false, while a details object of another class throws ClassCastException. dordom is compared
     * first, then the base settings.
     */
    public boolean hasSameSubclassDrawingSpecs(DrawingDetails drawingDetails) {
      TcalWaveformDetails other = (TcalWaveformDetails) drawingDetails;
      if (other == null) {
        return false;
      }
      else if (other.dordom != dordom) {
        return false;
      }
      return super.hasSameSubclassDrawingSpecs(drawingDetails);
    }


    /**
     * Copies dordom and then the base fields; a null target is reported with an Error rather than
     * ignored.
     */
    public void subclassCopyTo(DrawingDetails drawingDetails) {
      TcalWaveformDetails other = (TcalWaveformDetails) drawingDetails;
      if (other == null) {
        throw new Error("attempted copy to null DrawingDetails object");
      }
      other.dordom = dordom;
      super.subclassCopyTo(drawingDetails);
    }



    class TcalWaveformDetailsWindow extends DetailsWindow {


      // gui components
      JComboBox dordomComboBox;

      TcalWaveformDetailsWindow(Runnable plotsUpdater, Runnable titleUpdater) {
        super(plotsUpdater, titleUpdater);
      }

      void subclassFillShowPanelTop(GridBagConstraints c) {

        dordomComboBox = new JComboBox(dordomNames);
        // Starts the selector on the current dordom, so opening the window does not change the
        // choice.
        dordomComboBox.setSelectedIndex(dordom);
        dordomComboBox.setFocusable(false);
        dordomComboBox.addActionListener(dordomListener);
        c.gridx = 0;
        c.gridwidth = 12;
        showPanel.add(dordomComboBox, c);
        // Moves to the next row so the base class's controls are laid out below the selector.
        c.gridy++;

        super.subclassFillShowPanelTop(c);
      }

      void subclassFillShowPanelBottom(GridBagConstraints c) {

        super.subclassFillShowPanelBottom(c);
      }

      ActionListener dordomListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int newChannel = dordomComboBox.getSelectedIndex();
          // getSelectedIndex gives -1 when nothing is selected, which is ignored.
          if (newChannel < 0) {
            return;
          }
          // Picking the side already shown causes no redraw.
          if (newChannel == dordom) {
            return;
          }
          // The skip flag is held while the title is changed and is cleared before the single
          // explicit runPlotsUpdater call. The title is replaced only if the user has not edited
          // it, and titleChanged is reset after setValue so the title keeps following the default.
          skipRunPlotsUpdater = true;
          dordom = newChannel;
          if (!titleChanged) {
            titleField.setValue(titleDefaults[dordom]);
            titleChanged = false;
          }
          skipRunPlotsUpdater = false;
          runPlotsUpdater();
        }
      };


    } // end TcalWaveformDetailsWindow


  } // end TcalWaveformDetails




  /**
   * Pattern "#" formats with no decimals; it is used for the round-trip time in example
   * descriptions.
   */
  static private DecimalFormat format0 = new DecimalFormat("#");

  public TcalWaveformPlot(Long mbid, DrawingDetails drawingDetails,
      DOMPanelFormat domPanelFormat) {
    super(mbid, drawingDetails, domPanelFormat);
    // Tells the base plot which data list class to expect and gives it a TcalDescription to use
    // for example descriptions.
    dataListClass = TcalWaveformCollector.WaveformList.class;
    exampleDescriptionClass = new TcalDescription("");
  }


  protected String getXAxisTitle(Details details) {
    // Greek capital delta followed by t; the x axis is time relative to the waveform's zero
    // crossing.
    return "\u0394t (nsec)";
  }
  protected String getYAxisTitle(Details details) {
    int dordom = ((TcalWaveformDetails) details).dordom;
    if (dordom == 0) {
      return "DOR ADC (counts)";
    }
    else {
      return "DOM ADC (counts)";
    }
  }

  protected String getXValueName(Details details) {
    return "\u0394t";
  }
  protected String getYValueName(Details details) {
    // Both branches return "ADC"; only the axis title names the side.
    int dordom = ((TcalWaveformDetails) details).dordom;
    if (dordom == 0) {
      return "ADC";
    }
    else {
      return "ADC";
    }
  }
  protected String getXValueUnitName(Details details) {
    return "nsec";
  }
  protected String getYValueUnitName(Details details) {
    return "counts";
  }



  protected AverageWaveform computeAverageWaveform(DataList dataList,
      Details details) {

    TcalWaveformDetails tcalWaveformDetails = (TcalWaveformDetails) details;

    double xMin = details.xMin;
    double xMax = details.xMax;
    int nPoints = details.nPoints;
    int dordom = tcalWaveformDetails.dordom;

    // Builds nPoints x values spanning xMin to xMax; the averaged y values are sampled at these
    // points.
    AverageWaveform averageWaveform = new AverageWaveform(nPoints, 1., xMin,
        xMax);

    double[] x = averageWaveform.getXArray();

    TcalWaveformCollector.WaveformList waveformList = (TcalWaveformCollector.WaveformList)
        dataList;

    synchronized (waveformList) {
      double[] yInterp = new double[nPoints];
      double[] nInterp = new double[nPoints];
      // The list's averageArray fills yInterp and nInterp at each x for the chosen side, and these
      // are added to the result in one step.
      waveformList.averageArray.interpolate(dordom, x, yInterp, nInterp);
      averageWaveform.add(yInterp, nInterp);
    }

    return averageWaveform;
  }




  // dordom = 0 -> DOR, 1 -> DOM
  protected ArrayList getExampleWaveforms(DataList dataList, Details details) {

    TcalWaveformDetails tcalWaveformDetails = (TcalWaveformDetails) details;

    double xMin = details.xMin;
    double xMax = details.xMax;
    int nExampleWaveforms = details.nExampleWaveforms;
    int dordom = tcalWaveformDetails.dordom;

    ArrayList examplePaths = new ArrayList();

    TcalWaveformCollector.WaveformList waveformList = (TcalWaveformCollector.WaveformList)
        dataList;

    synchronized (waveformList) {

      Iterator it = waveformList.exampleSet.iterator();
      // Takes up to nExampleWaveforms examples, in the exampleSet iterator's order, and stops
      // early if the set runs out.
      for (int iExample = 0; iExample < nExampleWaveforms && it.hasNext();
          ++iExample) {

        TcalWaveformCollector.Example example = (TcalWaveformCollector.Example)
            it.next();

        // dordom 0 selects the DOR wave; any other value selects the DOM wave.
        double[] waveform = dordom == 0 ? example.dorWave : example.domWave;

        ExamplePath examplePath = new ExamplePath();
        examplePaths.add(examplePath);
        examplePath.rank = example.rank;

        // The zero crossing is in sample units. Starting x at -dt * 50 puts the crossing at x = 0:
        // with dt = 40.3 the first sample sits at -2015 ns and sample 40 at -15 ns.
        double dt = TcalReader.getZeroXing(waveform);

        double sampleWidth = 50.;
        double x = -dt * sampleWidth;

        // penDown records whether the path already has a current point, so the code knows whether
        // to call lineTo or moveTo.
        boolean penDown = false;
        double xLast = 0., yLast = 0.;

        for (int i = 0; i < waveform.length; ++i) {
          double y = waveform[i];

          // quit at right hand edge
          if (x >= xMax) {
            // Interpolates between the previous and current samples so the line ends exactly at
            // xMax. With xLast = 480, x = 530 and xMax = 500, the fraction is 20/50 = 0.4.
            if (i != 0 && penDown) { // NB end which is not on edge
              double yInterp = yLast + (y - yLast) * (xMax - xLast) / sampleWidth;
              examplePath.lineTo((float) xMax, (float) yInterp);
            }
            break;
          }

          // ignore left hand edge
          if (!(x >= xMin)) {
            // Samples left of the window are skipped but kept as xLast/yLast so the entry point
            // can be interpolated. Because the test is written as !(x >= xMin), a NaN x also
            // counts as left of the window.
            xLast = x;
            yLast = y;
            x += sampleWidth;
            continue;
          }

          // interpolate origin if first point is not at left hand edge
          if (i > 0 && xLast < xMin) {
            double yInterp = yLast + (y - yLast) * (xMin - xLast) / sampleWidth;
            examplePath.moveTo((float) xMin, (float) yInterp);
            penDown = true;
          }

          // move to origin or first point if at left edge
          if (penDown) {
            examplePath.lineTo((float) x, (float) y);
          }
          else {
            examplePath.moveTo((float) x, (float) y);
          }

          penDown = true;
          xLast = x;
          yLast = y;
          x += sampleWidth;
        }


        // create description
        // round trip time is units of .1 nsec, so multiply by .1 (or divide
        // by 10 :)
        Double roundTripTime = new Double(.1 * example.roundTripTime);
        // Converts tenths of a nanosecond to nsec and rounds to a whole number with format0: 12347
        // gives 1234.7, shown as "1235".
        examplePath.waveformDescription = new TcalDescription(format0.format(
            roundTripTime));
      }

    }

    return examplePaths;
  }

}
