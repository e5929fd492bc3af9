/*
 * Shifts a one-based value down by one: 1 becomes 0 and 0 becomes -1.
 */
package mapping;

public final class EnumMapper {
    public static int toCode(int value) {
        return value - 1;
    }
}
