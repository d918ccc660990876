/*
 * Shows one fixed page in a WebView made in code, with JavaScript turned on. Like the other
 * section fragments, it reports its section number to MainActivity on attach, clears the options
 * menu and sets its title. When onBackPressed is called, it steps back through the web view's
 * history and returns false once there is nothing left, so the caller can handle Back itself.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

/**
 * The show's Facebook page in a web view; Back goes back inside the page first.
 */
public class FacebookFragment extends Fragment {

    static final String PAGE_URL = "https://m.facebook.com/GuerrillaLogout";

    /**
     * This stays null until onCreateView runs, which is why onBackPressed checks it.
     */
    private WebView webView;

    public static FacebookFragment newInstance(int sectionNumber) {
        FacebookFragment fragment = new FacebookFragment();
        fragment.setHasOptionsMenu(true);
        Bundle args = new Bundle();
        args.putInt("ARG_MENU_POSITION", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null && getArguments().containsKey("ARG_MENU_POSITION"))
            ((MainActivity) activity).onSectionAttached(getArguments().getInt("ARG_MENU_POSITION"));
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items from other screens; this screen adds none.
        menu.clear();
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.Facebook));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made each time the view is created, so the page loads again from the
        // start and its earlier history is gone.
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the page, so Back can walk back through them.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(PAGE_URL);
        return webView;
    }

    /**
     * True when the press went back inside the page.
     */
    public boolean onBackPressed() {
        // canGoBack is false on the first page, so the press is then left to the caller.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
