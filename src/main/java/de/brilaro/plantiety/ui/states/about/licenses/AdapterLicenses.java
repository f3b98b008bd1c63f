/*
 * Supplies the license cards for a ListView. The constructor reads the bundle descriptions from
 * InfoBundle once. It folds every entry that has a license link, from a bundle's top-level entries
 * and its parts, into one GroupLicense per link; groups come out in HashMap order. Each group
 * holds a display name from LicenseFactory, the link, optional custom license text and one title
 * line per contributing entry. getView binds a group to a reused or new MView, whose options icon
 * forwards the group's link and text to the listener given to setListener.
 */
package de.brilaro.plantiety.ui.states.about.licenses;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.info.InfoBuild;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.states.about.licenses.model.Bundle;
import de.brilaro.plantiety.ui.states.about.licenses.model.Entry;
import de.brilaro.plantiety.ui.states.about.licenses.model.InfoBundle;
import de.brilaro.plantiety.ui.states.about.licenses.model.License;
import de.brilaro.plantiety.ui.states.about.licenses.model.Meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AdapterLicenses extends BaseAdapter
{
    private Context mContext;
    private List<GroupLicense> mInfos;
    /**
     * May stay null, and option clicks are then ignored.
     */
    private IAdapterLicense mListener;

    public AdapterLicenses(final Context context)
    {
        mContext = context;

        List<Bundle> bundleInfos = InfoBundle.getXMLBundles();

        mInfos = groupPerLicenseName(bundleInfos);
    }

    private List<GroupLicense> groupPerLicenseName(List<Bundle> bundleInfos)
    {
        HashMap<String, GroupLicense> groups = new HashMap<String, GroupLicense>();
        for (Bundle bundle : bundleInfos)
        {
            License license = bundle.getLicense();

            // Top-level entries and part entries feed the same map, so one link used in both
            // places yields a single group.
            getLicenses(bundle, groups, license.getEntries());
            getLicenses(bundle, groups, license.getParts().getEntries());
        }
        return new ArrayList<GroupLicense>(groups.values());
    }

    private void getLicenses(Bundle bundle, HashMap<String, GroupLicense> groups, List<Entry> entries)
    {
        for (Entry entry : entries)
        {
            // Entries without a license link are left out of the list.
            if (entry.getLicenseLink() != null)
            {
                if (groups.containsKey(entry.getLicenseLink()))
                {
                    GroupLicense group = groups.get(entry.getLicenseLink());
                    // For an existing group only a title line is added. Title, link and full text
                    // stay as set by the first entry with this link, so a later entry's custom
                    // license is not shown.
                    group.apis.add(getTitleAPI(bundle.getMeta(), entry));
                }
                else
                {
                    GroupLicense group = new GroupLicense();
                    group.title = LicenseFactory.getStringLicense(entry.getLicenseLink());
                    group.link = entry.getLicenseLink();
                    // null when the entry has no custom license; the popup then offers only the
                    // homepage item.
                    group.fullLicense = entry.getCustomLicense() == null ? null : entry.getCustomLicense().getValue();
                    List<String> apis = new ArrayList<String>();
                    apis.add(getTitleAPI(bundle.getMeta(), entry));
                    group.apis = apis;
                    groups.put(entry.getLicenseLink(), group);
                }
            }
        }
    }

    private String getTitleAPI(Meta meta, Entry entry)
    {
        // The suffix is at most the first four commit characters in parentheses: "a1b2c3d" gives "
        // (a1b2)", "ab" gives " (ab)", and an empty commit gives no suffix.
        int endCut = 4;
        String code = meta.getGitCommit().getValue();
        if (code.length() < 4)
            endCut = code.length();

        if (endCut == 0)
            code = "";
        else
            code = " (" + code.substring(0, endCut) + ")";

        String version;
        // An entry's own version and external package override the bundle meta values.
        if (entry.getVersion() == null)
        {
            version = meta.getVersion().getValue();
        }
        else
        {
            version = entry.getVersion();
        }
        String s;
        if (entry.getExternalPackage() == null)
        {
            s = meta.getSymbolicName().getValue() + "." + meta.getName().getValue();
        }
        else
        {
            s = entry.getExternalPackage();
        }

        // The result reads: project name, package in parentheses, the formatted version string,
        // then the commit suffix, e.g. "Lib (org.x.lib) <version> (a1b2)".
        return entry.getProjectName() + " (" + s + ") " + mContext.getResources()
                .getString(R.string.about_license_version, version) + code;
    }

    /**
     * Applies the same four-character commit rule to InfoBuild data, but the suffix has no leading
     * space, and package and bundle name are joined by " - ".
     */
    private String getTitleAPI(InfoBuild.BundleInfo info, InfoBuild.License license)
    {
        int endCut = 4;
        String code = info.getProperties().getBundleGitCommit();
        if (code.length() < 4)
            endCut = code.length();

        if (endCut == 0)
            code = "";
        else
            code = "(" + code.substring(0, endCut) + ")";

        return license.getModuleDescription() + " (" + info.getProperties().getBundlePackage() + " - "
                + info.getProperties().getBundleName() + ") " + mContext.getResources()
                .getString(R.string.about_license_version, info.getProperties().getBundleVersion()) + code;
    }

    @Override
    public int getCount()
    {
        return mInfos.size();
    }

    @Override
    public GroupLicense getItem(int i)
    {
        return mInfos.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Positions double as ids, since the list never changes after construction.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent)
    {
        // A recycled view is one of this adapter's MView rows; setGroup clears and refills it, so
        // nothing from its previous group remains.
        MView myView = (view == null) ? new MView(mContext) : (MView) view;
        GroupLicense grp = mInfos.get(i);
        myView.setGroup(grp);
        return myView;
    }

    public void setListener(IAdapterLicense listener)
    {
        mListener = listener;
    }

    interface IAdapterLicense
    {
        /**
         * view is the options icon, used as the popup anchor; fullLicense may be null.
         */
        void openOptions(View view, String link, String fullLicense);
    }

    /**
     * Plain holder filled by getLicenses; apis keeps title lines in encounter order.
     */
    private class GroupLicense
    {
        String title;
        String fullLicense;
        String link;
        List<String> apis;
    }

    /**
     * Card for one group: a grey header with the bold license name on the left and the options
     * icon at top right, both mHeight tall, with the API lines stacked below.
     */
    class MView extends RelativeLayout
    {
        private LinearLayout mLicensesView;
        private TextView mName;
        private ImageView mIvOptions;
        private int mHeight;

        public MView(Context context)
        {
            super(context);

            setBackgroundResource(R.drawable.background_licenses);

            final int pad = UIProperties.GetPadding();
            // mHeight sets the header height and the height of every API line.
            mHeight = UIProperties.GetMinSize();
            setPadding(0, 0, 0, pad);

            LinearLayout llImage = new LinearLayout(context);
            // The ids let the RelativeLayout rules below refer to these views; they only need to
            // differ within this card.
            llImage.setId(22);
            llImage.setBackgroundColor(0xFFDDDDDD);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, mHeight);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_RIGHT);
            addView(llImage, lp);

            mIvOptions = new ImageView(context);
            mIvOptions.setImageResource(R.drawable.ic_menu_license);
            mIvOptions.setAdjustViewBounds(true);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            llImage.addView(mIvOptions, llp);

            mName = new TextView(context);
            mName.setId(23);
            mName.setBackgroundColor(0xFFDDDDDD);
            mName.setPadding(pad, 0, pad, 0);
            mName.setTypeface(Typeface.DEFAULT_BOLD);
            mName.setGravity(Gravity.CENTER_VERTICAL);
            mName.setLines(1);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, mHeight);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_LEFT);
            // The name spans from the left edge to the icon's left edge, on one line.
            lp.addRule(LEFT_OF, llImage.getId());
            addView(mName, lp);

            mLicensesView = new LinearLayout(context);
            mLicensesView.setOrientation(LinearLayout.VERTICAL);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(BELOW, llImage.getId());
            // This second BELOW replaces the first, as RelativeLayout keeps one anchor per rule.
            // Both header views share top and height, so the list sits under the header either
            // way.
            lp.addRule(BELOW, mName.getId());
            lp.addRule(ALIGN_PARENT_LEFT);
            addView(mLicensesView, lp);
        }

        public void setGroup(final GroupLicense grp)
        {
            mLicensesView.removeAllViews();

            mName.setText(grp.title);
            // The listener is rebound on every bind so a recycled card reports its current group;
            // mListener is read at click time.
            mIvOptions.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null)
                        mListener.openOptions(mIvOptions, grp.link, grp.fullLicense);
                }
            });

            Iterator<String> it = grp.apis.iterator();
            while (it.hasNext())
            {
                String apiName = it.next();
                MViewLine line = new MViewLine(mContext, apiName);
                mLicensesView.addView(line,
                        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mHeight));
                // The last line hides its divider, so dividers appear only between lines.
                if (!it.hasNext())
                    line.hideDivisor();
            }
        }
    }

    /**
     * One API title row with a divider pinned to its bottom edge.
     */
    class MViewLine extends RelativeLayout
    {
        private View viewDivisor;
        private TextView mName;

        public MViewLine(Context context, String apiName)
        {
            super(context);

            final int margin = UIProperties.GetMargin();
            final int pad = UIProperties.GetPadding();

            viewDivisor = new View(context);
            viewDivisor.setId(11);
            viewDivisor.setBackgroundColor(0xFFEDE9E9);
            // The divider is 5 raw pixels high, not dip, and inset by pad on both sides.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 5);
            lp.setMargins(pad, 0, pad, 0);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            lp.addRule(ALIGN_PARENT_LEFT);
            addView(viewDivisor, lp);

            mName = new TextView(context);
            mName.setText(apiName);
            mName.setGravity(Gravity.CENTER_VERTICAL);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.setMargins(margin, 0, 0, 0);
            // The text fills the row height above the divider and is centered vertically.
            lp.addRule(ABOVE, viewDivisor.getId());
            lp.addRule(CENTER_VERTICAL);
            addView(mName, lp);
        }

        public void hideDivisor()
        {
            viewDivisor.setVisibility(View.GONE);
        }
    }
}
