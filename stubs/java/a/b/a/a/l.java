/*
 * Stand-in for the support library's FragmentManager under its shrunk name a.b.a.a.l: hands on to
 * the platform's android.app.FragmentManager.
 */
package a.b.a.a;

import android.app.FragmentManager;

public class l {
    final FragmentManager manager;

    public l(FragmentManager manager) {
        this.manager = manager;
    }
}
