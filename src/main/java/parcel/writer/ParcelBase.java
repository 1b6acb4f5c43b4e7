/*
 * Abstract base that holds three Registry references given at construction and declares the seek,
 * entry and nesting operations a subclass must supply.
 */
package parcel.writer;

import l.Registry;

public abstract class ParcelBase {
    public final Registry discovered;
    public final Registry initialized;
    public final Registry initializing;

    public ParcelBase(Registry discovered, Registry initialized, Registry initializing) {
        this.discovered = discovered;
        this.initialized = initialized;
        this.initializing = initializing;
    }

    public abstract ParcelBase startNested();

    public abstract boolean seekToKey(int key);

    public abstract void beginEntry(int key);
}
