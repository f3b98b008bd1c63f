/*
 * Builds a fixed headline block in code. A bold, dark text line taken from a string resource is
 * indented by the shared padding and stacked above a full-width grey rule, with the shared margin
 * below the rule.
 */
package de.brilaro.plantiety.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The class ViewHeadline shows a bold headline with a divider line below it.
 */
public class ViewHeadline extends LinearLayout
{
    /**
     * title is a string resource id, passed to setText(int).
     */
    public ViewHeadline(Context ctx, int title)
    {
        super(ctx);

        setOrientation(LinearLayout.VERTICAL);

        TextView txtHeadline = new TextView(ctx);
        txtHeadline.setTypeface(Typeface.DEFAULT_BOLD);
        txtHeadline.setTextColor(0xFF3A3A3A);
        txtHeadline.setText(title);
        txtHeadline.setPadding(UIProperties.GetPadding(), 0, 0, 0);

        LinearLayout.LayoutParams lpHeadline = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(txtHeadline,lpHeadline);

        View separator = new View(ctx);
        separator.setBackgroundColor(0xFFC0C0C0);

        // The divider is exactly 2 pixels tall, not density-scaled, and spans the parent's width.
        LinearLayout.LayoutParams lpSeparator = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        lpSeparator.bottomMargin = UIProperties.GetMargin();
        addView(separator, lpSeparator);
    }
}
