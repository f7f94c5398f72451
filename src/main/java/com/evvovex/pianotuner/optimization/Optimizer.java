/*
 * Scores temperaments against pure intervals and searches for twelve per-fifth values.
 * getCentsError and getPythCommaError compare a tempered interval with its pure ratio, passing
 * FREQ 440 as the reference frequency to the temperament. optimize runs a Nelder-Mead simplex over
 * eleven values with IntervalSet's objective. The twelfth value is fixed so that all twelve sum to
 * -1. The objective compares the normalized spread of twelve fifth beats and twelve third beats
 * with the normalized relative accuracies.
 */
package com.evvovex.pianotuner.optimization;

import android.graphics.Color;

import com.evvovex.pianotuner.temperaments.Note;
import com.evvovex.pianotuner.temperaments.PureInterval;
import com.evvovex.pianotuner.temperaments.Temperaments;
import com.evvovex.pianotuner.temperaments.comma.Comma;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

public class Optimizer {
    private static final double CP = 1.0136432647705078;
    private static final double FREQ = 440;

    public static double getCentsError(PureInterval interval, Temperaments temperament) {
        int from = interval.starting().relativeToA3;
        int to = interval.getDiffNotes() + from;
        double f = temperament.frequence(from, FREQ);
        double tf = temperament.frequence(to, FREQ);
        // Cents are 1200 * log2(tf / (f * ratio)): 0 when the tempered interval equals the pure
        // ratio, +1200 when it is twice as wide.
        return Math.log(tf / (f * interval.getRatio())) * 1200.0 / Math.log(2);
    }

    public static double getPythCommaError(PureInterval interval, Temperaments temperament) {
        int from = interval.starting().relativeToA3;
        int to = interval.getDiffNotes() + from;
        double f = temperament.frequence(from, FREQ);
        double tf = temperament.frequence(to, FREQ);
        // Same log ratio measured in units of log(Comma.PythagoreFrac.FRAC.frac()), so 1 means the
        // interval is wider by exactly one such fraction.
        return Math.log(tf / (f * interval.getRatio())) / Math.log(Comma.PythagoreFrac.FRAC.frac());
    }

    public static int getColor(double error) {
        float v = (float) (Math.abs(error) / 20);
        // v = |error| / 20 gives float channels in 0..1. Example: error 0 gives (0, 1, 0), 10
        // gives (0.5, 0.5, 0), and 20 or more gives (1, 0, 0).
        return Color.rgb(v > 1 ? 1 : v, v > 1 ? 0 : 1 - v, 0);
    }

    public static double[] optimize(
            EnumMap<Note, ErrorComputation> fifthsErrors,
            EnumMap<Note, ErrorComputation> thirdsErrors) {
        IntervalSet set = new IntervalSet(fifthsErrors, thirdsErrors);
        // Eleven free values, each with a first step of 0.2; the twelfth is derived, which keeps
        // the sum of all twelve at -1 throughout the search.
        double[] steps = new double[11];
        Arrays.fill(steps, 0.2);
        NelderMeadSimplex simplex = new NelderMeadSimplex(steps);
        // Stops when successive values agree within relative 1e-10 or absolute 1e-15, and throws
        // once more than 1,000,000 evaluations are needed.
        PointValuePair pair = new SimplexOptimizer(1e-10, 1e-15).optimize(
                new MaxEval(1000000),
                new ObjectiveFunction(set.getObjectiveFun()),
                GoalType.MINIMIZE,
                new InitialGuess(set.getStart()),
                simplex);
        double last = Arrays.stream(pair.getPoint()).sum();
        return ArrayUtils.add(pair.getPoint(), -1 - last);
    }

    public static class IntervalSet {
        private final EnumMap<Note, ErrorComputation> fifthsErrors, thirdsErrors;
        /**
         * One weight per interval index, fifths first and then thirds, each in EnumMap key order:
         * 1.0 for an interval marked for change, 0.8 otherwise.
         */
        private final Map<Integer, Double> forModification = new HashMap<>();

        public IntervalSet(
                EnumMap<Note, ErrorComputation> fifthsErrors,
                EnumMap<Note, ErrorComputation> thirdsErrors
        ) {
            this.fifthsErrors = fifthsErrors;
            this.thirdsErrors = thirdsErrors;
            AtomicInteger c = new AtomicInteger(0);
            Stream.concat(fifthsErrors.values().stream(), thirdsErrors.values().stream())
                    .forEach(p -> forModification.put(c.getAndIncrement(), p.isToBeModified() ? 1.0 : 0.8));
        }

        /**
         * Relative accuracies scaled to sum to 1, in the same order as the weights. The target is
         * recomputed on every call, so it follows the current accuracies.
         */
        public double[] getTarget() {
            double sum = Stream.concat(fifthsErrors.values().stream(), thirdsErrors.values().stream())
                    .map(ErrorComputation::getRelativeAccuracy)
                    .mapToDouble(l -> l).sum();

            return Stream.concat(fifthsErrors.values().stream(), thirdsErrors.values().stream())
                    .map(ErrorComputation::getRelativeAccuracy)
                    .mapToDouble(l -> l)
                    .map(l -> l / sum).toArray();
        }

        /**
         * Starts from the comma errors of the fifths at ordinals 0..10, matching the eleven free
         * values.
         */
        public double[] getStart() {
            return IntStream.range(0, 11).mapToObj(Note::fromOrdinal)
                    .map(fifthsErrors::get)
                    .map(ErrorComputation::asFifthPythagorComma)
                    .mapToDouble(l -> l).toArray();
        }

        private DoubleStream stream5Beats(double[] commas) {
            return Arrays.stream(commas).map(this::beat5);
        }

        private double beat5(double commaP) {
            // Reduces to CP^c - 1, so a value of 0 gives 0.
            return (3.0 * Math.pow(CP, commaP) - 3.0) / 3.0;
        }

        private DoubleStream stream3Beats(double[] commas) {
            // For each index i, takes four consecutive values that wrap modulo 12, such as 10, 11,
            // 0, 1 for i = 10, so the array needs twelve entries.
            return IntStream.range(0, commas.length)
                    .mapToObj(i -> new double[]{commas[i], commas[(i + 1) % 12], commas[(i + 2) % 12], commas[(i + 3) % 12]})
                    .map(i -> beat3(i[0], i[1], i[2], i[3]))
                    .mapToDouble(i -> i);
        }

        private double beat3(double c1, double c2, double c3, double c4) {
            // Equals (81 * CP^(c1+c2+c3+c4) - 80) / 80, so four zeros give 1/80 = 0.0125.
            return (3.0 * Math.pow(CP, c1) * (3.0 * Math.pow(CP, c2)) * (3.0 * Math.pow(CP, c3)) * (3.0 * Math.pow(CP, c4)) - 80.0) / 80.0;
        }

        public MultivariateFunction getObjectiveFun() {
            return p -> {
                // The optimizer sees 11 values, and the 12th is rebuilt here exactly as in
                // optimize.
                p = ArrayUtils.add(p, -1 - Arrays.stream(p).sum());
                // Twelve fifth beats followed by twelve third beats, matching the 24 target and
                // weight entries, so the maps need twelve fifths and twelve thirds.
                double[] beats = DoubleStream.concat(stream5Beats(p), stream3Beats(p)).toArray();
                double sum = Arrays.stream(beats).map(Math::abs).sum();

                double[] distribution = new double[24];
                // When every beat is zero, the distribution stays all zeros rather than dividing
                // by zero.
                if (sum > 0)
                    IntStream.range(0, beats.length)
                            .forEach(i -> distribution[i] = Math.abs(beats[i]) / sum);
                else
                    IntStream.range(0, beats.length)
                            .forEach(i -> distribution[i] = 0.0);

                double[] target = getTarget();
                double[] diff = {0};
                // Weighted sum of squared gaps between target and distribution; an unmarked
                // interval counts 0.8 as much as a marked one.
                IntStream.range(0, 24)
                        .forEach(i -> {
                            double d = target[i] - distribution[i];
                            diff[0] += d * d * forModification.get(i);
                        });

                return diff[0];
            };
        }
    }
}
