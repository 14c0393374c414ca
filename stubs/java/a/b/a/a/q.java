/*
 * Stand-in for the support library's FragmentPagerAdapter under its shrunk name a.b.a.a.q: a() is
 * the page count and b(int) makes a page. show() does the pager's part on the platform's
 * FragmentManager: each page's fragment is made once and kept in the page container, the shown
 * one is told h(true) once attached and the one it replaces h(false).
 */
package a.b.a.a;

import android.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class q {
    private final l manager;
    private final ArrayList<g> pages = new ArrayList<>();
    private g shown;

    public q(l manager) {
        this.manager = manager;
    }

    public abstract int a();

    public abstract g b(int position);

    public void show(ViewGroup container, int position) {
        FragmentTransaction transaction = manager.manager.beginTransaction();
        while (pages.size() > a()) {
            g removed = pages.remove(pages.size() - 1);
            transaction.remove(removed);
            if (removed == shown) {
                removed.setUserVisibleHint(false);
                shown = null;
            }
        }
        while (pages.size() < a()) {
            g page = b(pages.size());
            pages.add(page);
            transaction.add(container.getId(), page);
        }
        g page = pages.get(position);
        for (g other : pages) {
            if (other == page) {
                transaction.show(other);
            } else {
                transaction.hide(other);
            }
        }
        transaction.commitAllowingStateLoss();
        manager.manager.executePendingTransactions();
        if (page != shown) {
            if (shown != null) {
                shown.setUserVisibleHint(false);
            }
            shown = page;
            page.setUserVisibleHint(true);
        }
    }
}
