/*
 * Stand-in for the support library's FragmentPagerAdapter for the platform's fragments:
 * getCount() is the page count and getItem(int) makes a page. show() does the pager's part on the
 * platform's FragmentManager: each page's fragment is made once and kept in the page container,
 * the shown one is told setUserVisibleHint(true) once attached and the one it replaces false.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentPagerAdapter {
    private final FragmentManager manager;
    private final ArrayList<Fragment> pages = new ArrayList<>();
    private Fragment shown;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    public abstract int getCount();

    public abstract Fragment getItem(int position);

    /**
     * The support class has no show(); a ViewPager drives it through instantiateItem and
     * setPrimaryItem instead.
     */
    public void show(ViewGroup container, int position) {
        FragmentTransaction transaction = manager.beginTransaction();
        while (pages.size() > getCount()) {
            Fragment removed = pages.remove(pages.size() - 1);
            transaction.remove(removed);
            if (removed == shown) {
                removed.setUserVisibleHint(false);
                shown = null;
            }
        }
        while (pages.size() < getCount()) {
            Fragment page = getItem(pages.size());
            pages.add(page);
            transaction.add(container.getId(), page);
        }
        Fragment page = pages.get(position);
        for (Fragment other : pages) {
            if (other == page) {
                transaction.show(other);
            } else {
                transaction.hide(other);
            }
        }
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
        if (page != shown) {
            if (shown != null) {
                shown.setUserVisibleHint(false);
            }
            shown = page;
            page.setUserVisibleHint(true);
        }
    }
}
