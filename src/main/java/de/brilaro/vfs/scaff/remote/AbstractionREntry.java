/*
 * Lets a virtual data object expose the remote REntry it wraps; both stream wrappers return their
 * RFile or RFolder here.
 */
package de.brilaro.vfs.scaff.remote;

public interface AbstractionREntry {
    REntry getREntry();
}
