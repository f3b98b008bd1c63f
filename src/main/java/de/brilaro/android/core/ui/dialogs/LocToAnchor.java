package de.brilaro.android.core.ui.dialogs;

/**
 * Where a dialog with an anchor view lies compared to the anchor.
 */
public enum LocToAnchor {
    BELOW_ANCHOR, ABOVE_ANCHOR, LEFT_OF_ANCHOR, RIGHT_OF_ANCHOR
}
