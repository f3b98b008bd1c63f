package de.brilaro.gplus.internal.exif;

/**
 * Used to mark elements as being not null.
 */
@SuppressWarnings("UnusedDeclaration")
public @interface NotNull
{
}
