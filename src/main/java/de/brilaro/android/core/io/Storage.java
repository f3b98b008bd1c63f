package de.brilaro.android.core.io;

import de.brilaro.android.core.utils.UtilsStorage;

/**
 * The key/value storage of {@link UtilsStorage} under its older name.
 */
public class Storage extends UtilsStorage {
}
