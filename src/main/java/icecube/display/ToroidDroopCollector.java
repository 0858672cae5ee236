/*
 * Estimates a droop time constant for each DOM from the baselines of its waveforms.
 * processOneEvent keeps quiet baseline samples from events that have an early pulse. For each of
 * the NTAU candidate time constants it undoes a single-exponential droop, tilts the result so the
 * late baseline lines up with the first sample, and fills that candidate's histogram in a
 * DroopHistogramList made by newDataList. The getTau methods then look for the candidate whose
 * corrected baseline splits most evenly around zero and interpolate between neighbouring
 * candidates. The static correctForToroidDroop methods apply the same recursion to a caller's
 * array.
 */
package icecube.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ToroidDroopCollector extends HitCollector{
    public ToroidDroopCollector(RunSet runSet) { super(runSet); }    
    public static final int NTAU=100;
    /**
     * Candidate time constants in sample units, spaced evenly in log: tauList[i]=25*16^(i/99), so
     * index 0 is 25 and index 99 is 400; getTau and the plot labels multiply them by 25.
     */
    public static double[] tauList=new double[NTAU];
    private static double tauMin=25;
    private static double tauMax=400;
    private static double expM1OverTauList[]=new double[NTAU];
    private static double aList[]=new double[NTAU];
    static {
        for(int itau=0;itau<NTAU;itau++)  {
            tauList[itau]=Math.exp( Math.log(tauMin)+itau/(NTAU-1.)*Math.log(tauMax/tauMin) );
            // Both tables are filled once per candidate so the per-event loop avoids exp calls;
            // for tau=25, exp(-1/25)≈0.96079 and a≈25*0.03921≈0.980.
            expM1OverTauList[itau]=Math.exp(-1/tauList[itau]);
            aList[itau]=tauList[itau]*(1-expM1OverTauList[itau]);
        }
    }
    /**
     * Ten bins 0.1 wide over [-0.5,0.5), so bin 4 covers [-0.1,0) and bin 5 covers [0,0.1), the
     * two bins next to zero that getTau compares.
     */
    public static final double HISTMIN=-0.5;
    public static final double HISTMAX=0.5;
    public static final int HISTNBINS=10;
    public static final int BINBELOWZERO=4;
    public static final int BINABOVEZERO=5;
    private class DroopHistogram extends Histogram {
        public DroopHistogram() {
            super(HISTNBINS,HISTMIN,HISTMAX);
        }
    }
    /**
     * One lazily created histogram per candidate tau, plus counts that processOneEvent uses to
     * give up on a DOM whose events mostly fail the cuts.
     */
    protected class DroopHistogramList extends FixedHistogramList {
        protected int nEvents;
        protected int nUsefulEvents;
        protected boolean isUseless;
        public DroopHistogramList(String title, RunInfo runInfo, RunSet runSet) {
            super(title, runInfo, runSet);
            super.setHistogramList(new DroopHistogram[NTAU]);
        }
        public synchronized void clearStoredData() {
            for(int itau=0;itau<NTAU;itau++) super.setHistogram(itau,null);
            nEvents=0;
            nUsefulEvents=0;
            isUseless=false;
        }
        /**
         * Once set, isUseless stays true until clearStoredData, and processOneEvent ignores this
         * list from then on.
         */
        public synchronized void declareAsUseless() {
            isUseless=true;
            for(int itau=0;itau<NTAU;itau++) super.setHistogram(itau,null); // free up memory where possible
        }
    }
    protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
        return new DroopHistogramList(title, runInfo, runSet);
    }
    /**
     * Pools the lists from every run whose average temperature for this DOM lies in
     * [minTemp,maxTemp]; runs with no temperature are skipped.
     */
    public Double getTau(Long mbid, double minTemp, double maxTemp) {
        ArrayList selectedDataLists=new ArrayList();
        Iterator it=runSet.runInfoList.iterator();
        while(it.hasNext()) {
            RunInfo runInfo=(RunInfo)it.next();
            Double runTemp=runSet.monAverageCollector.getAverageTemp(mbid, runInfo);
            if(runTemp==null || runTemp.doubleValue()<minTemp || runTemp.doubleValue()>maxTemp) continue;
            SourceList sourceList=new SourceList(ignoreSync, runSet, runInfo);
            selectedDataLists.addAll(getDataLists(sourceList, mbid));
        }
        return getTau(selectedDataLists);
    }
    public Double getTau(Long mbid, RunInfo runInfo) {
        SourceList sourceList=new SourceList(ignoreSync, runSet, runInfo);
        Collection dataLists = getDataLists(sourceList, mbid);
        return getTau(dataLists);
    }
    /**
     * Returns a time constant in nsec (the candidate value times 25), or null when no list has at
     * least 20 useful events, when no ratio can be computed, or when no sign change is found
     * around the best candidate.
     */
    public Double getTau(Collection dataLists) {
        DroopHistogramList droopHistogramListBest=null;
        double dDeltaBest = 0;
        int iTauBest = 0;
        Iterator it = dataLists.iterator();
        while(it.hasNext()) {
            DataList dataList=(DataList)it.next();
            if(!(dataList instanceof DroopHistogramList)) continue;
            DroopHistogramList droopHistogramListTemp = (DroopHistogramList)dataList;
            // Lists with fewer than 20 useful events are skipped so thin statistics cannot choose
            // the candidate.
            if(droopHistogramListTemp.nUsefulEvents<20) continue;
            int iTauMax = 0;
            double nMax = 0;
            double nBelowLast = 0, nAboveLast = 0;
            double nBelow = 0, nAbove = 0;
            double dDeltaAtMax = 0;
            for(int iTau=0;iTau<NTAU;iTau++) {
                double n = 0;
                try {
                    nBelow = droopHistogramListTemp.getContents(BINBELOWZERO, iTau);
                    nAbove = droopHistogramListTemp.getContents(BINABOVEZERO, iTau);
                } catch(Exception e) {}
                // Strict > keeps the first candidate on a tie. The step recorded is how much the
                // above-minus-below balance changed from the previous candidate, so the list
                // chosen later is the one with the sharpest swing at its peak.
                if(nBelow+nAbove>nMax) {
                    nMax = nBelow+nAbove;
                    dDeltaAtMax = Math.abs((nAbove-nBelow)-(nAboveLast-nBelowLast));
                    iTauMax = iTau;
                }
                nBelowLast = nBelow; nAboveLast = nAbove;
            }
            if(dDeltaAtMax>dDeltaBest) {
                dDeltaBest = dDeltaAtMax;
                droopHistogramListBest = droopHistogramListTemp;
                iTauBest = iTauMax;
            }
        }
        if(droopHistogramListBest==null) return null;
        // The balance (above-below)/(above+below) is computed at the best candidate and two
        // candidates either side; indexes out of range, empty bins or a failed read become NaN.
        double ratio[] = new double[5];
        for(int i=0;i<5;i++) {
            int iTau = iTauBest-2+i;
            if(iTau<0 || iTau>=NTAU) { ratio[i] = Double.NaN; continue; }
            try {
                double nBelow = droopHistogramListBest.getContents(BINBELOWZERO, iTau);
                double nAbove = droopHistogramListBest.getContents(BINABOVEZERO, iTau);
                if(nBelow+nAbove==0) ratio[i] = Double.NaN;
                else ratio[i] = (nAbove-nBelow)/(nAbove+nBelow);
            } catch(Exception e) { ratio[i] = Double.NaN; }
        }
        double ratioBest = 999; int iBest = -1;
        // Any comparison with NaN is false, so NaN entries are never picked; if all five are NaN,
        // ratioBest stays 999.
        for(int i=0;i<5;i++) if(Math.abs(ratio[i])<Math.abs(ratioBest)) {
            iBest = i;
            ratioBest = ratio[i];
        }
        if(ratioBest==999) return null;
        if(ratioBest==0) return new Double(tauList[iTauBest-2+iBest]*25);

        int iTauLower = -1;
        int iTauUpper = -1;
        double delta = 0;
        double neighborRatioBest = 999;
        // A neighbour is used only if its ratio has the opposite sign, so a zero crossing lies
        // between the two; if both sides qualify, the right one replaces the left only when its
        // |ratio| is smaller.
        if(iBest>0) {
            double r = ratio[iBest-1];
            if(!Double.isNaN(r) && ((r>0 && ratioBest<0) || (r<0 && ratioBest>0)) && Math.abs(r)<Math.abs(neighborRatioBest)) {
                iTauLower = iTauBest-2+iBest-1;
                iTauUpper = iTauBest-2+iBest;
                neighborRatioBest = r;
                // Fraction of the way from the left neighbour to the best point: with r=-0.6 and
                // ratioBest=0.2, delta=0.6/0.8=0.75.
                delta = -r/(ratioBest-r);
            }
        }
        if(iBest<ratio.length-1) {
            double r = ratio[iBest+1];
            if(!Double.isNaN(r) && ((r>0 && ratioBest<0) || (r<0 && ratioBest>0)) && Math.abs(r)<Math.abs(neighborRatioBest)) {
                iTauLower = iTauBest-2+iBest;
                iTauUpper = iTauBest-2+iBest+1;
                neighborRatioBest = r;
                // Fraction from the best point toward the right neighbour: with ratioBest=0.2 and
                // r=-0.6, delta=0.2/0.8=0.25.
                delta = ratioBest/(ratioBest-r);
            }
        }
        if(iTauLower<0 || iTauUpper<0) return null;
        // Interpolates in log tau to match the log spacing of tauList; with delta=0.25 the result
        // is tauLower^0.75*tauUpper^0.25.
        double tauBest = Math.exp( (1-delta)*Math.log(tauList[iTauLower]) + delta*Math.log(tauList[iTauUpper]) );
        return new Double(tauBest*25);
    }

    private DroopHistogramList droopHistogramList;
    public void processOneEvent(Long mbid, Long syncMBID, long utcTimeStamp, long syncTime,
            CalibratedDOM.HitData hitData) {
        if(!DOMDisplay.collectToroidDroop) return;
        if(hitData==null) return;
        if(ReferenceBoards.isKnown(mbid)) return;
        // The list found is cached in lastMBID/lastSyncMBID, so the map lookups run only when the
        // DOM or sync DOM changes from the previous call.
        if(!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID)) {
            lastMBID = mbid; lastSyncMBID = syncMBID;
            Map dataListMap = (Map)currentSyncMBIDMap.get(syncMBID);
            droopHistogramList = dataListMap==null ? null : (DroopHistogramList)dataListMap.get(mbid);
        }
        if(droopHistogramList==null) return;
        if(droopHistogramList.isUseless) return; // This DOM failed previous tests
        // After 20 events, if fewer than half were useful, the DOM is dropped and its histograms
        // are released.
        if(droopHistogramList.nEvents>=20 && droopHistogramList.nUsefulEvents<droopHistogramList.nEvents/2) { // most events failed the cuts
            droopHistogramList.declareAsUseless();
            return;
        }
        // Counted before the waveform cuts, so rejected events weigh against the useful fraction
        // checked above.
        droopHistogramList.nEvents++;
        double[] v=hitData.getVoltsArray(4);
        int nv=v.length;
        if(hitData.isSaturated(4)) return;
        if(hitData.isUnderflowed(4)) return;
        if(v.length<128) return;

        int i,i1,i2,ii;

        // check that there is an early pulse with summed amplitude at least minPeakArea
        double minPeakArea=0.2;
        // The running sum over the first quarter must reach 0.2; with 128 samples only samples 0
        // to 31 count.
        double peakArea=0f;
        int secondQuarterStart=nv/4;
        for(i=0;i<secondQuarterStart;i++) {
            peakArea+=v[i];
            if(peakArea>=minPeakArea) break;
        }
        if(peakArea<minPeakArea) return;

        // flag samples near a rising or falling edge as being in a hit
        double speThreshold=0.0003*hitData.getCalibratedDOM().getPMTGain()/1e7;
        boolean inHit[]=new boolean[nv];
        for(i=0;i<nv-1;i++) {
            i1=i+1; i2=i+2;
            if(i2>=nv) i2=nv-1;
            double vi,v1,v2;
            vi=v[i]; v1=v[i1]; v2=v[i2];
            if(v2-vi>speThreshold || v1-vi>speThreshold) {
                // A rise flags samples i-1 to i+11 and a fall flags i-6 to i+6; ii>0 keeps index 0
                // unflagged, and the loops later measure every candidate relative to that first
                // sample.
                for(ii=i-1;ii<i+12;ii++) if(ii>0 && ii<nv) inHit[ii]=true;
            } else if(v2-vi<-speThreshold || v1-vi<-speThreshold) {
                for(ii=i-6;ii<i+7;ii++) if(ii>0 && ii<nv) inHit[ii]=true;
            }
        }

        // find last 4 samples not inHit
        int startLastQuarter=3*nv/4;
        int latestSegmentEnd=nv;
        int latestSegmentStart=nv;
        // Scans back through the last quarter for four unflagged samples in a row. With 128
        // samples and no hits the segment is 124 to 127; if only 127 is flagged the segment is 123
        // to 126. The event is dropped when no run of four is found.
        for(i=nv-1;i>=startLastQuarter;i--) {
            if(inHit[i]) latestSegmentEnd=i;
            else if(latestSegmentEnd-i>=4) { latestSegmentStart=latestSegmentEnd-4; break; }
        }
        if(latestSegmentEnd-latestSegmentStart!=4) return;

        // count number of good samples between first & last quarter, to see if 10 are present
        int nMiddleBaselineSamples=0;
        int startSecondQuarter=nv/4;
        for(i=startSecondQuarter;i<startLastQuarter;i++) if(!inHit[i]) nMiddleBaselineSamples++;
        if(nMiddleBaselineSamples<10) return;

        // count all samples not in a hit
        int nGoodBaselineSamples=0;
        for(i=0;i<nv;i++) if(!inHit[i]) nGoodBaselineSamples++;

        double vCorr[]=new double[nv];
        for(int itau=0;itau<NTAU;itau++) {
            double tau=tauList[itau];
            double expM1OverTau=expM1OverTauList[itau];
            double a=aList[itau];
            double aOverTau=a/tau;
            double s=0e0,x=0e0;
            // Each corrected sample is the raw sample over a plus a/tau times s, a sum of earlier
            // corrected samples that decays by exp(-1/tau) per sample.
            for(i=0;i<nv;i++) {
                s=x+expM1OverTau*s;
                x=v[i]/a+aOverTau*s;
                vCorr[i]=x;
            }
            double segmentAverageV=0; 
            for(i=latestSegmentStart;i<latestSegmentEnd;i++) segmentAverageV+=vCorr[i]; 
            segmentAverageV*=0.25;
            double segmentAverageT=latestSegmentStart+1.5;
            // The added ramp is k*(1+i/tau). Its rise between sample 0 and the segment centre
            // equals vCorr[0]-segmentAverageV, so afterwards the segment centre matches sample 0
            // and any leftover tilt shows up as spread around zero.
            double k=(vCorr[0]-segmentAverageV)*tau/segmentAverageT;
            double delta=k/tau;
            double correction=k;
            for(i=0;i<nv;i++) {
                vCorr[i]+=correction;
                correction+=delta;
            }
            double vCorr0=vCorr[0];
            double samples[]=new double [nGoodBaselineSamples];
            int iSample=0;
            // Only unflagged samples are kept, taken relative to sample 0 and scaled by 1e3, so a
            // correct tau piles them into the two bins either side of zero.
            for(i=0;i<nv;i++) if(!inHit[i]) samples[iSample++]=(vCorr[i]-vCorr0)*1e3;
            if(!droopHistogramList.isHistogramPresent(itau)) {
                droopHistogramList.setHistogram(itau, new DroopHistogram());
            }
            droopHistogramList.add(samples,itau);
        }
        droopHistogramList.nUsefulEvents++;
    }

    public static void correctForToroidDroop(double signal[],double sampleWidth,double tau)
    {   // this docs how to correct data for the toroid Droop bump, in the special case where there is a single smoothed exponential component
        // parameters:
        //   signal is an array (call it v[i]) with the signal samples
        //   sampleWidth is the separation between ADC samples (eg 3.3 or 25 for ATWD or FADC repsectively)
        //   tau is the droop time constant
        // returns the corrected signal in the same array
        double tauOverSampleWidth=tau/sampleWidth;
        double expM1OverTau=Math.exp(-1/tauOverSampleWidth);
        double a=tauOverSampleWidth*(1-expM1OverTau);
        double aOverTau=a/tauOverSampleWidth;
        double s=0e0,x=0e0;
        int n=signal.length;
        // The same recursion processOneEvent runs for each candidate, with tau first converted
        // from time to sample units.
        for(int i=0;i<n;i++) {
            s=x+expM1OverTau*s;
            x=signal[i]/a+aOverTau*s;
            signal[i]=x;
        }
    }
    public static void correctForToroidDroop(double signal[],double sampleWidth,double tau1,
            double f, double tau2)
    {   // this docs how to correct data for the toroid Droop bump, for the general case where there are up to 2 smoothed exponential components
        // parameters:
        //   signal is an array (call it v[i]) with the signal samples
        //   sampleWidth is the separation between ADC samples (eg 3.3 or 25 for ATWD or FADC repsectively)
        //   tau1,f,tau2 parameterize the droop
        //     -- tau1 and tau2 are the droop time constants (in ns, if sampleWidth is in ns)
        //     -- f (0<f<1) is the fraction of the magnitude of the droop from tau2; the remaining fraction (1-f) is from tau1
        // returns the corrected signal in the same array
        double tau1OverSampleWidth=tau1/sampleWidth;
        double tau2OverSampleWidth=tau2/sampleWidth;
        double expM1OverTau1=Math.exp(-1/tau1OverSampleWidth);
        double expM1OverTau2=Math.exp(-1/tau2OverSampleWidth);
        double a1=tau1OverSampleWidth*(1-expM1OverTau1);
        double a2=tau2OverSampleWidth*(1-expM1OverTau2);
        double c1=(1-f)*tau1OverSampleWidth;
        double c2=f*tau2OverSampleWidth;
        double w1=c1/(c1+c2);
        double w2=c2/(c1+c2);
        // With f=0, w2=0 and w1=1, so coef0=1/a1 and coef1=a1/tau1 per sample; the loop then
        // reduces to the single-component recursion above.
        double coef0=1/(w1*a1+w2*a2);
        double coef1=w1*a1*a1/tau1OverSampleWidth;
        double coef2=w2*a2*a2/tau2OverSampleWidth;
        double s1=0e0,s2=0e0,x=0e0;
        int n=signal.length;
        for(int i=0;i<n;i++) {
            s1=x+expM1OverTau1*s1;
            s2=x+expM1OverTau2*s2;
            x=coef0*(signal[i]+coef1*s1+coef2*s2);
            signal[i]=x;
        }
    }
}
