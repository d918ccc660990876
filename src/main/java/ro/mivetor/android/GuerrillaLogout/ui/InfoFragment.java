/*
 * Reads one row from the fragment's arguments and fills the fragment_info layout with it. The
 * title is set in the title font, and the date is changed from yyyy-MM-dd to dd.MM.yyyy. The text
 * is shown as HTML, with the link below it.
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

/**
 * A detail page of one row: the pager adapters give the row's columns as string arguments named
 * after the columns, and each subclass names the columns of its title, date, text and link.
 */
abstract class InfoFragment extends Fragment {

    private final String titleColumn, dateColumn, textColumn, linkColumn;

    InfoFragment(String titleColumn, String dateColumn, String textColumn, String linkColumn) {
        this.titleColumn = titleColumn;
        this.dateColumn = dateColumn;
        this.textColumn = textColumn;
        this.linkColumn = linkColumn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        Bundle row = getArguments();
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(UIUtils.generateTypeFaceTitle(getActivity()));
        // A missing title argument gives null, which shows as empty text.
        title.setText(row.getString(titleColumn));
        ((TextView) view.findViewById(R.id.pubdate)).setText(AppData.Utils.dateFormat(row.getString(dateColumn)));
        TextView text = (TextView) view.findViewById(R.id.description);
        text.setTypeface(UIUtils.generateTypeFaceTxtRegular(getActivity()));
        // Null text or a null link becomes empty, so the word "null" never appears. For example,
        // the text "Live" with no link renders as Live followed by two line breaks.
        text.setText(Html.fromHtml(UIUtils.emptyIfNull(row.getString(textColumn)) + "<br><br>" + UIUtils.emptyIfNull(row.getString(linkColumn))));
        return view;
    }
}
