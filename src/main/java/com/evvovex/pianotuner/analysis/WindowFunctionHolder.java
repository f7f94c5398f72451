/*
 * Builds three windows of Constants.WINDOW_SIZE samples once, as one-row CV_64FC1 Mats, and hands
 * out the selected one. Index 0 is a Dolph-Chebyshev window made by inverse DFT of its Chebyshev
 * response, 1 a four-term Blackman-Nuttall window, and 2 all ones. next() cycles the index 0, 1,
 * 2, 0; it and getCurrentIndex report the index as a string. window() returns the stored Mat
 * itself, not a copy, so callers share it.
 */
package com.evvovex.pianotuner.analysis;

import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.cosh;

import com.evvovex.pianotuner.Constants;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public enum WindowFunctionHolder {
    INSTANCE;

    private final Mat NoOp = NoOp(Constants.WINDOW_SIZE);
    private final Mat BlackmanNuttall = BlackmanNuttall(Constants.WINDOW_SIZE);
    private final Mat DolphChebyshev = DolphChebyshev(Constants.WINDOW_SIZE);

    private final Map<Integer, Mat> windows = new HashMap<>() {{
        put(0, DolphChebyshev);
        put(1, BlackmanNuttall);
        put(2, NoOp);
    }};

    /**
     * Starts on Blackman-Nuttall.
     */
    private int current = 1;

    @SuppressWarnings("ManualMinMaxCalculation")
    public static Mat DolphChebyshev(final int N) {
        final Mat out = new Mat(1, N, CvType.CV_64FC1);
        // beta makes T(beta) of degree N-1 equal AT exactly, so the division below leaves
        // window[0] at 1.
        final double AT = 10000, beta = cosh(1.0 / (N - 1) * acosh(AT));

        final double[] window = new double[N];
        final double[] mult = new double[1];

        for (int i = 0; i < N; i++) {
            double val = T(beta * cos(Math.PI * i / N), N - 1);

            window[i] = val/T(beta, N - 1);
        }

        out.put(0,0, window);

        final List<Mat> matList = new LinkedList<>();

        matList.add(out);

        final Mat blackImg = Mat.zeros(out.size(), out.type());

        matList.add(blackImg);
        final Mat complexImg = new Mat();

        // Pairs the response with a zero imaginary part, inverse-transforms it and takes the
        // magnitude to get time-domain values.
        Core.merge(matList, complexImg);
        Core.dft(complexImg, complexImg, Core.DFT_INVERSE | Core.DFT_COMPLEX_OUTPUT);
        Core.split(complexImg, matList);
        Core.magnitude(matList.get(0), matList.get(1), out);
        complexImg.release();
        blackImg.release();
        matList.get(0).release();
        matList.get(1).release();
        // Computes 1 - out/m with m the value at index 1, so sample 1 becomes 0 and a zero
        // magnitude becomes 1.
        out.get(0, 1, mult);
        Core.divide(out, Scalar.all(-mult[0]), out);
        Core.add(out, Scalar.all(1), out);

        // Clears the first and last 5%: with N = 1000, samples 0..49 and 951..999 are set to 0.
        final int windowDbThreshold = (int) (0.05 * N);

        out.submat(0, 1, 0, windowDbThreshold).setTo(Scalar.all(0));
        out.submat(0, 1, N - windowDbThreshold + 1, N).setTo(Scalar.all(0));

        return out;
    }

    public static Mat BlackmanNuttall(final int N) {
        final double a0 = 0.3635819;
        final double a1 = 0.4891775;
        final double a2 = 0.1365995;
        final double a3 = 0.0106411;

        final Mat out = new Mat(1, N, CvType.CV_64FC1);
        final double[] buffer = new double[N];

        // Periodic form, dividing by N rather than N-1.
        for (int i = 0; i < N; i++) {
            buffer[i] = a0 - a1*cos(2 * Math.PI * i/N) +
            a2*cos(4 * Math.PI * i/N) - a3*cos(6 * Math.PI * i/N);
        }

        out.put(0, 0, buffer);

        return out;
    }

    public static Mat NoOp(final int N) {
        return Mat.ones(1, N, CvType.CV_64FC1);
    }

    /**
     * Chebyshev polynomial of degree N: acos only covers [-1, 1], so cosh serves outside it, with
     * the sign (-1)^N below -1.
     */
    private static double T(final double x, final int N) {
        if (x < -1.0) {
            return (1 - N % 2 * 2) * cosh(N * acosh(-x));
        } else if (x > 1.0) {
            return cosh(N * acosh(x));
        }

        return cos(N * acos(x));
    }

    /**
     * Defined only for a >= 1; T calls it only with arguments above 1.
     */
    private static double acosh(final double a) {
        return Math.log(Math.sqrt(a * a - 1.0) + a);
    }

    private static double sinc(final double a) {
        return a == 0.0 ? 1.0 : Math.sin(a) / a;
    }

    public Mat window() {
        return windows.get(current);
    }

    public String next() {
        // Wraps after 2, the highest key in windows.
        if (current == 2) {
            current = 0;
        } else {
            current = current + 1;
        }

        return Integer.toString(current);
    }

    public String getCurrentIndex() {
        return Integer.toString(current);
    }
}
