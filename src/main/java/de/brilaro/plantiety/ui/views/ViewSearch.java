/*
 * Builds a search bar from a single-line text field with a clear icon to its right. The icon is
 * shown while the field holds text and hidden when it is empty. Tapping the icon clears the field,
 * hides the keyboard and calls removeTextSearch on the listener. The keyboard's Done action passes
 * the text to searchPlant, but only when it has non-whitespace content. The listener is optional
 * and can be set or replaced at any time.
 */
package de.brilaro.plantiety.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.plantiety.R;

public class ViewSearch extends RelativeLayout
{
    private EditText mEtSearch;
    private ImageView mIvRemoveText;
    private IViewSearch mListener;

    public ViewSearch(Context ctx)
    {
        super(ctx);

        setBackgroundColor(Color.WHITE);

        mIvRemoveText = new ImageView(ctx);
        // An id is needed so that the text field's LEFT_OF rule can refer to this icon.
        mIvRemoveText.setId(3356);
        mIvRemoveText.setImageResource(R.drawable.ic_action_cancel);

        mIvRemoveText.setAdjustViewBounds(true);

        // Starts hidden because the field starts empty.
        mIvRemoveText.setVisibility(View.GONE);
        mIvRemoveText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mIvRemoveText.setVisibility(View.GONE);
                // Setting null also fires the text watcher, which hides the icon as well.
                mEtSearch.setText(null);

                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);

                if(mListener != null)
                {
                    mListener.removeTextSearch();
                }
            }
        });

        RelativeLayout.LayoutParams lpRemove = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpRemove.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpRemove.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(mIvRemoveText, lpRemove);

        mEtSearch = new EditText(ctx);
        mEtSearch.setSingleLine();
        mEtSearch.setId(123);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to its full-screen extract
        // editor in landscape.
        mEtSearch.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mEtSearch.setHint(R.string.search_plant);

        mEtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s.length() > 0)
                {
                    mIvRemoveText.setVisibility(View.VISIBLE);
                }
                else
                {
                    mIvRemoveText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Whitespace-only input is ignored, but the untrimmed text is what gets passed on.
                if (mListener != null && v.getText().toString().trim().length() > 0)
                {
                    mListener.searchPlant(v.getText().toString());
                }
                // Returning false lets the default Done handling run as well.
                return false;
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The field spans from the left edge up to the icon's left side.
        lp.addRule(RelativeLayout.LEFT_OF, mIvRemoveText.getId());

        addView(mEtSearch, lp);
    }

    /**
     * setText fires the watcher, so the clear icon also follows text set from code.
     */
    public void setTextSearch(String txt)
    {
        mEtSearch.setText(txt);
    }

    public String getTextSearch()
    {
        return mEtSearch.getText().toString();
    }

    public void setListener(IViewSearch listener)
    {
        mListener = listener;
    }

    /**
     * searchPlant is called on Done with non-blank text, and removeTextSearch after the clear icon
     * is tapped.
     */
    public interface IViewSearch
    {
        public void searchPlant(String plantName);
        public void removeTextSearch();
    }
}
