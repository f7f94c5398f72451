/*
 * Singleton that turns each window of 8-bit samples into a magnitude spectrum and routes it
 * onward. handle() centres and windows the samples, runs a complex DFT and keeps 65536 bins
 * starting near 20 Hz in result. When the signal is loud enough it hands NoteDetector a copy
 * scaled by the window size, and otherwise passes null. It then gives SoundRenderer either the
 * bins around the note selected in NoteHolder or the whole kept range. The Mats and the buffer are
 * reused on every call, so calls must not overlap.
 */
package com.evvovex.pianotuner.analysis;

import com.evvovex.pianotuner.Constants;
import com.evvovex.pianotuner.SoundRenderer;
import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.note.NoteHolder;
import com.evvovex.pianotuner.pitch.PitchManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public enum DFT {
    INSTANCE;

    public final static int RECCORD_MAX = 107;

    private final SoundRenderer freqConsumer;
    private final PitchManager pitchManager;

    private final ByteBuffer bb = ByteBuffer.allocateDirect(Constants.WINDOW_SIZE).order(ByteOrder.BIG_ENDIAN);
    /**
     * Wraps bb's memory, so the bytes put into bb are what img holds.
     */
    private final Mat img = new Mat(1, Constants.WINDOW_SIZE, CvType.CV_8UC1, bb);
    private final Mat imgFl = new Mat(1, Constants.WINDOW_SIZE, CvType.CV_64FC1);
    private final Mat process = Mat.zeros(1, Constants.WINDOW_SIZE, CvType.CV_64FC2);
    private final Mat imaginary = Mat.zeros(1, Constants.WINDOW_SIZE, CvType.CV_64FC1);
    private final Mat result;
    private final int resultLength;
    private final int minOffset;
    private final NoteHolder keyHolder;

    // Width of one frequency bin in Hz
    public final double precision = (double) Constants.SAMPLE_RATE / imgFl.cols();

    DFT() {
        freqConsumer = SoundRenderer.INSTANCE;
        pitchManager = PitchManager.INSTANCE;
        // Bins below 20 Hz are dropped: bin minOffset of the full spectrum is index 0 of result,
        // and every index conversion in this class adds or subtracts it.
        minOffset = (int) (20d / precision);
        resultLength = 65536;
        result = Mat.zeros(1, resultLength, CvType.CV_64FC1);
        keyHolder = NoteHolder.INSTANCE;
    }

    public void handle(final byte[] data) {
        ((Buffer) bb).rewind();

        // data must fit in WINDOW_SIZE bytes, or put throws BufferOverflowException; shorter data
        // leaves the previous call's bytes after it.
        bb.put(data);

        img.convertTo(imgFl, CvType.CV_64FC1);

        // Samples are unsigned bytes, so subtracting 128 centres them on zero.
        Core.subtract(imgFl, Scalar.all(128d), imgFl);
        Core.multiply(imgFl, WindowFunctionHolder.INSTANCE.window(), imgFl);

        List<Mat> channels = new LinkedList<>();

        channels.add(imgFl);
        // An all-zero imaginary part makes the real signal complex.
        channels.add(imaginary);

        Core.merge(channels, process);

        Core.dft(process, process, Core.DFT_COMPLEX_OUTPUT);

        Core.split(process, channels);

        Core.magnitude(channels.get(0), channels.get(1), imgFl);

        final Mat kept = imgFl.submat(0, 1, minOffset, minOffset + resultLength);
        kept.copyTo(result);
        kept.release();

        channels.get(0).release();
        channels.get(1).release();

        final double maxVal = Core.minMaxLoc(result).maxVal;

        final Mat r = new Mat();

        result.copyTo(r);

        Core.divide(r, Scalar.all(Constants.WINDOW_SIZE), r);

        // The threshold is compared before the scaling by WINDOW_SIZE. r is released here only
        // when it is not passed to NoteDetector.
        if (maxVal > 18000) {
            NoteDetector.INSTANCE.handle(r);
        } else {
            NoteDetector.INSTANCE.handle(null);
            InharmonicityManager.INSTANCE.stop();
            r.release();
        }

        Integer note = keyHolder.getNote();

        if (note != null) {
            double center = pitchManager.getFrequence(note);

            // The slice spans from center / halfToneSemiProgress to center * halfToneSemiProgress.
            // low and high are indices into result, and adding minOffset back turns them into the
            // Hz bounds passed on.
            double lower = center / Constants.halfToneSemiProgress;
            double higher = Constants.halfToneSemiProgress * center;

            int low = (int) (lower / precision) - minOffset;
            int high = (int) (higher / precision) - minOffset;
            int span = high - low;

            double[] slice = new double[span];

            result.get(0, low, slice);

            freqConsumer.take(slice, center,
                    (low + minOffset) * precision,
                    precision * (high + minOffset));
        } else {
            double[] slice = new double[resultLength];

            result.get(0, 0, slice);

            freqConsumer.take(slice, 0d, 0d, 0d);
        }
    }

    /**
     * Maps an index in the 1024-wide window of AnalysisBuilder.lookup back to Hz, linearly from
     * bin i to bin j: index 0 gives i * precision, 512 gives the midpoint and 1024 gives j *
     * precision.
     */
    public double asFrequence(double binIndex, double frequency) {
        double lower = frequency / Constants.halfToneSemiProgress;

        double higher = frequency * Constants.halfToneSemiProgress;


        // i and j are absolute bin numbers. The 1024 divisor matches the resize in
        // AnalysisBuilder.lookup.
        int i = (int) (lower / precision);
        int j = (int) (higher / precision);

        double start = i * precision;
        double end = j * precision;
        double step = (end - start) / 1024d;

        return binIndex * step + start;
    }

    public double asFrequence(double binIndex) {
        return (minOffset + binIndex) * precision;
    }

    public int[] getMinMax(double frequency) {
        double lower = frequency / Constants.halfToneSemiProgress;

        double higher = frequency * Constants.halfToneSemiProgress;


        int i = (int) (lower / precision) - minOffset;
        int j = (int) (higher / precision) - minOffset;

        return new int[] { i, j };
    }

}
