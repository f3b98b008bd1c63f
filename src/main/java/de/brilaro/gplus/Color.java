/*
 * Declares no members of its own and only extends ColorARGB.
 */
package de.brilaro.gplus;

public class Color extends ColorARGB {

}
