/*
 * Represents how far a fifth departs from a pure 3:2, as a fraction of the Pythagorean comma (P),
 * of the syntonic comma (Z), a sum of both, or a real number of Pythagorean commas. Fractions are
 * reduced in their constructors with the sign kept on the numerator. Arithmetic uses double
 * dispatch: a.plus(b) calls b's method for a's type, so each pair of types has its own rule. Exact
 * results collapse to the simplest fraction type, while any sum or difference involving a raw
 * value becomes raw. Jackson stores fields directly and records the concrete class.
 */
package com.evvovex.pianotuner.temperaments.comma;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface Comma extends Serializable {
    static Comma zero() {
        return Comma.fromPythagoreFrac(0, 1);
    }

    static Comma fromPythagoreFrac(int num, int denom) {
        return new PythagoreFrac(num, denom);
    }

    static Comma fromSyntonicFrac(int num, int denom) {
        return new SyntonicFrac(num, denom);
    }

    static Comma fromPythagoreRaw(double comma) {
        return new PythagoreRaw(comma);
    }

    /**
     * Both arguments must be BaseComma subclasses or the cast throws ClassCastException; a.plus(b)
     * hands a to b's matching plus method.
     */
    static Comma add(final Comma a, final Comma b) {
        BaseComma baseA = (BaseComma) a;
        BaseComma baseB = (BaseComma) b;

        return baseA.plus(baseB);
    }

    /**
     * Gives a minus b: a.minus(b) calls b's Opposite method with a, which computes a - b.
     */
    static Comma subtract(final Comma a, final Comma b) {
        BaseComma baseA = (BaseComma) a;
        BaseComma baseB = (BaseComma) b;

        return baseA.minus(baseB);
    }

    /**
     * Euclid's algorithm; with negative inputs the result can be negative, which the constructors
     * absorb by dividing and then taking absolute values. For (-1, 6) it returns -1 and the
     * constructor stores -1/6. pgcd(0, 0) is 0, so a 0/0 fraction divides by zero.
     */
    static int pgcd(int a, int b) {
        while (b != 0){
            final int temp = a;
            a = b;
            b = temp % b;
        }
        return a;
    }

    String toDisplayString();
    /**
     * The fraction types multiply the denominator by the divisor, while the raw type divides its
     * value.
     */
    Comma divideBy(int selectionCount);
    Comma neg();

    @JsonIgnore
    boolean isZero();

    /**
     * Multiplier of the tempered fifth: 1.5 times the comma's ratio raised to the comma amount, so
     * a negative amount narrows the fifth. For -1/6 P it is about 1.5 * 0.99774 = 1.4966.
     */
    double asFrequencyMult();

    /**
     * Each subclass answers all six protected methods for its own type, so a new comma type needs
     * a new pair of methods here and in every subclass.
     */
    abstract class BaseComma implements Comma {
        public abstract Comma plus(BaseComma b);
        public abstract Comma minus(BaseComma b);

        // The *Opposite variants compute (argument - this)
        protected abstract BaseComma plusPythagore(final PythagoreFrac frac);
        protected abstract BaseComma minusPythagoreOpposite(final PythagoreFrac frac);
        protected abstract BaseComma plusSyntonic(final SyntonicFrac frac);
        protected abstract BaseComma minusSyntonicOpposite(final SyntonicFrac frac);

        protected abstract BaseComma plusPythagoreRaw(final PythagoreRaw rawComma);
        protected abstract BaseComma minusPythagoreRawOpposite(final PythagoreRaw rawComma);
    }

    /**
     * Holds a P part numP/denomP and a Z part numZ/denomZ, each reduced on its own; arithmetic
     * results go through simple() so a part that reaches zero turns back into a single-unit type.
     */
    class CompositeFrac extends BaseComma {
        private final int numP;
        private final int denomP;
        private final int numZ;
        private final int denomZ;

        @JsonCreator
        public CompositeFrac(@JsonProperty("numP") int numP, @JsonProperty("denomP") int denomP, @JsonProperty("numZ") int numZ, @JsonProperty("denomZ") int denomZ) {
            // The sign comes from the product, so -1/-2 becomes 1/2 and 1/-2 becomes -1/2; the
            // denominator is stored as its absolute value.
            int pgcd = pgcd(numP, denomP);
            int sign = (Math.signum(numP * denomP) < 0 ? -1 : 1);
            this.numP = sign * Math.abs(numP / pgcd);
            this.denomP = Math.abs(denomP / pgcd);

            pgcd = pgcd(numZ, denomZ);
            sign = (Math.signum(numZ * denomZ) < 0 ? -1 : 1);
            this.numZ = sign * Math.abs(numZ / pgcd);
            this.denomZ = Math.abs(denomZ / pgcd);
        }

        @Override
        public boolean isZero() {
            return (numP * denomZ * SyntonicFrac.FRAC.num * PythagoreFrac.FRAC.denom + numZ * denomP * SyntonicFrac.FRAC.denom * PythagoreFrac.FRAC.num) == 0;
        }

        public String toDisplayString() {
            StringBuilder builder = new StringBuilder();
            // For p P + z Z with both parts non-zero, the Z coefficient shown is p + z and the P
            // coefficient follows with the Sch. label, since p P + z Z equals (p + z) Z + p (P -
            // Z). With 1/2 P and 1/4 Z the sum is 6/8, reduced to 3/4, giving "3/4 Z +1/2 Sch.".
            int num = numZ * this.denomP;
            int denom = numP * this.denomZ;

            if (num != 0 && denom != 0) {
                int numZ = num + denom;
                int denomZ = this.denomP * this.denomZ;
                int pgcd = pgcd(numZ, denomZ);
                int sign = Math.signum(numZ) < 0 ? -1 : 1;
                numZ = sign * Math.abs(numZ / pgcd);
                denomZ = Math.abs(denomZ / pgcd);

                if (numZ != 0) {
                    if (denomZ == 1) {
                        builder.append(String.format("%d Z ", numZ));
                    } else {
                        builder.append(String.format("%d/%d Z ", numZ, denomZ));
                    }
                }
                // The plus sign is written only when a Z term precedes it; when p + z reduces to
                // 0, as for 1/2 P and -1/2 Z, only "1/2 Sch." is shown.
                if (numZ != 0 && this.numP >= 0) {
                    if (this.denomP == 1) {
                        builder.append(String.format("+%d Sch.", this.numP));
                    } else {
                        builder.append(String.format("+%d/%d Sch.", this.numP, this.denomP));
                    }
                } else {
                    if (this.denomP == 1) {
                        builder.append(String.format("%d Sch.", this.numP));
                    } else {
                        builder.append(String.format("%d/%d Sch.", this.numP, this.denomP));
                    }
                }
            } else if (this.numP != 0) {
                if (this.denomP == 1) {
                    builder.append(String.format("%d P", this.numP));
                } else {
                    builder.append(String.format("%d/%d P", this.numP, this.denomP));
                }
            } else if (this.numZ != 0) {
                if (this.denomZ == 1) {
                    builder.append(String.format("%d Z", this.numZ));
                } else {
                    builder.append(String.format("%d/%d Z", this.numZ, this.denomZ));
                }
            }

            // A value with both parts zero yields an empty string.
            return builder.toString();
        }

        public Comma divideBy(final int divis) {
            // A negative divisor is moved onto the numerators by the constructor.
            return new CompositeFrac(this.numP, this.denomP * divis, this.numZ, this.denomZ * divis);
        }

        public Comma neg() {
            return new CompositeFrac(-this.numP, this.denomP, -this.numZ, this.denomZ);
        }

        @Override
        public double asFrequencyMult() {
            return 1.5 * Math.pow(PythagoreFrac.FRAC.frac(), 1d * this.numP / this.denomP) * Math.pow(SyntonicFrac.FRAC.frac(), 1d * this.numZ / this.denomZ);
        }

        @Override
        public Comma plus(BaseComma b) {
            // Splits this into its P and Z parts and adds them to b one at a time, so b's own
            // plusPythagore and plusSyntonic decide the result type.
            return b
                .plusPythagore(new PythagoreFrac(this.numP, this.denomP))
                .plusSyntonic(new SyntonicFrac(this.numZ, this.denomZ))
            ;
        }

        @Override
        public Comma minus(BaseComma b) {
            // b's minusPythagoreOpposite gives this P part minus b, and adding this Z part then
            // completes this minus b.
            return b
                .minusPythagoreOpposite(new PythagoreFrac(this.numP, this.denomP))
                .plusSyntonic(new SyntonicFrac(this.numZ, this.denomZ))
            ;
        }

        @Override
        protected BaseComma plusPythagore(final PythagoreFrac frac) {
            return new CompositeFrac(this.numP * frac.denom + frac.num * this.denomP, this.denomP * frac.denom, this.numZ, this.denomZ).simple();
        }

        @Override
        protected BaseComma minusPythagoreOpposite(final PythagoreFrac frac) {
            // Computes frac - this, so both parts of this are negated.
            return new CompositeFrac(frac.num * this.denomP - this.numP * frac.denom, this.denomP * frac.denom, -this.numZ, this.denomZ).simple();
        }

        @Override
        protected BaseComma plusSyntonic(final SyntonicFrac frac) {
            return new CompositeFrac(this.numP, this.denomP, this.numZ * frac.denom + frac.num * this.denomZ, this.denomZ * frac.denom).simple();
        }

        @Override
        protected BaseComma minusSyntonicOpposite(final SyntonicFrac frac) {
            return new CompositeFrac(-this.numP, this.denomP, frac.num * this.denomZ - this.numZ * frac.denom, this.denomZ * frac.denom).simple();
        }

        @Override
        protected BaseComma plusPythagoreRaw(final PythagoreRaw rawComma) {
            // The Z part is converted to raw P and added to the P part.
            return new PythagoreRaw(rawComma.raw + 1d * this.numZ / this.denomZ * SyntonicFrac.inPythagore() + 1d * this.numP / this.denomP);
        }

        @Override
        protected BaseComma minusPythagoreRawOpposite(final PythagoreRaw rawComma) {
            return new PythagoreRaw(rawComma.raw - 1d * this.numZ / this.denomZ * SyntonicFrac.inPythagore() - 1d * this.numP / this.denomP);
        }

        /**
         * When both parts are zero the first branch wins, so zero comes back as a PythagoreFrac.
         */
        public BaseComma simple() {
            if (this.numZ == 0) {
                return new PythagoreFrac(this.numP, this.denomP);
            } else if (this.numP == 0) {
                return new SyntonicFrac(this.numZ, this.denomZ);
            }

            return this;
        }
    }

    class PythagoreFrac extends BaseComma {
        /**
         * 531441/524288 is 3^12 / 2^19, the amount by which twelve pure fifths overshoot seven
         * octaves.
         */
        public static Frac FRAC = new Frac(531441, 524288);

        private final int num;
        private final int denom;

        @JsonCreator
        public PythagoreFrac(@JsonProperty("num") int num, @JsonProperty("denom") int denom) {
            int pgcd = pgcd(num, denom);
            int sign = (Math.signum(num * denom) < 0 ? -1 : 1);
            this.num = sign * Math.abs(num / pgcd);
            this.denom = Math.abs(denom / pgcd);
        }

        @Override
        public boolean isZero() {
            return this.num == 0;
        }

        public String toDisplayString() {
            if (this.num == 0) {
                // Zero displays as an empty string rather than "0 P".
                return "";
            }
            if (this.denom == 1) {
                return String.format("%d P", this.num);
            }
            return String.format("%d/%d P", this.num, this.denom);
        }

        public Comma divideBy(final int divis) {
            return new PythagoreFrac(num, denom * divis);
        }

        public Comma neg() {
            return new PythagoreFrac(-this.num, this.denom);
        }

        @Override
        public double asFrequencyMult() {
            return 1.5 * Math.pow(FRAC.frac(), 1d * this.num / this.denom);
        }

        @Override
        public Comma plus(BaseComma b) {
            return b.plusPythagore(this);
        }

        @Override
        public Comma minus(BaseComma b) {
            return b.minusPythagoreOpposite(this);
        }

        @Override
        public BaseComma plusPythagore(final PythagoreFrac frac) {
            // Cross-multiplies into a common denominator and lets the constructor reduce: 1/6 +
            // 1/3 gives 9/18, stored as 1/2.
            return new PythagoreFrac(this.num * frac.denom + frac.num * this.denom, this.denom * frac.denom);
        }

        @Override
        public BaseComma minusPythagoreOpposite(final PythagoreFrac frac) {
            return new PythagoreFrac(frac.num * this.denom - this.num * frac.denom, this.denom * frac.denom);
        }

        @Override
        protected BaseComma plusSyntonic(final SyntonicFrac frac) {
            // Mixing units makes a CompositeFrac, and simple() returns a single-unit type when one
            // side is zero.
            return new CompositeFrac(this.num, this.denom, frac.num, frac.denom).simple();
        }

        @Override
        protected BaseComma minusSyntonicOpposite(final SyntonicFrac frac) {
            return new CompositeFrac(-this.num, this.denom, frac.num, frac.denom).simple();
        }

        @Override
        protected BaseComma plusPythagoreRaw(final PythagoreRaw rawComma) {
            return new PythagoreRaw(rawComma.raw + 1d * this.num / this.denom);
        }

        @Override
        protected BaseComma minusPythagoreRawOpposite(final PythagoreRaw rawComma) {
            return new PythagoreRaw(rawComma.raw - 1d * this.num / this.denom);
        }
    }

    class SyntonicFrac extends BaseComma {
        /**
         * 81/80 is the ratio between a Pythagorean major third, 81/64, and a pure 5/4 third.
         */
        public static Frac FRAC = new Frac(81, 80);

        /**
         * One syntonic comma in Pythagorean commas, the ratio of their logarithms (≈ 0.9164).
         */
        static double inPythagore() {
            return Math.log(FRAC.frac()) / Math.log(PythagoreFrac.FRAC.frac());
        }

        private final int num;
        private final int denom;

        @JsonCreator
        public SyntonicFrac(@JsonProperty("num") int num, @JsonProperty("denom") int denom) {
            int pgcd = pgcd(num, denom);
            int sign = (Math.signum(num * denom) < 0 ? -1 : 1);
            this.num = sign * Math.abs(num / pgcd);
            this.denom = Math.abs(denom / pgcd);
        }

        @Override
        public boolean isZero() {
            return this.num == 0;
        }

        public String toDisplayString() {
            if (this.num == 0) {
                return "";
            }
            if (this.denom == 1) {
                return String.format("%d Z", this.num);
            }
            return String.format("%d/%d Z", this.num, this.denom);
        }

        public Comma divideBy(final int divis) {
            return new SyntonicFrac(num, denom * divis);
        }

        public Comma neg() {
            return new SyntonicFrac(-this.num, this.denom);
        }

        @Override
        public double asFrequencyMult() {
            return 1.5 * Math.pow(FRAC.frac(), 1d * this.num / this.denom);
        }

        @Override
        public Comma plus(BaseComma b) {
            return b.plusSyntonic(this);
        }

        @Override
        public Comma minus(BaseComma b) {
            return b.minusSyntonicOpposite(this);
        }

        @Override
        protected BaseComma plusPythagore(final PythagoreFrac frac) {
            // Arguments follow CompositeFrac's constructor order, P part first and Z part second.
            return new CompositeFrac(frac.num, frac.denom, this.num, this.denom).simple();
        }

        @Override
        protected BaseComma minusPythagoreOpposite(final PythagoreFrac frac) {
            // Computes frac - this, so only this Z part is negated.
            return new CompositeFrac(frac.num, frac.denom, -this.num, this.denom).simple();
        }

        @Override
        public BaseComma plusSyntonic(final SyntonicFrac frac) {
            return new SyntonicFrac(this.num * frac.denom + frac.num * this.denom, this.denom * frac.denom);
        }

        @Override
        public BaseComma minusSyntonicOpposite(final SyntonicFrac frac) {
            return new SyntonicFrac(frac.num * this.denom - this.num * frac.denom, this.denom * frac.denom);
        }

        @Override
        protected BaseComma plusPythagoreRaw(final PythagoreRaw rawComma) {
            // The syntonic amount is converted into Pythagorean commas before joining the raw
            // value.
            return new PythagoreRaw(rawComma.raw + 1d * this.num / this.denom * inPythagore());
        }

        @Override
        protected BaseComma minusPythagoreRawOpposite(final PythagoreRaw rawComma) {
            return new PythagoreRaw(rawComma.raw - 1d * this.num / this.denom * inPythagore());
        }
    }

    class PythagoreRaw extends BaseComma {
        private final double raw;

        @JsonCreator
        public PythagoreRaw(@JsonProperty("raw") double raw) {
            this.raw = raw;
        }

        @Override
        public boolean isZero() {
            // Being a double, a value within 0.00001 P of zero counts as zero.
            return Math.abs(this.raw) < 0.00001d;
        }

        public String toDisplayString() {
            // Three decimals in the default locale, so some locales show a decimal comma.
            return String.format("%.3f P", this.raw);
        }

        /**
         * A zero count yields infinity or NaN instead of throwing.
         */
        public Comma divideBy(final int selectionCount) {
            return new PythagoreRaw(this.raw / selectionCount);
        }

        public Comma neg() {
            return new PythagoreRaw(-this.raw);
        }

        @Override
        public double asFrequencyMult() {
            return 1.5 * Math.pow(PythagoreFrac.FRAC.frac(), this.raw);
        }

        @Override
        public Comma plus(BaseComma b) {
            return b.plusPythagoreRaw(this);
        }

        @Override
        public Comma minus(BaseComma b) {
            return b.minusPythagoreRawOpposite(this);
        }

        @Override
        protected BaseComma plusPythagore(final PythagoreFrac frac) {
            return new PythagoreRaw(this.raw + 1d * frac.num / frac.denom);
        }

        @Override
        protected BaseComma minusPythagoreOpposite(final PythagoreFrac frac) {
            // The result is frac minus raw, not raw minus frac.
            return new PythagoreRaw(1d * frac.num / frac.denom - this.raw);
        }

        @Override
        protected BaseComma plusSyntonic(final SyntonicFrac frac) {
            return new PythagoreRaw(this.raw + 1d * frac.num / frac.denom * SyntonicFrac.inPythagore());
        }

        @Override
        protected BaseComma minusSyntonicOpposite(final SyntonicFrac frac) {
            return new PythagoreRaw(1d * frac.num / frac.denom * SyntonicFrac.inPythagore() - this.raw);
        }

        @Override
        protected BaseComma plusPythagoreRaw(final PythagoreRaw rawComma) {
            return new PythagoreRaw(rawComma.raw + this.raw);
        }

        @Override
        protected BaseComma minusPythagoreRawOpposite(final PythagoreRaw rawComma) {
            return new PythagoreRaw(rawComma.raw - this.raw);
        }
    }

    /**
     * frac() converts to double before dividing; integer division of 531441 by 524288 would give
     * 1.
     */
    class Frac {
        final int num;
        final int denom;

        public Frac(int num, int denom) {
            this.num = num;
            this.denom = denom;
        }

        public double frac() {
            return 1d * num / denom;
        }
    }
}
