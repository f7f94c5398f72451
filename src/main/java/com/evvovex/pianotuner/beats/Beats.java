/*
 * Turns each window of unsigned 8-bit samples into an amplitude envelope, then into that
 * envelope's autocorrelation over 1024 lags for the shared SoundRenderer. getEnvelope builds the
 * envelope and copies it into every row of imgFlRec. process then skews those rows by one sample
 * each, weights them and averages them. All matrices are allocated once and reused across calls.
 */
package com.evvovex.pianotuner.beats;

import com.evvovex.pianotuner.Constants;
import com.evvovex.pianotuner.SoundRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Beats {

    private final SoundRenderer freqConsumer = SoundRenderer.INSTANCE;

    int size = 2048;
    int halfSize = size/2;
    /**
     * Holds 1024 * 3071 values, which is imgFlRec2's size and one element per row fewer than
     * imgFlRec.
     */
    double[] drift = new double[(halfSize+size)*halfSize-halfSize];

    double[] autocorrelation = new double[halfSize];


    private final Mat imgFlRec;
    private final Mat imgFlRec2;
    private final Mat norm;
    private final Mat flatNorm;
    private final Mat result;
    private final ByteBuffer bb;
    private final Mat ini;
    private final Mat src;
    private final Mat sq1;
    private final Mat sq2;
    private final Mat dftProc;
    private final Mat envelopMat;



    public Beats() {
        imgFlRec = new Mat(halfSize, size+halfSize, CvType.CV_64FC1);
        imgFlRec2 = new Mat(halfSize, size+halfSize-1, CvType.CV_64FC1);
        norm = new Mat(halfSize, 1, CvType.CV_64FC1);
        flatNorm = new Mat(halfSize, size+halfSize-1, CvType.CV_64FC1);
        result = new Mat(1, size-halfSize, CvType.CV_64FC1);

        bb = ByteBuffer.allocateDirect(Constants.WINDOW_SIZE).order(ByteOrder.BIG_ENDIAN);
        // A direct buffer has no array to fill on the JVM: zeroes go in through a duplicate, which
        // leaves bb's own position alone.
        bb.duplicate().put(new byte[bb.capacity()]);
        ini = new Mat(1, Constants.WINDOW_SIZE, CvType.CV_8UC1, bb);

        src = new Mat(1, Constants.WINDOW_SIZE, CvType.CV_64FC1);
        sq1 = new Mat(1, Constants.WINDOW_SIZE, CvType.CV_64FC1);
        sq2 = new Mat(1, Constants.WINDOW_SIZE, CvType.CV_64FC1);
        dftProc = new Mat();
        envelopMat = new Mat(1, Constants.WINDOW_SIZE, CvType.CV_64FC1);
    }

    public void process(byte[] window) {

        getEnvelope(window);

        // Copying 1024x3072 row-major data into a 1024x3071 matrix shifts row r right by r, so
        // element (1, 5) here comes from (1, 4) of imgFlRec.
        imgFlRec.get(0,0, drift);
        imgFlRec2.put(0,0, drift);



        // The weight for row r is envelope sample 1023-r.
        imgFlRec2.submat(0,halfSize,halfSize-1, halfSize).copyTo(norm);

        Imgproc.resize(norm, flatNorm, flatNorm.size());


        Core.multiply(imgFlRec2, flatNorm, imgFlRec2);

        // Column 1023+j averages e[1023-r]*e[1023-r+j] over rows r, which is the autocorrelation
        // at lag j. These indices stay below 2048, so the unfilled columns of imgFlRec are never
        // read.
        Core.reduce(imgFlRec2.submat(0, halfSize, halfSize-1, size-1), result, 0, Core.REDUCE_AVG);

        Core.multiply(result, Scalar.all(10000000L), result);
        Core.add(result, Scalar.all(40000L), result);


        result.get(0,0, autocorrelation);

        freqConsumer.take(autocorrelation, 0, 0, 0);

    }


    private void getEnvelope(byte[] window) {
        // Create complex plane from sound window samples
        ((Buffer) bb).rewind();
        // Rewinding makes each window start at byte 0; a window longer than WINDOW_SIZE overflows
        // bb.
        bb.put(window);

        ini.convertTo(src, CvType.CV_64FC1);

        // Byte 0 maps to -1 and byte 128 maps to 0.
        Core.subtract(src, Scalar.all(128d), src);
        Core.divide(src, Scalar.all(128d), src);
        // fill sq1
        Core.multiply(src,src, sq1);


        List<Mat> chan = new LinkedList<>();
        chan.add(src);

        Core.merge(chan, dftProc);

        Core.dft(dftProc, dftProc, Core.DFT_COMPLEX_OUTPUT|Core.DFT_ROWS);

        Core.split(dftProc, chan);

        List<Mat> invert = new LinkedList<>();

        Mat realPart = chan.get(0);
        Mat imgPart = chan.get(1);
        // Together with the swap below, each bin a+ib becomes b-ia, which is a multiply by -i.
        Core.multiply(realPart,Scalar.all(-1), realPart);

        invert.add(imgPart); // swap real and imaginary parts for the Hilbert transform
        invert.add(realPart);

        Core.merge(invert, dftProc);
        Core.idft(dftProc, dftProc, Core.DFT_INVERSE|Core.DFT_ROWS|Core.DFT_REAL_OUTPUT|Core.DFT_COMPLEX_INPUT);

        Core.split(dftProc, invert);

        realPart.release();
        imgPart.release();

        Mat realPartAfter = invert.get(0);

// Filling sq2
        Core.multiply(realPartAfter,realPartAfter, sq2);
        realPartAfter.release();

        // Cross-scaling gives max1*max2*(sq1/max1 + sq2/max2), so both squares count with a peak
        // of 1; a silent window yields all zeros.
        double max1 = Core.minMaxLoc(sq1).maxVal;
        double max2 = Core.minMaxLoc(sq2).maxVal;

        Core.multiply(sq1, Scalar.all(max2), sq1);
        Core.multiply(sq2, Scalar.all(max1), sq2);
        //normalization

        Core.add(sq1,sq2, envelopMat);
        Core.sqrt(envelopMat, envelopMat);


        // The submat already has the target size and type, so resize writes the resampled envelope
        // into all 1024 rows of imgFlRec in place.
        Imgproc.resize(envelopMat, imgFlRec.submat(0,halfSize, 0, size), new Size(size,halfSize) );
    }


}
