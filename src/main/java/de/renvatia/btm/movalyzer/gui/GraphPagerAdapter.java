/*
 * Supplies the four pages of the pager: the X, Y and Z graph fragments built by their factories,
 * then the settings page.
 */
package de.renvatia.btm.movalyzer.gui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class GraphPagerAdapter extends FragmentPagerAdapter {

    public GraphPagerAdapter(FragmentManager fm, int behaviour) {
        super(fm, behaviour);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return XGraphFactory.create();
        } else if(position == 1) {
            return YGraphFactory.create();
        } else if(position == 2) {
            return ZGraphFactory.create();
        }
        // Position 3, and any position not matched above, gives the settings page.
        return new SettingsFragment();
    }
}
