/*
 * View that asks an assigned DnDContext to paint the current drag preview on each draw pass.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * 
 * Draws the drag preview of the assigned {@link DnDContext}.
 * 
 */
public class DnDPainterView extends View {

    private DnDContext _context;

	public DnDPainterView(Context context) {
		super(context);
	}

    public void setDnDContext(DnDContext ctx){
        _context = ctx;
    }

	@Override
	protected void onDraw(Canvas canvas) {

        // Before setDnDContext is called, draw passes paint nothing.
        if (_context != null){
            _context.dispatchDnDPreviewDraw(canvas);
        }
    }

}
