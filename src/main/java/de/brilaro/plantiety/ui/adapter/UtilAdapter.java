/*
 * Declares an empty public class in the adapter package, with no members.
 */
package de.brilaro.plantiety.ui.adapter;

public class UtilAdapter {
}
