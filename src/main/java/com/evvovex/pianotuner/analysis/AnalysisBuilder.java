/*
 * Builds an Analysis from one magnitude spectrum laid out as DFT produces it, where column 0 sits
 * at DFT's minOffset bin. wideScan and lookupPartials scan keys; the peaks found around each key
 * are cached in peaks, and each note with a peak at its fundamental goes into notes. forNotes then
 * picks the strongest note and gathers the peaks of its partials. The scratch Mat resized is
 * shared by every lookup and released by forNotes, so all lookups come before forNotes.
 */
package com.evvovex.pianotuner.analysis;

import com.evvovex.pianotuner.pitch.PitchManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AnalysisBuilder {

    private final static Mat slope;

    private final PeakFinder peakFinder;
    private final Map<Integer, Note> notes = new TreeMap<>();
    private final Map<Integer, List<Peak>> peaks = new TreeMap<>();

    private Mat spectrum;
    private Mat resized;

    static {
        // Builds a 1024 x 1024 ramp. The two samples 255 and 0 are stretched to 510 rows, and rows
        // 127 to 382, which lie between the two source samples, are kept. These are stretched
        // again, so each row holds one value across all columns and the values fall from top to
        // bottom.
        Mat amp = new Mat(2, 1, CvType.CV_64FC1);

        amp.put(0, 0, 255d);
        amp.put(1 ,0 ,0d);

        Imgproc.resize(amp, amp, new Size(1d, 510d));

        Mat rsize = new Mat(256, 1, CvType.CV_64FC1);

        amp.submat(127, 383, 0, 1).copyTo(rsize);

        Imgproc.resize(rsize, rsize, new Size(1024d, 1024d));

        slope = new Mat(1024, 1024, CvType.CV_64FC1);

        rsize.copyTo(slope);

        amp.release();
        rsize.release();
    }

    public static AnalysisBuilder fromSpectrum(Mat spectrum) {
        AnalysisBuilder builder = new AnalysisBuilder();

        builder.spectrum = spectrum;
        builder.resized = new Mat();

        return builder;
    }

    public AnalysisBuilder() {
       this.peakFinder = new PeakFinder();
    }

    public void wideScan() {
        double pos = Core.minMaxLoc(spectrum).maxLoc.x;

        double freq = DFT.INSTANCE.asFrequence(pos);

        int key = PitchManager.INSTANCE.getClosestKey(freq);

        lookupPartials(key);
    }

    /**
     * Scans the fundamental and its partials up to maxTestedPartial. With the limit of 2 the loop
     * runs for i = 1 and i = 2: the key itself and the key nearest twice its frequency. A key
     * already in peaks is not scanned again. The note is recorded only if its fundamental has a
     * peak, and it takes the intensity of the first peak listed.
     */
    public void lookupPartials(int key) {
        double base = PitchManager.INSTANCE.getFrequence(key);

        int i = 1;

        List<Integer> partials = new LinkedList<>();

        while (true) {
            int k = PitchManager.INSTANCE.getClosestKey(base * i);

            partials.add(k);

            if (!peaks.containsKey(k)) {
                List<Peak> ps = lookup(k);

                peaks.put(k, ps);
            }

            if (i++ >= maxTestedPartial(key)) {
                break;
            }
        }

        if (peaks.containsKey(key) && !CollectionUtils.isEmpty(peaks.get(key))) {
           notes.put(key, new Note(key, peaks.get(key).get(0).getIntensity(), partials));
        }
    }

    public List<Peak> lookup(int k) {
        double base = PitchManager.INSTANCE.getFrequence(k);

        int[] minMax = DFT.INSTANCE.getMinMax(base);

        // The window around the key is stretched to 1024 samples, so PeakFinder sees the same
        // width at any pitch. asFrequence(binIndex, frequency) maps back.
        Mat window = spectrum.submat(0, 1, minMax[0], minMax[1]);
        Imgproc.resize(window, resized, new Size(1024, 1));
        window.release();

        return peakFinder.getPeaks(resized, base);
    }

    /**
     * The main note is the one with the highest intensity. The peaks of all its partials are added
     * in order of intensity, and NoteAnalysis drops near duplicates. Every partial has an entry in
     * peaks because lookupPartials stored one for it.
     */
    public Analysis forNotes() {
        resized.release();

        NoteAnalysis analysis = new NoteAnalysis();

        Optional<Note> n = mainNote();

        if (n.isPresent()) {
            Note note = n.get();

            analysis.addNote(note);

            note.getPartials()
                    .stream()
                    .flatMap(k -> peaks.get(k).stream())
                    .sorted(Peak::intensityComparator)
                    .forEach(p -> analysis.addPeak(p.getFrequency()));
        }

        return analysis;
    }

    /**
     * Rows hold the frequency and intensity of the first peak at the note, 12 keys above it and 19
     * keys above it. A row stays 0, 0 when that key was not scanned or had no peak.
     */
    public double[][] forAccumulation(Note n) {
        double[][] data = new double[3][2];

        populate(data[0], n.getNote());
        populate(data[1], n.getNote() + 12);
        populate(data[2], n.getNote() + 19);

        return data;
    }

    private void populate(double[] row, int note) {
        List<Peak> ps = peaks.get(note);

        if (!CollectionUtils.isEmpty(ps)) {
            row[0] = ps.get(0).getFrequency();
            row[1] = ps.get(0).getIntensity();
        }
    }

    private Optional<Note> mainNote() {
        Note[] highest = new Note[1];

        notes.entrySet().forEach(e -> {
            double intensity = e.getValue().getIntensity();

            // With >=, a tie goes to the later entry, which in the TreeMap is the higher key.
            if (highest[0] == null || intensity >= highest[0].getIntensity()) {
                highest[0] = e.getValue();
            }
        });

        return Optional.ofNullable(highest[0]);
    }

    private long maxTestedPartial(int key) {
        return 2L;
    }
}
