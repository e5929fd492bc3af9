/*
 * Empty final class with no members or behaviour of its own.
 */
package connection;

public final class NullConnection {
}
