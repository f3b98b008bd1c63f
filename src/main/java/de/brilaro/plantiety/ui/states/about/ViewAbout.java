/*
 * Builds the about header as a vertical stack of sections, each a ViewHeadline followed by
 * indented text from string resources. The telephone, email and web lines are partly clickable: a
 * marker substring ("+", "info", "http") is searched in the text, and the span runs from it to the
 * end. A click hands that same substring to the matching UIController open method. The developer
 * text and the logo both open the separate developer link resource. Everything is built once in
 * the constructor through initUI and createTextLink.
 */
package de.brilaro.plantiety.ui.states.about;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.views.ViewHeadline;

/**
 * Contact, responsibles, register and developer information
 */
public class ViewAbout extends LinearLayout
{
    private UIController mController;

    public ViewAbout(UIController controller)
    {
        super(controller.getContext());
        // The click handlers below read this field when they run, not when initUI builds them.
        mController = controller;
        initUI();
    }

    private void initUI()
    {
        final Context context = getContext();
        // pad indents every text line on the left and, used as a bottom margin, closes each
        // section.
        final int pad = UIProperties.GetPadding();

        setOrientation(LinearLayout.VERTICAL);

        addView(new ViewHeadline(context, R.string.about_contact));

        final String txtTelephone = context.getString(R.string.about_contact_telephone);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        // The text must contain "+", since the span starts at its first index. For "Tel. +1 555"
        // the index is 5, so "+1 555" is underlined and that same substring is dialed.
        addView(createTextLink(txtTelephone, txtTelephone.indexOf("+"), txtTelephone.length(), new Runnable()
        {
            @Override
            public void run()
            {
                mController.openTelephone(txtTelephone.substring(txtTelephone.indexOf("+")));
            }
        }), params);

        TextView text = new TextView(context);
        text.setText(R.string.about_contact_fax);
        // Each child gets a fresh LayoutParams because a params object stays attached to its view,
        // and later changes such as bottomMargin would otherwise reach earlier lines.
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        addView(text, params);

        final String txtEmail = context.getString(R.string.about_contact_email);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        // The link starts at the first "info", so any text before it, such as a label, stays
        // plain.
        addView(createTextLink(txtEmail, txtEmail.indexOf("info"), txtEmail.length(), new Runnable()
        {
            @Override
            public void run()
            {
                mController.openEmail(txtEmail.substring(txtEmail.indexOf("info")));
            }
        }), params);

        final String txtWeb = context.getString(R.string.about_contact_web);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        // Only the web line gets a bottom margin, which ends the contact section.
        params.bottomMargin = pad;
        addView(createTextLink(txtWeb, txtWeb.indexOf("http"), txtWeb.length(), new Runnable()
        {
            @Override
            public void run()
            {
                mController.openWebsite(txtWeb.substring(txtWeb.indexOf("http")));
            }
        }), params);

        addView(new ViewHeadline(context, R.string.about_responsable));

        text = new TextView(context);
        text.setText(R.string.about_responsable_text);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        params.bottomMargin = pad;
        addView(text, params);

        addView(new ViewHeadline(context, R.string.about_register));

        text = new TextView(context);
        text.setText(R.string.about_register_text);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        params.bottomMargin = pad;
        addView(text, params);

        addView(new ViewHeadline(context, R.string.about_developed));
        final String txtDev = context.getString(R.string.about_developed_text);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        params.bottomMargin = pad;
        // The whole developer text is the span, but the target is the separate link resource, not
        // the shown text.
        addView(createTextLink(txtDev, 0, txtDev.length(), new Runnable()
        {
            @Override
            public void run()
            {
                mController.openWebsite(context.getString(R.string.about_developed_link));
            }
        }), params);


        ImageView logo = new ImageView(context);
        // Small logo on smartphones, big on big tablets, medium on everything else.
        logo.setImageResource(UIProperties.IsScreenSmarphone() ? R.drawable.fenlerel_logo_small
                :
                UIProperties.IsScreenTabletBig() ?
                        R.drawable.fenlerel_logo_big
                        : R.drawable.fenlerel_logo_medium);
        logo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mController.openWebsite(context.getString(R.string.about_developed_link));
            }
        });


        // Width is 150 dip on smartphones and 300 dip otherwise; height follows the image.
        params = new LinearLayout.LayoutParams(UIProperties.IsScreenSmarphone() ? UIProperties.dipToPix(150)
                : UIProperties.dipToPix(300), LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;

        addView(logo, params);
    }


    /**
     * Makes the range from start (inclusive) to end (exclusive) of strText clickable. The
     * SPANNABLE buffer type makes getText return a Spannable for the cast below.
     * LinkMovementMethod routes touches to the ClickableSpan; without it, taps do nothing.
     */
    private TextView createTextLink(String strText, final int start, final int end, final Runnable runnable)
    {
        TextView text = new TextView(getContext());
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(strText, TextView.BufferType.SPANNABLE);
        ClickableSpan myClickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                runnable.run();
            }
        };
        ((Spannable) text.getText()).setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return text;
    }
}
