// Stand-in for the wearable support library's GridViewPager (outside SDK, not available here): adds every page of the adapter's first row to itself and shows the first one; no swiping.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        if (adapter.getRowCount() == 0) {
            return;
        }
        FragmentTransaction transaction = adapter.getFragmentManager().beginTransaction();
        for (int col = 0; col < adapter.getColumnCount(0); col++) {
            Fragment page = adapter.getFragment(0, col);
            transaction.add(getId(), page);
            if (col > 0) {
                transaction.hide(page);
            }
        }
        transaction.commit();
    }
}
