/*
 * Shows the EXIF table of a file-system object as a vertical scrolling list, either as a popup
 * tied to an anchor view or as a standalone dialog. Building the view reads the file right away,
 * so both static helpers pay that cost before showing.
 */
package de.brilaro.android.views.exif;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VirtualDataObject;

public class ViewExif extends MVW_ScrollListVert {

	public ViewExif(Context context, VirtualDataObject vdo) {
		super(context);
		// The object must expose a local file; its absolute path goes to setFilename before the
		// adapter is attached.
		String filename = vdo.getAbstraction(OperationLocalFile.class).getAbsolutePath();
		AdapterExifData aed = new AdapterExifData(context);
		aed.setFilename(filename);
		setAdapter(aed);
	}

	public static DialogContent showAsPupup(Context context, VirtualDataObject vdo, View anchor) {
		return Dlg.buildContent(context).setContent(new ViewExif(context, vdo)).setAnchor(anchor)
				.setHasUserInput(false).create().show();
	}

	public static Dialog showAsDialog(Context context, VirtualDataObject vdo) {
		return Dlg.buildContent(context).setContent(new ViewExif(context, vdo)).setHasUserInput(false).create()
				.show();
	}
}
