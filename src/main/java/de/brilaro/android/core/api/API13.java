/*
 * Adds a static wrapper for Display.getSize, which writes the display size into the given Point,
 * to the API12 wrappers.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;

public class API13 extends API12
{

	@SuppressLint("NewApi")
	public static void Display_getSize(Display d, Point p)
	{
		d.getSize(p);
	}
}
