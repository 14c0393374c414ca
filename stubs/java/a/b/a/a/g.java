/*
 * Stand-in for the support library's Fragment under its shrunk name a.b.a.a.g: hands on to the
 * platform's android.app.Fragment and passes its lifecycle to the names the app's fragments use.
 */
package a.b.a.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class g extends Fragment {

    public Activity b() {
        return getActivity();
    }

    public Context h() {
        return getContext();
    }

    public Resources r() {
        return getResources();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public void f(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    // create view
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // create
    public void c(Bundle savedInstanceState) {
    }

    // attach
    public void a(Activity activity) {
    }

    // user-visible hint
    public void h(boolean isVisibleToUser) {
    }

    // hidden changed
    public void i(boolean hidden) {
    }

    // pause
    public void K() {
    }

    // resume
    public void L() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        a(activity);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        h(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        i(hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        K();
    }

    @Override
    public void onResume() {
        super.onResume();
        L();
    }
}
