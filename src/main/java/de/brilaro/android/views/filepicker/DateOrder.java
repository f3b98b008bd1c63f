/*
 * Maps a date direction to an SQL order: old-to-new gives ASC, new-to-old gives DESC, and NONE or
 * null gives the caller's fallback.
 */
package de.brilaro.android.views.filepicker;

import de.brilaro.android.core.ui.model.Order;

public enum DateOrder
{
	NONE,FROM_NEW_TO_OLD,FROM_OLD_TO_NEW;
	
	public static Order getSQLOrder(DateOrder toConvert, Order forNone)
	{
		if(toConvert==FROM_OLD_TO_NEW)
		{
			return Order.ASC;
		}
		else if(toConvert==FROM_NEW_TO_OLD)
		{
			return Order.DESC;
		}
		else
		{
			return forNone;
		}
	}
}
