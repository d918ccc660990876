/*
 * Shows fixed text about the show on a yellow background, using the same fragment_info layout that
 * the detail pages use. When the fragment is attached, the section number from its arguments goes
 * to MainActivity.onSectionAttached. Building the options menu empties the menu and sets the
 * section title in the app's title font.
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
import android.widget.TextView;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

/**
 * The about screen: what the show is and when it airs.
 */
public class DespreFragment extends Fragment {

    public static DespreFragment newInstance(int sectionNumber) {
        DespreFragment fragment = new DespreFragment();
        // The options menu is turned on so that onCreateOptionsMenu runs and can set this
        // section's title.
        fragment.setHasOptionsMenu(true);
        Bundle args = new Bundle();
        args.putInt("ARG_MENU_POSITION", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without a section number argument the activity is not told anything. The cast requires
        // the host to be a MainActivity.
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
        // Title display is turned on so that the title set on the next line is actually shown.
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.Despre));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        view.setBackgroundResource(R.color.ContentBgYellow);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(UIUtils.generateTypeFaceTitle(getActivity()));
        // The title, the air times and the description are fixed strings and are not loaded from
        // the database or the API.
        title.setText("GUERRILLA LOGOUT");
        ((TextView) view.findViewById(R.id.pubdate)).setText("Cu Mihai Dumitru, marti - vineri, 17.00 - 20.00, la Radio Guerrilla.");
        TextView description = (TextView) view.findViewById(R.id.description);
        description.setTypeface(UIUtils.generateTypeFaceTxtRegular(getActivity()));
        description.setText("Aplicatia emisiunii: asculta radioul, vezi playlistul, artistii la Reboot, legala zilei, "
                + "recomandarile, stirile si podcasturile, pastreaza piesele favorite si scrie-ne.");
        return view;
    }
}
