/*
 * Aggregate helpers over a list of cell values: average, count, first, last, max, min and sum,
 * plus variants that pair each value with a weight or scale taken from a parallel list at the same
 * index. Each numeric helper picks one of four accumulators (double, int, short or long) from the
 * OlapType, folds the non-null entries into it, then boxes the result in the wrapper matching that
 * type. An empty list, or one with no usable entries, yields null rather than zero, and an
 * unsupported type throws IllegalArgumentException once a result is to be boxed. The nested
 * Function classes put each helper behind a single evaluate(values, type) call and carry a
 * null-counting flag or a weight list as per-instance state.
 */
package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapType;

import java.util.List;

/**
 * Holds only static members; the private constructor keeps the class from being instantiated
 * outside itself.
 */
public class Functions {

    /**
     * Shared default instances, each built with its no-arg constructor, so the ones with a null
     * option have countNulls false; the getXxxFunction accessors hand out these same objects to
     * every caller.
     */
    private static final AverageFunction averageFunction = new AverageFunction();
    private static final CountFunction countFunction = new CountFunction();
    private static final MaxFunction maxFunction = new MaxFunction();
    private static final MinFunction minFunction = new MinFunction();
    private static final SumFunction sumFunction = new SumFunction();
    private static final FirstFunction firstFunction = new FirstFunction();
    private static final LastFunction lastFunction = new LastFunction();

    private Functions() {
        EvaluationVersion.startEvaluation();
    }

    /**
     * Sums the non-null entries in the accumulator chosen by p_type, then divides by the non-null
     * count or, with p_countNulls, by the full list size. Example: [4, null, 8] as INTEGER gives
     * 12 / 2 = 6, or 12 / 3 = 4 when nulls are counted. The integer types use integer division, so
     * results truncate toward zero, e.g. [1, 2] gives 1.
     */
    public static Number getAverage(List p_values, OlapType p_type, boolean p_countNulls) {
        if (p_values.size() == 0) {
            return null;
        }
        double dval = 0;
        short sval = 0;
        int ival = 0;
        long lval = 0;
        int count = 0;
        for (int i = 0, n = p_values.size(); i < n; i++) {
            Object o = p_values.get(i);
            if (o != null) {
                // Each non-null element must be a Number or the cast throws ClassCastException; it
                // is then read through the conversion for p_type, so a Double 2.7 passed with
                // INTEGER is summed as 2.
                Number sum = (Number) o;
                if (p_type == OlapType.CURRENCY || p_type == OlapType.DOUBLE) {
                    dval += sum.doubleValue();
                } else if (p_type == OlapType.INTEGER || p_type == OlapType.UNSIGNED_INTEGER) {
                    ival += sum.intValue();
                } else if (p_type == OlapType.UNSIGNED_SHORT) {
                    // The compound assignment narrows back to short without any check, so a
                    // running total past Short.MAX_VALUE wraps to a negative value.
                    sval += sum.shortValue();
                } else if (p_type == OlapType.LARGE_INTEGER) {
                    lval += sum.longValue();
                }
                count++;
            }
        }
        // nulls only widen the divisor; an all-null list still yields null
        int divisor = p_countNulls ? p_values.size() : count;

        Number ret;
        // The type is only checked after this test, so an unsupported type with all-null values
        // returns null instead of throwing.
        if (count == 0) {
            ret = null;
        } else if (p_type == OlapType.CURRENCY) {
            ret = new Double(dval / divisor);
        } else if (p_type == OlapType.DOUBLE) {
            ret = new Double(dval / divisor);
        } else if (p_type == OlapType.INTEGER) {
            ret = new Integer(ival / divisor);
        } else if (p_type == OlapType.LARGE_INTEGER) {
            ret = new Long(lval / divisor);
        } else if (p_type == OlapType.UNSIGNED_INTEGER) {
            ret = new Integer(ival / divisor);
        } else if (p_type == OlapType.UNSIGNED_SHORT) {
            // The quotient is computed in int arithmetic and then cast back to short.
            ret = new Short((short) (sval / divisor));
        } else {
            throw new IllegalArgumentException("Do not know how to handle " + p_type);
        }

        return ret;
    }

    public static AverageFunction getAverageFunction() {
        return averageFunction;
    }

    /**
     * Returns the list size when nulls are counted, otherwise the number of non-null entries,
     * boxed in the wrapper for p_type; the entries are never read as numbers. Example: [a, null,
     * b] gives 2, or 3 with p_countNulls; [null, null] without it gives null, not 0.
     */
    public static Number getCount(List p_values, OlapType p_type, boolean p_countNulls) {
        if (p_values.size() == 0) {
            return null;
        }
        int count = p_values.size();
        if (!p_countNulls) {
            count = 0;
            for (int i = 0, n = p_values.size(); i < n; i++) {
                if (p_values.get(i) != null) {
                    count++;
                }
            }
            if (count == 0) {
                return null;
            }
        }

        Number ret;
        if (p_type == OlapType.CURRENCY) {
            ret = new Double(count);
        } else if (p_type == OlapType.DOUBLE) {
            ret = new Double(count);
        } else if (p_type == OlapType.INTEGER) {
            ret = new Integer(count);
        } else if (p_type == OlapType.LARGE_INTEGER) {
            ret = new Long(count);
        } else if (p_type == OlapType.UNSIGNED_INTEGER) {
            ret = new Integer(count);
        } else if (p_type == OlapType.UNSIGNED_SHORT) {
            // Counts above Short.MAX_VALUE wrap to negative when narrowed by this cast.
            ret = new Short((short) count);
        } else {
            throw new IllegalArgumentException("Do not know how to handle " + p_type);
        }

        return ret;
    }

    public static CountFunction getCountFunction() {
        return countFunction;
    }

    /**
     * Returns the first value in the given list of values, skipping nulls
     * unless p_countNulls is set.
     */
    public static Object getFirst(List p_values, boolean p_countNulls) {
        // With nulls counted, element 0 is returned even when it is itself null.
        if (p_countNulls) {
            return p_values.size() == 0 ? null : p_values.get(0);
        }
        Object ret = null;
        if (p_values.size() == 0) {
            return ret;
        }
        // Scans forward and stops at the first non-null entry; if every entry is null the loop
        // ends with ret null. Example: [null, 5, 7] gives 5.
        for (int i = 0, n = p_values.size(); i < n; i++) {
            ret = p_values.get(i);
            if (ret != null) {
                break;
            } else {
                ret = null;
            }
        }

        return ret;
    }

    public static FirstFunction getFirstFunction() {
        return firstFunction;
    }

    /**
     * Returns the last value in the given list of values, skipping nulls
     * unless p_countNulls is set.
     */
    public static Object getLast(List p_values, boolean p_countNulls) {
        if (p_countNulls) {
            // With nulls counted, the last element is returned even when it is null.
            int s = p_values.size();
            return s == 0 ? null : p_values.get(s - 1);
        }
        Object ret = null;
        int c = p_values.size();
        if (c == 0) {
            return ret;
        }
        // c-- compares before decrementing, so the loop reads indices size - 1 down to 0 and stops
        // at the first non-null from the end. Example: [3, 9, null] gives 9.
        while (c-- > 0) {
            ret = p_values.get(c);
            if (ret != null) {
                break;
            } else {
                ret = null;
            }
        }

        return ret;
    }

    public static LastFunction getLastFunction() {
        return lastFunction;
    }

    /**
     * Keeps the largest non-null value in the accumulator for p_type; the first flag seeds it from
     * the first non-null entry so the initial zero never takes part. Example: [-5, null, -2] as
     * INTEGER gives -2, not 0. Returns null when no entry is non-null.
     */
    public static Number getMax(List p_values, OlapType p_type) {
        if (p_values.size() == 0) {
            return null;
        }
        double dval = 0;
        short sval = 0;
        int ival = 0;
        long lval = 0;
        boolean first = true;
        for (int i = 0, n = p_values.size(); i < n; i++) {
            Object o = p_values.get(i);
            if (o != null) {
                Number sum = (Number) o;
                if (p_type == OlapType.CURRENCY || p_type == OlapType.DOUBLE) {
                    if (first) {
                        dval = sum.doubleValue();
                    } else {
                        // Math.max returns NaN if either argument is NaN, so a single NaN entry
                        // makes the result NaN.
                        dval = Math.max(dval, sum.doubleValue());
                    }
                } else if (p_type == OlapType.INTEGER || p_type == OlapType.UNSIGNED_INTEGER) {
                    if (first) {
                        ival = sum.intValue();
                    } else {
                        ival = Math.max(ival, sum.intValue());
                    }
                } else if (p_type == OlapType.UNSIGNED_SHORT) {
                    if (first) {
                        sval = sum.shortValue();
                    } else {
                        // Math has no short overload, so the larger value is chosen by a
                        // comparison that stays in short.
                        sval = sval >= sum.shortValue() ? sval : sum.shortValue();
                    }
                } else if (p_type == OlapType.LARGE_INTEGER) {
                    if (first) {
                        lval = sum.longValue();
                    } else {
                        lval = Math.max(lval, sum.longValue());
                    }
                }
                // Set for any non-null entry, even for a type that matches no branch, so such a
                // type reaches the exception below rather than returning null.
                first = false;
            }
        }

        Number ret;
        if (first) {
            ret = null;
        } else if (p_type == OlapType.CURRENCY) {
            ret = new Double(dval);
        } else if (p_type == OlapType.DOUBLE) {
            ret = new Double(dval);
        } else if (p_type == OlapType.INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.LARGE_INTEGER) {
            ret = new Long(lval);
        } else if (p_type == OlapType.UNSIGNED_INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.UNSIGNED_SHORT) {
            ret = new Short(sval);
        } else {
            throw new IllegalArgumentException("Do not know how to handle " + p_type);
        }

        return ret;
    }

    public static MaxFunction getMaxFunction() {
        return maxFunction;
    }

    /**
     * Same scheme as getMax but keeps the smallest non-null value. Example: [3.5, null, 1.0] as
     * DOUBLE gives 1.0; [null] gives null.
     */
    public static Number getMin(List p_values, OlapType p_type) {
        if (p_values.size() == 0) {
            return null;
        }
        double dval = 0;
        short sval = 0;
        int ival = 0;
        long lval = 0;
        boolean first = true;
        for (int i = 0, n = p_values.size(); i < n; i++) {
            Object o = p_values.get(i);
            if (o != null) {
                Number sum = (Number) o;
                if (p_type == OlapType.CURRENCY || p_type == OlapType.DOUBLE) {
                    if (first) {
                        dval = sum.doubleValue();
                    } else {
                        // As with Math.max, a NaN argument makes Math.min return NaN.
                        dval = Math.min(dval, sum.doubleValue());
                    }
                } else if (p_type == OlapType.INTEGER || p_type == OlapType.UNSIGNED_INTEGER) {
                    if (first) {
                        ival = sum.intValue();
                    } else {
                        ival = Math.min(ival, sum.intValue());
                    }
                } else if (p_type == OlapType.UNSIGNED_SHORT) {
                    if (first) {
                        sval = sum.shortValue();
                    } else {
                        sval = sval <= sum.shortValue() ? sval : sum.shortValue();
                    }
                } else if (p_type == OlapType.LARGE_INTEGER) {
                    if (first) {
                        lval = sum.longValue();
                    } else {
                        lval = Math.min(lval, sum.longValue());
                    }
                }
                first = false;
            }
        }

        Number ret;
        if (first) {
            ret = null;
        } else if (p_type == OlapType.CURRENCY) {
            ret = new Double(dval);
        } else if (p_type == OlapType.DOUBLE) {
            ret = new Double(dval);
        } else if (p_type == OlapType.INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.LARGE_INTEGER) {
            ret = new Long(lval);
        } else if (p_type == OlapType.UNSIGNED_INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.UNSIGNED_SHORT) {
            ret = new Short(sval);
        } else {
            throw new IllegalArgumentException("Do not know how to handle " + p_type);
        }

        return ret;
    }

    public static MinFunction getMinFunction() {
        return minFunction;
    }

    /**
     * Pairs each value with the scale at the same index; a null value is skipped together with its
     * scale, and a null scale counts as 0. p_scales must be non-null and must reach at least the
     * last non-null value's index, or the calls on it throw.
     */
    public static Number getScaledSum(List p_values, List p_scales, OlapType p_type) {
        if (p_values.size() == 0) {
            return null;
        }
        if (p_values.size() != p_scales.size()) {
        }

        double dval = 0;
        short sval = 0;
        int ival = 0;
        long lval = 0;
        boolean first = true;
        for (int i = 0, n = p_values.size(); i < n; i++) {
            Object o = p_values.get(i);
            if (o != null) {
                Object scale = p_scales.get(i);
                Number sum = (Number) o;
                Number scaNum = (Number) scale;
                if (p_type == OlapType.CURRENCY || p_type == OlapType.DOUBLE) {
                    dval = dval + sum.doubleValue() + (scaNum == null ? 0.0 : scaNum.doubleValue());
                } else if (p_type == OlapType.INTEGER || p_type == OlapType.UNSIGNED_INTEGER) {
                    ival = ival + sum.intValue() + (scaNum == null ? 0 : scaNum.intValue());
                } else if (p_type == OlapType.UNSIGNED_SHORT) {
                    // The inner cast narrows the running sum before the scale is added and the
                    // outer cast narrows again, so overflow wraps at each step.
                    sval = (short) ((short) (sval + sum.shortValue()) + (scaNum == null ? (short) 0 : scaNum.shortValue()));
                } else if (p_type == OlapType.LARGE_INTEGER) {
                    lval = lval + sum.longValue() + (scaNum == null ? 0l : scaNum.longValue());
                }
                first = false;
            }
        }

        Number ret;
        if (first) {
            ret = null;
        } else if (p_type == OlapType.CURRENCY) {
            ret = new Double(dval);
        } else if (p_type == OlapType.DOUBLE) {
            ret = new Double(dval);
        } else if (p_type == OlapType.INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.LARGE_INTEGER) {
            ret = new Long(lval);
        } else if (p_type == OlapType.UNSIGNED_INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.UNSIGNED_SHORT) {
            ret = new Short(sval);
        } else {
            throw new IllegalArgumentException("Do not know how to handle " + p_type);
        }

        return ret;
    }

    public static SumFunction getSumFunction() {
        return sumFunction;
    }

    /**
     * Returns the sum of all numeric values in p_values ignoring nulls
     * Returns null if no values are non-null
     *
     * @param p_values a List of numbers - can contain nulls
     * @param p_type   the type of object expected
     * @return a valued equal to the sum or null if all null values
     * @throws IllegalArgumentException if the type is not supported
     */
    public static Number getSum(List p_values, OlapType p_type) {
        if (p_values.size() == 0) {
            return null;
        }

        double dval = 0;
        short sval = 0;
        int ival = 0;
        long lval = 0;
        // first records whether any non-null entry was seen, which lets an all-null list return
        // null while a list of zeros returns 0. Example: [null, null] gives null and [0, null]
        // gives 0.
        boolean first = true;
        for (int i = 0, n = p_values.size(); i < n; i++) {
            Object o = p_values.get(i);
            if (o != null) {
                Number sum = (Number) o;
                if (p_type == OlapType.CURRENCY || p_type == OlapType.DOUBLE) {
                    dval += sum.doubleValue();
                } else if (p_type == OlapType.INTEGER || p_type == OlapType.UNSIGNED_INTEGER) {
                    ival += sum.intValue();
                } else if (p_type == OlapType.UNSIGNED_SHORT) {
                    sval += sum.shortValue();
                } else if (p_type == OlapType.LARGE_INTEGER) {
                    lval += sum.longValue();
                }
                first = false;
            }
        }

        Number ret;
        if (first) {
            ret = null;
        } else if (p_type == OlapType.CURRENCY) {
            ret = new Double(dval);
        } else if (p_type == OlapType.DOUBLE) {
            ret = new Double(dval);
        } else if (p_type == OlapType.INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.LARGE_INTEGER) {
            ret = new Long(lval);
        } else if (p_type == OlapType.UNSIGNED_INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.UNSIGNED_SHORT) {
            ret = new Short(sval);
        } else {
            throw new IllegalArgumentException("Do not know how to handle " + p_type);
        }

        return ret;
    }

    /**
     * Computes sum(value * weight) / sum(weight) over pairs at the same index, and only pairs with
     * a non-null weight take part. With p_countNulls a null value still adds its weight to the
     * denominator but nothing to the numerator. Example: values [10, null, 30] with weights [1, 2,
     * 1] as DOUBLE give 40 / 2 = 20.0, or 40 / 4 = 10.0 with nulls counted.
     */
    public static Number getWeightedAverage(List p_values, List p_weights, OlapType p_type, boolean p_countNulls) {
        if (p_values.size() == 0) {
            return null;
        }
        if (p_values.size() != p_weights.size()) {
        }

        double dval = 0;
        short sval = 0;
        int ival = 0;
        long lval = 0;
        int count = 0;
        double dwsum = 0;
        short swsum = 0;
        int iwsum = 0;
        long lwsum = 0;
        for (int i = 0, n = p_values.size(); i < n; i++) {
            Object o = p_values.get(i);
            // The weight is read before any null check, so p_weights must be non-null and at least
            // as long as p_values.
            Object weight = p_weights.get(i);
            if (o != null || p_countNulls) {
                if (weight != null) {
                    Number wsum = (Number) weight;
                    if (p_type == OlapType.CURRENCY || p_type == OlapType.DOUBLE) {
                        dwsum += wsum.doubleValue();
                    } else if (p_type == OlapType.INTEGER || p_type == OlapType.UNSIGNED_INTEGER) {
                        iwsum += wsum.intValue();
                    } else if (p_type == OlapType.UNSIGNED_SHORT) {
                        swsum += wsum.shortValue();
                    } else if (p_type == OlapType.LARGE_INTEGER) {
                        lwsum += wsum.longValue();
                    }

                    if (o != null) {
                        Number sum = (Number) o;
                        if (p_type == OlapType.CURRENCY || p_type == OlapType.DOUBLE) {
                            dval += sum.doubleValue() * wsum.doubleValue();
                        } else if (p_type == OlapType.INTEGER || p_type == OlapType.UNSIGNED_INTEGER) {
                            // Products and sums use int arithmetic, which wraps on overflow
                            // without any error.
                            ival += sum.intValue() * wsum.intValue();
                        } else if (p_type == OlapType.UNSIGNED_SHORT) {
                            sval += sum.shortValue() * wsum.shortValue();
                        } else if (p_type == OlapType.LARGE_INTEGER) {
                            lval += sum.longValue() * wsum.longValue();
                        }
                        count++;
                    }
                }
            }
        }

        Number ret;
        // count grows only for a non-null value with a non-null weight, so weights paired only
        // with null values never produce a result.
        if (count == 0) {
            ret = null;
        } else if (p_type == OlapType.CURRENCY) {
            ret = new Double(dval / dwsum);
        } else if (p_type == OlapType.DOUBLE) {
            ret = new Double(dval / dwsum);
        } else if (p_type == OlapType.INTEGER) {
            // For the integer types a zero weight total throws ArithmeticException; the double
            // branches give NaN or infinity instead.
            ret = new Integer(ival / iwsum);
        } else if (p_type == OlapType.LARGE_INTEGER) {
            ret = new Long(lval / lwsum);
        } else if (p_type == OlapType.UNSIGNED_INTEGER) {
            ret = new Integer(ival / iwsum);
        } else if (p_type == OlapType.UNSIGNED_SHORT) {
            ret = new Short((short) (sval / swsum));
        } else {
            throw new IllegalArgumentException("Do not know how to handle " + p_type);
        }

        return ret;
    }

    /**
     * Takes the weighted sum
     */
    public static Number getWeightedSum(List p_values, List p_weights, OlapType p_type) {
        if (p_values.size() == 0) {
            return null;
        }
        if (p_values.size() != p_weights.size()) {
        }
        double dval = 0;
        int ival = 0;
        long lval = 0;
        short sval = 0;
        boolean first = true;
        // Each non-null value is multiplied by the weight at its index, a null weight acting as 1,
        // and the products are summed. Example: values [2, null, 3] with weights [5, 7, null] as
        // INTEGER give 2*5 + 3*1 = 13. Weights are read only for non-null values, so p_weights
        // must be non-null and reach the last non-null value's index.
        for (int i = 0, n = p_values.size(); i < n; i++) {
            Object o = p_values.get(i);
            if (o != null) {
                Object weight = p_weights.get(i);
                Number sum = (Number) o;
                Number wsum = (Number) weight;
                if (p_type == OlapType.CURRENCY || p_type == OlapType.DOUBLE) {
                    dval = dval + (sum.doubleValue() * (wsum == null ? 1.0 : wsum.doubleValue()));
                } else if (p_type == OlapType.INTEGER || p_type == OlapType.UNSIGNED_INTEGER) {
                    ival = ival + (sum.intValue() * (wsum == null ? 1 : wsum.intValue()));
                } else if (p_type == OlapType.UNSIGNED_SHORT) {
                    // The product is computed in int and narrowed to short by the compound
                    // assignment.
                    sval += sum.shortValue() * (wsum == null ? (short) 1 : wsum.shortValue());
                } else if (p_type == OlapType.LARGE_INTEGER) {
                    lval = lval + (sum.longValue() * (wsum == null ? 1L : wsum.longValue()));
                }
                first = false;
            }
        }

        Number ret;
        if (first) {
            ret = null;
        } else if (p_type == OlapType.CURRENCY) {
            ret = new Double(dval);
        } else if (p_type == OlapType.DOUBLE) {
            ret = new Double(dval);
        } else if (p_type == OlapType.INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.LARGE_INTEGER) {
            ret = new Long(lval);
        } else if (p_type == OlapType.UNSIGNED_INTEGER) {
            ret = new Integer(ival);
        } else if (p_type == OlapType.UNSIGNED_SHORT) {
            ret = new Short(sval);
        } else {
            throw new IllegalArgumentException("Do not know how to handle " + p_type);
        }

        return ret;
    }

    /**
     * Evaluates an aggregate over a list of values of the given type
     */
    public interface Function {
        /**
         * Every implementation here returns null for an empty list; the numeric ones return a
         * Number boxed for type, while the first and last ones return the list element unchanged.
         */
        public Object evaluate(List values, OlapType type);
    }

    /**
     * Binds a null-counting choice to getAverage; the no-arg form divides by the non-null count
     * only.
     */
    public static class AverageFunction implements Function {
        protected boolean countNulls;

        public AverageFunction() {
            this(false);
        }

        public AverageFunction(boolean countNulls) {
            this.countNulls = countNulls;
        }

        public Object evaluate(List p_values, OlapType p_type) {
            return getAverage(p_values, p_type, countNulls);
        }
    }

    /**
     * Binds a null-counting choice to getCount; the no-arg form counts only non-null entries.
     */
    public static class CountFunction implements Function {
        protected boolean countNulls;

        public CountFunction() {
            this(false);
        }

        public CountFunction(boolean countNulls) {
            this.countNulls = countNulls;
        }

        public Object evaluate(List p_values, OlapType p_type) {
            return getCount(p_values, p_type, countNulls);
        }
    }

    /**
     * Binds a null-counting choice to getFirst and ignores type; the no-arg form skips leading
     * nulls.
     */
    public static class FirstFunction implements Function {
        protected boolean countNulls;

        public FirstFunction() {
            this(false);
        }

        public FirstFunction(boolean countNulls) {
            this.countNulls = countNulls;
        }

        public Object evaluate(List p_values, OlapType p_type) {
            return getFirst(p_values, countNulls);
        }
    }

    /**
     * Binds a null-counting choice to getLast and ignores type; the no-arg form skips trailing
     * nulls.
     */
    public static class LastFunction implements Function {
        protected boolean countNulls;

        public LastFunction() {
            this(false);
        }

        public LastFunction(boolean countNulls) {
            this.countNulls = countNulls;
        }

        public Object evaluate(List p_values, OlapType p_type) {
            return getLast(p_values, countNulls);
        }
    }

    /**
     * Stateless adapter over getMax, which always skips nulls, so there is no null option.
     */
    public static class MaxFunction implements Function {
        public Object evaluate(List p_values, OlapType p_type) {
            return getMax(p_values, p_type);
        }
    }

    /**
     * Stateless adapter over getMin, which always skips nulls.
     */
    public static class MinFunction implements Function {
        public Object evaluate(List p_values, OlapType p_type) {
            return getMin(p_values, p_type);
        }
    }

    /**
     * Stores the scale list, as given, that evaluate pairs with the values by index. The no-arg
     * constructor leaves it null, so setWeights must be called before evaluate on any non-empty
     * list, or getScaledSum fails on the null list.
     */
    public static class ScaledSumFunction implements Function {
        protected List weights;

        public ScaledSumFunction() {
            this(null);
        }

        public ScaledSumFunction(List p_weights) {
            setWeights(p_weights);
        }

        public void setWeights(List p_weights) {
            this.weights = p_weights;
        }

        public List getWeights() {
            return weights;
        }

        public Object evaluate(List p_values, OlapType p_type) {
            return getScaledSum(p_values, weights, p_type);
        }
    }

    /**
     * Stateless adapter over getSum, which skips nulls and returns null when all entries are null.
     */
    public static class SumFunction implements Function {
        public Object evaluate(List p_values, OlapType p_type) {
            return getSum(p_values, p_type);
        }
    }

    /**
     * Stores a weight list and a null-counting flag for getWeightedAverage; every constructor
     * funnels into the two-argument one. Without a weight list, evaluate on a non-empty list
     * fails, so setWeights must be called first.
     */
    public static class WeightedAverageFunction implements Function {
        protected List weights;
        protected boolean countNulls;

        public WeightedAverageFunction() {
            this(null, false);
        }

        public WeightedAverageFunction(boolean countNulls) {
            this(null, countNulls);
        }

        public WeightedAverageFunction(List p_weights) {
            this(p_weights, false);
        }

        public WeightedAverageFunction(List p_weights, boolean countNulls) {
            setWeights(p_weights);
            this.countNulls = countNulls;
        }

        public void setWeights(List p_weights) {
            this.weights = p_weights;
        }

        public List getWeights() {
            return weights;
        }

        public Object evaluate(List p_values, OlapType p_type) {
            return getWeightedAverage(p_values, weights, p_type, countNulls);
        }
    }

    /**
     * Stores the weight list, as given, for getWeightedSum; the no-arg constructor leaves it null,
     * so setWeights is needed before evaluate on a non-empty list.
     */
    public static class WeightedSumFunction implements Function {
        protected List weights;

        public WeightedSumFunction() {
            this(null);
        }

        public WeightedSumFunction(List p_weights) {
            setWeights(p_weights);
        }

        public void setWeights(List p_weights) {
            this.weights = p_weights;
        }

        public List getWeights() {
            return weights;
        }

        public Object evaluate(List p_values, OlapType p_type) {
            return getWeightedSum(p_values, weights, p_type);
        }
    }
}
