/*
 * Ascending or descending sort direction.
 */
package de.brilaro.android.core.ui.model;

/**
 * Sort order.
 */
public enum Order
{
	ASC, DESC
}
