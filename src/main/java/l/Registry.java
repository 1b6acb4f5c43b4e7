/*
 * An empty type; ParcelBase holds three instances of it.
 */
package l;

public final class Registry {
}
