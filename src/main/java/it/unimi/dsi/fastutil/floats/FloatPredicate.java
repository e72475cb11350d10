/*
 * Float-specialised predicate that also satisfies Predicate<Float> and DoublePredicate, with every
 * boxed or double entry point routed into test(float). The and and or combinators short-circuit:
 * the second predicate runs only when the first does not already decide the result.
 */
package it.unimi.dsi.fastutil.floats;

import it.unimi.dsi.fastutil.SafeMath;

import java.util.Objects;
import java.util.function.DoublePredicate;
import java.util.function.Predicate;

@FunctionalInterface
public interface FloatPredicate extends Predicate<Float>, DoublePredicate {

    boolean test(float value);

    @Override
    @Deprecated
    default boolean test(double value) {
        // The double is narrowed through SafeMath.safeDoubleToFloat before the float test runs.
        return test(SafeMath.safeDoubleToFloat(value));
    }

    @Override
    @Deprecated
    default boolean test(Float value) {
        // Unboxing throws NullPointerException for a null Float.
        return test(value.floatValue());
    }

    default FloatPredicate and(FloatPredicate other) {
        Objects.requireNonNull(other);
        return (value) -> {
            return test(value) && other.test(value);
        };
    }

    @Override
    default FloatPredicate and(DoublePredicate other) {
        FloatPredicate predicate;
        // A FloatPredicate is reused directly, while any other DoublePredicate is adapted,
        // widening each float to double losslessly.
        if (other instanceof FloatPredicate) {
            predicate = (FloatPredicate)other;
        } else {
            // A null other fails here with NullPointerException when the method reference is
            // created.
            predicate = other::test;
        }

        return and(predicate);
    }

    @Override
    @Deprecated
    default Predicate<Float> and(Predicate<? super Float> other) {
        // Delegates to the Predicate default, so both sides receive the boxed Float.
        return Predicate.super.and(other);
    }

    @Override
    default FloatPredicate negate() {
        return (value) -> {
            return !test(value);
        };
    }

    default FloatPredicate or(FloatPredicate other) {
        Objects.requireNonNull(other);
        return (value) -> {
            return test(value) || other.test(value);
        };
    }

    @Override
    default FloatPredicate or(DoublePredicate other) {
        FloatPredicate predicate;
        if (other instanceof FloatPredicate) {
            predicate = (FloatPredicate)other;
        } else {
            predicate = other::test;
        }

        return or(predicate);
    }

    @Override
    @Deprecated
    default Predicate<Float> or(Predicate<? super Float> other) {
        return Predicate.super.or(other);
    }
}
