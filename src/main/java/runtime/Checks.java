/*
 * Forwards Kotlin's null and equality checks to kotlin.jvm.internal.Intrinsics through one class.
 * The parameter checks end in Intrinsics.checkNotNullParameter, the expression checks in
 * checkNotNullExpressionValue, and the uninitialized-property methods in
 * throwUninitializedPropertyAccessException. Each alias calls the long-named method in this class
 * rather than Intrinsics, so changing that method changes its synonyms too.
 */
package runtime;

import kotlin.jvm.internal.Intrinsics;

/** The null and equality checks the compiled Kotlin callers make; synonyms share one body. */
public final class Checks {
    private Checks() {
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkParameter(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    public static void checkParameterNotNull(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpressionValue(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkValueNotNull(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /**
     * Intrinsics.areEqual counts two nulls as equal and otherwise returns first.equals(second).
     */
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /**
     * Intrinsics throws UninitializedPropertyAccessException naming the property, so this never
     * returns normally.
     */
    public static void throwUninitializedPropertyAccessException(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }

    public static void throwUninitialized(String property) {
        throwUninitializedPropertyAccessException(property);
    }
}
