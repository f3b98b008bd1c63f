/*
 * A ListView that lists license groups below a header. The constructor only styles the list.
 * addHeaderView adds the header and then creates and attaches an AdapterLicenses, so the list gets
 * its data only when a header is added. The adapter's options callback opens a popup at the tapped
 * icon with a homepage item. For non-blank custom license text it adds an item that shows that
 * text in a message dialog.
 */
package de.brilaro.plantiety.ui.states.about.licenses;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;

public class LicensesMenu extends ListView
{
    private UIController mController;

    public LicensesMenu(UIController controller)
    {
        super(controller.getContext());
        mController = controller;

        int pad = UIProperties.GetPadding();
        setPadding(pad, pad, pad, pad);

        // The divider is transparent, so GetMargin only spaces the cards apart.
        setDivider(new ColorDrawable(0));
        setDividerHeight(UIProperties.GetMargin());
    }

    @Override
    public void addHeaderView(View v)
    {
        // Header first, adapter after: on older Android versions ListView rejects headers added
        // once an adapter is set.
        super.addHeaderView(v);
        AdapterLicenses adapter = new AdapterLicenses(getContext());
        adapter.setListener(new AdapterLicenses.IAdapterLicense()
        {
            @Override
            public void openOptions(View target, final String link, final String fullLicense)
            {
                // Anchored at the options icon passed in as target.
                PopupMenu popupMenu = new PopupMenu(getContext(), target);
                popupMenu.getMenu().add(R.string.about_license_goto_homepage)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem)
                            {
                                mController.openWebsite(link);
                                return true;
                            }
                        });
                // Null, empty or whitespace-only text adds no show-text item.
                if(fullLicense != null && fullLicense.trim().length() > 0)
                {
                    popupMenu.getMenu().add(R.string.about_license_show_text)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem)
                                {
                                    DialogBuilderFactory.showMessageDialog(getContext(), TextRes.from(fullLicense),
                                            TextRes.from(fullLicense));
                                    return true;
                                }
                            });
                }

                popupMenu.show();
            }
        });
        setAdapter(adapter);
    }
}
