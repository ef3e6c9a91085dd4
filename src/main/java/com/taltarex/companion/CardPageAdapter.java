/*
 * Supplies the cards of the watch's pager as a single row of three columns. Column 0 holds the
 * compact stats layout, column 1 the full stats layout and column 2 the action buttons.
 */
package com.taltarex.companion;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.wearable.view.FragmentGridPagerAdapter;

public class CardPageAdapter extends FragmentGridPagerAdapter {

    private final Context context;

    /**
     * The fragments are built once with the adapter and returned on every lookup, so each card
     * keeps its registered views.
     */
    final RunStatsFragment runStatsFragment = new RunStatsFragment(R.layout.activity_mini);
    final RunStatsFragment runStatsFragmentMain = new RunStatsFragment(R.layout.activity_my);
    final ActionsFragment actionsFragment = new ActionsFragment();

    public CardPageAdapter(final Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getFragment(int row, int col) {
        // Any column other than 0 or 1 falls through to the actions card.
        return col == 0 ? runStatsFragment : (col == 1 ? runStatsFragmentMain : actionsFragment);
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int i) {
        return 3;
    }

}
