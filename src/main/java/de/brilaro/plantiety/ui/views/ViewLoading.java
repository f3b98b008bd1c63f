/*
 * Shows an indeterminate spinner beside a loading text, centred in a horizontal row. Callers can
 * replace the text with another string resource through setLoadingText.
 */
package de.brilaro.plantiety.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.plantiety.R;

public class ViewLoading extends LinearLayout
{
    TextView mTxtLoading;

    public ViewLoading(Context context)
    {
        super(context);

        setGravity(Gravity.CENTER);

        ProgressBar loading = new ProgressBar(context);
        loading.setIndeterminate(true);
        addView(loading);

        mTxtLoading = new TextView(context);
        mTxtLoading.setGravity(Gravity.CENTER_VERTICAL);
        mTxtLoading.setText(R.string.loading);

        // Matching the parent height lets CENTER_VERTICAL line the text up with the spinner.
        addView(mTxtLoading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setLoadingText(int txtRes)
    {
        mTxtLoading.setText(txtRes);
    }
}
