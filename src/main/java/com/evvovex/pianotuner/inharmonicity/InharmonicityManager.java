/*
 * Collects per-note inharmonicity measures and turns them into stretched target frequencies for
 * keys around the reference pitch. accumulate feeds peak frames into the Measure of the note being
 * played, and stop, invalidate and setMeasures refit from all measures. With at least six complete
 * measures, compute fits a two-slope line of log10 B against log10 frequency and chains octaves
 * from the pitch through it; otherwise useMinimum chains them with the smallest measured B. Both
 * paths fill the nine octave keys, spline log10 of the shift between them and resample keys -48 to
 * 39.
 */
package com.evvovex.pianotuner.inharmonicity;

import com.evvovex.pianotuner.analysis.Note;
import com.evvovex.pianotuner.pitch.PitchManager;
import com.evvovex.pianotuner.reccords.Reccords;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import lombok.val;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;
import org.apache.commons.math3.util.Pair;

public enum  InharmonicityManager {
    INSTANCE;

    /**
     * Relative and absolute convergence thresholds for the Nelder-Mead search.
     */
    private final SimplexOptimizer optimizer = new SimplexOptimizer(1e-10, 1e-15);

    /**
     * Only reported by isMeasuring; accumulate does not check it.
     */
    private boolean measuring = false;
    private Measure current = null;

    /**
     * Keyed by note; values may be Measure objects or any Inharmonicity passed to setMeasures.
     */
    private Map<Integer, Inharmonicity> measures = new HashMap<>();

    /**
     * Key 0 is the reference pitch; each entry is the target frequency for that key.
     */
    private Map<Integer, Double> frequencies = new HashMap<>();
    /**
     * Ratio of each octave key's target to PitchManager's frequency for that key, with 1 at key 0.
     */
    private Map<Integer, Double> inharmonicityShift = new HashMap<>();

    /**
     * Fitted line as [break log10 f, log10 B at the break, slope below, slope above]; only compute
     * sets it and only clearMeasure clears it.
     */
    private double[] simplex = null;

    private UnivariateFunction interpolator;
    private ProgressListener listener;

    public void startMeasure() {
        measuring = true;
    }

    public void stopMeasure() {
        measuring = false;
    }

    public void clearMeasure() {
        measuring = false;
        measures = new HashMap<>();
        frequencies = new HashMap<>();
        inharmonicityShift = new HashMap<>();
        simplex = null;
    }

    public boolean isMeasuring() {
        return measuring;
    }

    public void accumulate(double[][] peaks, Note note) {
        // rewind is decided before current is switched, so moving to a different note restarts
        // that note's accumulation.
        boolean rewind = Objects.nonNull(current) && note.getNote() != current.getNote();
        // A stored value that is not a Measure, such as one from setMeasures, is replaced by a
        // fresh Measure for the note.
        if (measures.computeIfAbsent(note.getNote(), Measure::new) instanceof Measure) {
            current = (Measure) measures.get(note.getNote());
        } else {
            current = new Measure(note.getNote());
            measures.put(note.getNote(), current);
        }
        if (rewind) current.reset();

        current.accumulate(peaks);
        if (Objects.nonNull(listener)) {
            listener.showProgress(current.getProgress());
        }

    }

    public void stop() {
        // Refitting runs only when a listener is attached; the current measure is reset either
        // way.
        if (Objects.nonNull(current) && Objects.nonNull(listener)) {
            listener.showProgress(0);
            if (enough()) {
                compute();
            } else {
                useMinimum();
            }
        }
        if (Objects.nonNull(current)) {
            current.reset();
        }

        Reccords.INSTANCE.updateDoc();
    }

    private void useMinimum() {
        // Uses the smallest measured B, or 0 when there is none, in which case each octave is an
        // exact doubling.
        double minimumB = measures.values().stream()
                .filter(m-> Objects.nonNull(m.getInharmonicity()))
                .map(Inharmonicity::getInharmonicity)
                .min(Double::compareTo).orElse(0d);

        frequencies.put(0, PitchManager.INSTANCE.getPitch());
        inharmonicityShift.put(0, 1d);
        // Each octave reads the one below it, so key 0 is set first and the keys ascend; for
        // example 440 with B = 0.0002 gives 440*2*1.0006 = 880.528 at key 12.
        IntStream.of(12, 24, 36, 48).forEach( key -> {
            double measure = frequencies.get(key - 12);
            double pitch = PitchManager.INSTANCE.getFrequence(key);
            double theory = measure * 2 * (3*minimumB+1);
            frequencies.put(key, theory);
            inharmonicityShift.put(key, theory/pitch);
        });

        // Downward keys read key+12, so they must descend from -12.
        IntStream.of(-12, -24, -36, -48).forEach(key -> {
            double measure = frequencies.get(key + 12);
            double pitch = PitchManager.INSTANCE.getFrequence(key);
            double theory = measure / 2 / (3*minimumB+1);
            frequencies.put(key, theory);
            inharmonicityShift.put(key, theory / pitch);
        });

        makeInterpolator();

        // Keys 40 to 48 are not resampled, and key 48 keeps its octave value.
        IntStream.range(-48, 40).forEach(key -> {
            double freq = PitchManager.INSTANCE.getPitch() * Math.pow(10, interpolator.value(key));
            frequencies.put(key, PitchManager.INSTANCE.getFrequence(key, freq));
        });

    }


    private void compute() {
        double minB1 = measures.values().stream()
                .filter(m-> Objects.nonNull(m.getInharmonicity()))
                .map(Inharmonicity::getInharmonicity)
                .map(Math::log10)
                .min(Double::compareTo).orElse(0d);

        double maxB1 = measures.values().stream()
                .filter(m-> Objects.nonNull(m.getInharmonicity()))
                .map(Inharmonicity::getInharmonicity)
                .map(Math::log10)
                .max(Double::compareTo).orElse(0d);

        double minF1 = measures.values().stream()
                .filter(InharmonicityManager::isComplete)
                .map(Inharmonicity::getFrequency)
                .map(Math::log10)
                .min(Double::compareTo).orElse(0d);

        double maxF1 = measures.values().stream()
                .filter(InharmonicityManager::isComplete)
                .map(Inharmonicity::getFrequency)
                .map(Math::log10)
                .max(Double::compareTo).orElse(0d);

        simplex = new double[] {0, 0,0,0};
        // The initial guess is a V with its floor at the middle of the log frequency range.
        // Frequencies 100 to 1600 and B 1e-4 to 1e-3 give a break of 2.602, a floor of -4 and
        // slopes of -1.66 and 1.66.
        simplex[0] = (minF1 + maxF1) / 2;
        simplex[1] = minB1;
        simplex[2] = (minB1-maxB1)/(simplex[0] - minF1);
        simplex[3] = (maxB1-minB1)/(maxF1-simplex[0]);
        // Minimises computeError over the four parameters with up to a million evaluations, then
        // keeps the best point.
        val pair = optimizer.optimize(new MaxEval(1000000),
                new ObjectiveFunction(this::computeError),
                GoalType.MINIMIZE,
                new InitialGuess(this.simplex),
                new NelderMeadSimplex(this.simplex.length));
        this.simplex = pair.getPoint();

        frequencies.put(0, PitchManager.INSTANCE.getPitch());
        inharmonicityShift.put(0, 1d);
        IntStream.of(12, 24, 36, 48).forEach(key -> {
            double measure = frequencies.get(key - 12);
            double pitch = PitchManager.INSTANCE.getFrequence(key);
            // B comes from the fitted line at the frequency of the octave below.
            double B = computeInharmonicity(measure);
            double theory = measure * 2 * (3*B+1);
            frequencies.put(key, theory);
            inharmonicityShift.put(key, theory/pitch);
        });

        // Downward octaves must be solved for, because B depends on the unknown lower frequency;
        // each step reads key+12, so the order has to descend.
        IntStream.of(-12, -24, -36, -48).forEach(this::preComputePerNote);

        makeInterpolator();

        IntStream.range(-48, 40).forEach(key -> {
            double freq = PitchManager.INSTANCE.getPitch() * Math.pow(10, interpolator.value(key));
            frequencies.put(key, PitchManager.INSTANCE.getFrequence(key, freq));
        });
    }

    private void makeInterpolator() {
        // All nine knots must already be in inharmonicityShift, or the lookup yields null and
        // unboxing fails; callers evaluate the spline only inside -48..48.
        double[] knots = new double[] {-48, -36,-24,-12, 0, 12, 24, 36, 48};
        UnivariateInterpolator interpolator = new SplineInterpolator();
        this.interpolator =  interpolator.interpolate(knots,
            DoubleStream.of(knots).boxed().mapToInt(Double::intValue).boxed().map(inharmonicityShift::get).map(Math::log10).mapToDouble(v->v).toArray());
    }

    private void preComputePerNote(int key) {
        LevenbergMarquardtOptimizer levenbergMarquardt = new LevenbergMarquardtOptimizer();
        // Starts from PitchManager's frequency for the key and drives f*2*(3B(f)+1) minus the next
        // octave's frequency to zero.
        ArrayRealVector guess = new ArrayRealVector(new double[]{PitchManager.INSTANCE.getFrequence(key)});
        ArrayRealVector target = new ArrayRealVector(new double[]{0});

        val pair = levenbergMarquardt.optimize(new LeastSquaresBuilder().start(guess)
                .model(v -> {
                    RealVector value = new ArrayRealVector(v.getDimension());
                    double freq = v.getEntry(0);
                    double B = computeInharmonicity(freq);
                    value.setEntry(0, freq * 2 * (3*B+1) - frequencies.get(key+12));
                    RealMatrix jacobian = new Array2DRowRealMatrix(v.getDimension(), v.getDimension());
                    // The derivative treats B as a constant: d/df of f*2*(3B+1) is 6B+2.
                    jacobian.setColumn(0, new double[]{B * 6 + 2});
                    return new Pair<>(value, jacobian);
                })
                .target(target)
                .lazyEvaluation(false)
                .maxEvaluations(250).maxIterations(250).build());
        val result = pair.getPoint();
        double frequency = result.getEntry(0);
        frequencies.put(key, frequency);
        double pitch = PitchManager.INSTANCE.getFrequence(key);
        inharmonicityShift.put(key, frequency/pitch);
    }

    /**
     * With a break of 2.602, a floor of -4 and slopes of -1.66 and 1.66, f = 100 gives log10 B =
     * -4 + (2-2.602)*(-1.66), about -3, so B is about 0.001. This needs simplex to have been set
     * by compute.
     */
    private double computeInharmonicity(double f) {
        double log = Math.log10(f);
        if(log < simplex[0]) {
            return Math.pow( 10, simplex[1] + (log-simplex[0]) * simplex[2]);
        } else {
            return Math.pow(10, simplex[1] + (log-simplex[0]) * simplex[3]);
        }
    }

    public void setListener(ProgressListener progressListener) {
        this.listener = progressListener;
    }

    public void removeListener(ProgressListener progressListener) {
        // Clears only when this exact instance is the registered listener.
        if (listener == progressListener) {
            this.listener = null;
        }
    }

    public String getInharmonicity(Integer note) {
        String value;
        if (measures.containsKey(note) && Objects.nonNull(measures.get(note).getInharmonicity())) {
            // Uses four decimals in the default locale; the value is null when the note has no B.
            value = String.format("%.4f", measures.get(note).getInharmonicity());
        } else {
            value = null;
        }
        return value;
    }

    public boolean hasValue(int i) {
        return measures.containsKey(i) && Objects.nonNull(measures.get(i).getInharmonicity());
    }

    /**
     * Throws when the note has no measure or no B, so hasValue should be checked first.
     */
    public double getB(int i) {
        return measures.get(i).getInharmonicity();
    }

    public void invalidate(int note) {
        measures.remove(note);
        if (enough()) {
            compute();
        } else {
            useMinimum();
        }
    }

    public double[][] fittedLines() {
        // Returns null until compute has fitted a line.
        if (Objects.isNull(simplex)) return null;
        return getCurves();
    }

    private boolean enough() {
        // Counts the measures that have both a B and a frequency.
        return measures.entrySet().stream()
                .filter(e -> isComplete(e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).size() >= 6;
    }

    /**
     * A measure the fit can use: it has both B and a frequency.
     */
    private static boolean isComplete(Inharmonicity measure) {
        return Objects.nonNull(measure.getInharmonicity()) && Objects.nonNull(measure.getFrequency());
    }

    private double[][] getCurves() {
        // Builds two segments in key positions 0..88 (key + 48), each stored as {x0, log10 B0, x1,
        // log10 B1}. The first runs from key -48 to the key nearest the break frequency, and the
        // second runs from there to key 40.
        double[][] result = new double[2][4];

        result[0][0] = 0;
        double B = computeInharmonicity(PitchManager.INSTANCE.getFrequence(-48));
        result[0][1] = Math.log10(B);
        result[0][2] = PitchManager.INSTANCE.getClosestKey(Math.pow(10, simplex[0]))+48;
        double b = computeInharmonicity(PitchManager.INSTANCE.getFrequence( (int) result[0][2]-48));
        result[0][3] = Math.log10(b);

        result[1][0] = result[0][2];
        result[1][1] = result[0][3];
        result[1][2] = 88;
        result[1][3] = Math.log10(computeInharmonicity(PitchManager.INSTANCE.getFrequence(40)));

        return result;
    }

    public double computeError(double[] args) {
        double result = 0;

        // Sums squared log10 B residuals from the two-slope line given by args, which use the
        // simplex layout; for example, a measured -3 against a predicted -3.1 adds 0.01.
        for (Inharmonicity inharmonicity : measures.values()) {
            if (isComplete(inharmonicity)) {
                double f = inharmonicity.getFrequency();
                double B = inharmonicity.getInharmonicity();
                f = Math.log10(f);
                B = Math.log10(B);
                double square;
                if (f < args[0]) {
                    square = B - (args[1] + (f - args[0]) * args[2]);
                } else {
                    square = B - (args[1] + (f - args[0]) * args[3]);
                }
                square *= square;
                result += square;
            }
        }
        return result;
    }

    public Double getMeasure(int note) {
        // Also returns null when the measure has no frequency yet.
        if (measures.containsKey(note)) return measures.get(note).getFrequency();
        return null;
    }


    public Double getFreqWithInharm(int note) {
        if (frequencies.containsKey(note)) return frequencies.get(note);
        return null;
    }

    public Map<Integer, Inharmonicity> getMeasures() {
        // Returns the live map, so changes made by callers alter this state.
        return measures;
    }

    public void setMeasures(Map<Integer, Inharmonicity> values) {
        // Replaces every measure and refits at once; current is left as it was.
        this.measures = values;
        if (enough()) {
            compute();
        } else {
            useMinimum();
        }
    }

    public boolean hasData() {
        return !measures.isEmpty();
    }
}
