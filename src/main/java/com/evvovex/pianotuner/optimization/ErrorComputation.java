/*
 * Measures how far one pure interval lies from its size in a temperament, in cents and in units of
 * the comma fraction; both values are computed once, in the constructor. It also carries two
 * mutable inputs for the optimizer: a relative accuracy and a flag marking the interval for
 * change.
 */
package com.evvovex.pianotuner.optimization;

import com.evvovex.pianotuner.temperaments.Note;
import com.evvovex.pianotuner.temperaments.PureInterval;
import com.evvovex.pianotuner.temperaments.Temperaments;

import java.io.Serializable;

public class ErrorComputation implements Serializable {
    private double relativeAccuracy;
    private final double error, comma;
    private final PureInterval pureInterval;
    private boolean toBeModified;

    public ErrorComputation(PureInterval pureInterval, Temperaments temperament) {
        this.pureInterval = pureInterval;
        this.toBeModified = false;
        this.error = Optimizer.getCentsError(pureInterval, temperament);
        this.comma = Optimizer.getPythCommaError(pureInterval, temperament);
    }

    /**
     * Comparator that orders by descending absolute error. Example: errors -3 and 2 sort as -3,
     * then 2.
     */
    public static int sort(ErrorComputation ec1, ErrorComputation ec2) {
        return Double.compare(Math.abs(ec2.error), Math.abs(ec1.error));
    }

    public String errorLabel() {
        StringBuilder sb = new StringBuilder();
        // String.format uses the default locale, so the decimal separator can differ from one
        // device to another.
        sb.append(pureInterval.label()).append(": ").append(String.format("%.1f ¢", error));
        return sb.toString();
    }

    public String intervalLabel() {
        return pureInterval.label();
    }

    public double getRelativeAccuracy() {
        return relativeAccuracy;
    }

    public void setRelativeAccuracy(double relativeAccuracy) {
        this.relativeAccuracy = relativeAccuracy;
    }

    public double asFifthPythagorComma() {
        return comma;
    }

    /**
     * Green at zero error, red from 20 cents on, following Optimizer.getColor.
     */
    public int color() {
        return Optimizer.getColor(error);
    }

    public double getError() {
        return error;
    }

    public Note getNote() {
        return pureInterval.starting();
    }

    public boolean isToBeModified() {
        return toBeModified;
    }

    public void setToBeModified(boolean toBeModified) {
        this.toBeModified = toBeModified;
    }
}
