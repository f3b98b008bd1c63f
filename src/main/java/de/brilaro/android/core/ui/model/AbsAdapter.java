package de.brilaro.android.core.ui.model;

import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;

/**
 * {@link MVAbsAdapter} under its older name.
 */
public abstract class AbsAdapter extends MVAbsAdapter
{
}
