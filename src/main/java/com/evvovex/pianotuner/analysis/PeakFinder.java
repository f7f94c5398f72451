/*
 * Extracts up to five peaks from a one-row, 1024-bin spectrum, one per process() call, each around
 * the current maximum. getPeaks scales the spectrum to a 0..254 range, blurs it and copies it into
 * data. Each process() masks out bins below a noise level and stretches the row into a 512-high
 * image compared against a precomputed ramp, which yields the borders around the maximum. It then
 * fits a Lorentzian between those borders and subtracts it from data, so the next call sees only
 * the remainder. The Mats and data buffer are reused across calls, so calls on one instance must
 * not overlap.
 */
package com.evvovex.pianotuner.analysis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("UnusedReturnValue")
public class PeakFinder {
    private static final Mat rectKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5));

    /**
     * In OpenCV hit-or-miss, 1 requires a set pixel, -1 a cleared one and 0 ignores the pixel: a
     * match needs the pixel and the one above set and all three below cleared.
     */
    private static final Mat hitOrMissKernel = new Mat(3, 3, CvType.CV_32S) {{
        put(0, 0, new int[]{0, 1, 0,
                0, 1, 0,
                -1, -1, -1});}};

    private final double[] data = new double[1024];
    private final Mat src = new Mat(1, 1024, CvType.CV_64FC1);
    /**
     * Every column holds the same level, falling from top to bottom, built in the constructor;
     * dividing the stretched spectrum by it tests each bin against 512 levels at once.
     */
    private final Mat slope = new Mat(512, 1024, CvType.CV_64FC1);
    private final Mat imgSized = new Mat(512, 1024, CvType.CV_64FC1);
    private final Mat flat = new Mat(1, 1024, CvType.CV_8UC1);

    public PeakFinder() {
        var slopeWnd = new Mat(2, 1, CvType.CV_64FC1);

        slopeWnd.put(0, 0, 255);
        slopeWnd.put(1, 0, 0);

        // Linear resizing of the two values gives a ramp from 255 down to 0 over 510 rows; its
        // middle 256 rows are then stretched to 512 rows by 1024 columns.
        Imgproc.resize(slopeWnd, slopeWnd, new Size(1, 510));

        var single = new Mat(256, 1, CvType.CV_64FC1);

        slopeWnd.submat(127,383,0,1).copyTo(single);

        Imgproc.resize(single, single, new Size(1024, 512));

        single.copyTo(slope);

        slopeWnd.release();
        single.release();
    }

    public List<Peak> getPeaks(Mat spectrum, double scale) {
        List<Peak> peaks = new LinkedList<>();
        var minMax = Core.minMaxLoc(spectrum);
        double max = minMax.maxVal;
        double k = max/254;

        // Divides the caller's Mat in place; after this its maximum is 254, and k maps results
        // back to input units.
        Core.divide(spectrum, Scalar.all(k), spectrum);

        Imgproc.blur(spectrum, spectrum, new Size(5,5));

        spectrum.get(0, 0, data);

        double threshold = 0.0;

        // At most five peaks; the loop stops at the first call that finds none.
        for (int i = 0; i < 5 ; i++) {
            Peak peak = process(scale, k, threshold);

            if (Objects.nonNull(peak)) {
                peaks.add(peak);

                // Fixed from the first peak only: later peaks weaker than a fifth of it are
                // rejected in process(). Example: a first intensity of 50 gives a threshold of 10.
                if (threshold == 0.0) {
                    threshold = peak.getIntensity()*0.2;
                }
            } else {
                break;
            }
        }

        return peaks;
    }

    public Peak process(double scale, double k, double threshold) {
        // data holds the spectrum minus every peak subtracted by earlier calls.
        src.put(0, 0, data);

        DescriptiveStatistics stats = getStats(data);

        double mean = stats.getMean();
        // noiseThreshold is the median minus the mean, and peaksThreshold a third of the distance
        // from mean to max. Example: mean 10, median 8 and max 40 give -2 and 10, so the search
        // goes on.
        double noiseThreshold = Double.isNaN(stats.getMean()) ? Double.MAX_VALUE :
                (stats.getPercentile(50) - mean);
        double peaksThreshold = Double.isNaN(stats.getMean()) ? Double.MAX_VALUE :
                ((stats.getMax() - mean) / 3);

        if (peaksThreshold < noiseThreshold) {
            return null;
        }

        Mat byteMask = new Mat();

        // inRange yields 255 or 0; dividing by 255 gives a 1/0 mask that zeroes bins below the
        // noise level.
        Core.inRange(src, Scalar.all(noiseThreshold), Scalar.all(256), byteMask);

        Mat mask = new Mat();
        byteMask.convertTo(mask, CvType.CV_64FC1);

        Core.divide(mask, Scalar.all(255), mask);

        Core.multiply(src, mask, src);

        byteMask.release();
        mask.release();

        // Each row of imgSized repeats the spectrum. The [0, 1] test sets a pixel where the bin
        // does not exceed that row's ramp level, so each column is set from the top down to a
        // depth that shrinks as the value grows.
        Imgproc.resize(src, imgSized, new Size(1024, 512));
        Core.divide(imgSized, slope, imgSized);
        Core.inRange(imgSized, Scalar.all(0), Scalar.all(1), imgSized);

        Imgproc.morphologyEx(imgSized, imgSized, Imgproc.MORPH_HITMISS, hitOrMissKernel);

        // A column becomes 255 if any row matched; the row is then inverted and eroded with the
        // 5x5 kernel before contours are traced along it.
        Core.reduce(imgSized, flat, 0, Core.REDUCE_MAX);
        Core.bitwise_not(flat, flat);
        Imgproc.morphologyEx(flat, flat, Imgproc.MORPH_ERODE, rectKernel);

        List<MatOfPoint> pointsArray = new ArrayList<>();
        Mat hierarchy = new Mat();

        Imgproc.findContours(flat, pointsArray, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        var minMax = Core.minMaxLoc(src);

        int argMax = (int) minMax.maxLoc.x;
        int leftIndx = 0;
        int rightIndx = 1023;

        // Nearest segment borders on each side of the maximum
        for (MatOfPoint points : pointsArray) {
            // Only two-point contours count, read as the two ends of a run, whose x values are
            // compared with the maximum's bin.
            if (points.rows() != 2){
                continue;
            }

            double leftPoint = points.get(0,0)[0];
            double rightPoint = points.get(1,0)[0];

            if ((leftPoint < argMax) && (leftPoint > leftIndx)) {
                leftIndx = (int) leftPoint;
            }

            if ((rightPoint < argMax) && (rightPoint > leftIndx)) {
                leftIndx = (int) rightPoint;
            }

            if ((leftPoint > argMax) && (leftPoint < rightIndx)) {
                rightIndx = (int) leftPoint;
            }

            if ((rightPoint > argMax) && (rightPoint < rightIndx)) {
                rightIndx = (int) rightPoint;
            }
        }
        hierarchy.release();
        pointsArray.forEach(Mat::release);

        // With no border found on either side the peak is unbounded and rejected.
        if ((leftIndx <= 0) && (rightIndx >= 1023)) {
            return null;
        }

        // The reciprocal of a Lorentzian is a parabola, so a parabola through the reciprocals at
        // both borders and the maximum gives the peak bin; it is clamped to the borders.
        int vertex = (int) calcParabolaVertex(leftIndx, 1/src.get(0, leftIndx)[0], argMax, 1/src.get(0, argMax)[0], rightIndx, 1/src.get(0, rightIndx)[0]);

        vertex = Math.min(Math.max(vertex, leftIndx), rightIndx);

        double vertexVal = src.get(0, vertex)[0];

        if (vertexVal == 0) {
            return null;
        }

        // vertexCurvature is 1/height at the vertex; each side's coefficient is (1/y - 1/y0)/dx²,
        // and the larger one is used.
        double vertexCurvature = 1/src.get(0, vertex)[0];

        double leftVal = src.get(0, leftIndx)[0];
        double leftCurvature;

        if (leftVal == 0 || leftIndx == vertex) {
            leftCurvature = Double.MAX_VALUE;
        } else {
            leftCurvature = ((1/src.get(0, leftIndx)[0] - vertexCurvature)/(leftIndx - vertex)/(leftIndx - vertex));
        }

        double rightVal = src.get(0, rightIndx)[0];
        double rightCurvature;

        if (rightVal == 0 || rightIndx == vertex) {
            rightCurvature = Double.MAX_VALUE;
        } else {
            rightCurvature = ((1/src.get(0, rightIndx)[0] - vertexCurvature)/(rightIndx - vertex)/(rightIndx - vertex));
        }

        double curvature = Math.max(leftCurvature, rightCurvature);

        // Example: vertex 100 and a border value of 20 four bins away give (0.05 - 0.01)/16 =
        // 0.0025, which is rejected; at 20 bins away, 0.04/400 = 1e-4 passes.
        if ((curvature > 1e-3) || (curvature*vertexCurvature <= 0)) {
            return null;
        }

        // For 1/y = c0 + c·x², the area of the Lorentzian is π/√(c0·c) and its half width at half
        // height is √(c0/c); width is 1.25 times the full width.
        double currentPeak = Math.sqrt(Math.PI*Math.PI/vertexCurvature/curvature);

        double width = 2/Math.sqrt(curvature/vertexCurvature)*1.25;

        // Skipped for the first peak; compares in input units by multiplying back by k.
        if ((threshold > 0.0) && (currentPeak * k < threshold)) {
            return null;
        }

        // Subtract the fitted peak so that the next call finds the next one
        for (int n = 0; n < data.length; n++) {
            double x = n - vertex;
            // Lorentzian of that full width and of area currentPeak.
            data[n] -= 2/Math.PI/width*currentPeak/(x*x/width/width*4+1);
        }

        // The frequency comes from the integer vertex bin, and the intensity is the fitted area
        // rescaled by k.
        return new Peak(DFT.INSTANCE.asFrequence(vertex, scale), currentPeak*k);
    }

    private DescriptiveStatistics getStats(double[] data) {
        var stats = new DescriptiveStatistics(data);
        // R_7 interpolates linearly between order statistics; the median in process() uses it.
        var estimator = new Percentile().withEstimationType(Percentile.EstimationType.R_7);

        stats.setPercentileImpl(estimator);

        return stats;
    }

    /**
     * Returns the x of the vertex of the parabola through three points. Equal x values or
     * collinear points give NaN or infinity; in process() the int cast turns NaN into 0, and the
     * clamp moves it to leftIndx.
     */
    private static double calcParabolaVertex(double x0, double y0, double x1, double y1, double x2, double y2) {
        double denom = (x0 - x1) * (x0 - x2) * (x1 - x2);
        double a = (x2 * (y1 - y0) + x1 * (y0 - y2) + x0 * (y2 - y1)) / denom;
        double b = (x2*x2 * (y0 - y1) + x1*x1 * (y2 - y0) + x0*x0 * (y1 - y2)) / denom;

        return -b / (2 * a);
    }
}
