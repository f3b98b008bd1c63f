package de.brilaro.gplus.internal.exif;

/**
 * Used to mark elements as being optionally null.
 */
@SuppressWarnings("UnusedDeclaration")
public @interface Nullable
{
}
