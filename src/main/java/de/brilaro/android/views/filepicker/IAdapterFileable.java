/*
 * Empty marker interface; implementing it adds no methods.
 */
package de.brilaro.android.views.filepicker;

public interface IAdapterFileable
{
}
