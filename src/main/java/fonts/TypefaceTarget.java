/*
 * Carries the host-supplied callback that a loaded typeface is delivered to.
 */
package fonts;

public final class TypefaceTarget {
    public TypefaceCallback callback;
}
