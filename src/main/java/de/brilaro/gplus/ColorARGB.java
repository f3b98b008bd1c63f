package de.brilaro.gplus;

/**
 * Base of colours held as alpha, red, green and blue.
 */
public class ColorARGB {

}
