/*
 * Throws NullPointerException naming the expression when the value is null.
 */
package util;

public final class Checks {
    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }
}
