/*
 * Renders offline-data progress as one bar split into two halves: the download stage fills 0 to 50
 * and the save stage fills 50 to 100. A step label, a detail line and a percentage accompany the
 * bar. setProgressInfo maps each state of ControllerService.ProgressInfo onto these views, and
 * unzipping changes only the detail line.
 */
package de.brilaro.plantiety.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.service.ControllerService;

/**
 * Shows the progress of downloading and saving the offline data.
 */
public class ViewOfflineProgress extends LinearLayout
{
    private TextView mTxtSteps;
    private ProgressBar mProgressBar;
    private TextView mTxtProgress;
    private TextView mTxtPercentage;

    public ViewOfflineProgress(Context context)
    {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        int pad = UIProperties.GetPadding();
        setPadding(pad, pad, pad, pad);

        mTxtSteps = new TextView(context);
        mTxtSteps.setText(R.string.progressbar_connecting);
        addView(mTxtSteps);

        mTxtProgress = new TextView(context);
        addView(mTxtProgress);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(false);
        // A maximum of 100 lets the same integer serve as both the bar position and the percentage
        // text.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        addView(mProgressBar);

        mTxtPercentage = new TextView(context);
        mTxtPercentage.setGravity(Gravity.RIGHT);
        mTxtPercentage.setText("0%");

        addView(mTxtPercentage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setProgressInfo(final ControllerService.ProgressInfo progressInfo)
    {
        // Any state not listed here leaves all views unchanged.
        switch (progressInfo.getState())
        {
            // Leaves the step label, bar and percentage at their last values.
            case UNZIP:
                mTxtProgress.setText(R.string.progressbar_unzip_data);
                break;

            case DOWNLOAD:
            {
                mTxtSteps.setText(getResources().getString(R.string.progressbar_steps, 1, 2));

                // Byte counts are truncated to whole mebibytes before the ratio is taken. For
                // example, 30 MB of 120 MB gives 30/120 × 50 = 12.5, which is shown as 12%.
                int currentMB = progressInfo.getCurrent() / 1024 / 1024;
                int totalMB = progressInfo.getTotal() / 1024 / 1024;
                mTxtProgress.setText(getResources().getString(R.string.progressbar_downloading, currentMB, totalMB));

                int progress = (int) ((float) currentMB / totalMB * 50);
                mProgressBar.setProgress(progress);
                mTxtPercentage.setText(progress + "%");
                break;
            }

            case SAVE:
            {
                mTxtSteps.setText(getResources().getString(R.string.progressbar_steps, 2, 2));
                mTxtProgress.setText(getResources().getString(R.string.progressbar_load_data, progressInfo.getCurrent(), progressInfo.getTotal()));

                // Saving uses the raw current and total values and adds the finished first half,
                // so 3 of 10 gives 0.3 × 50 + 50 = 65%.
                int progress = (int) ((float) progressInfo.getCurrent() / progressInfo.getTotal() * 50 + 50);
                mProgressBar.setProgress(progress);
                mTxtPercentage.setText(progress + "%");
                break;
            }
        }
    }
}
