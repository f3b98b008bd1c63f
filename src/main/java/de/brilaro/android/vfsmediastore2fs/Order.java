/*
 * Sort direction that MediaStore.setSortOrder maps to an SQL ASC or DESC suffix.
 */
package de.brilaro.android.vfsmediastore2fs;

public enum Order
{
	ASC,
	DESC
}
