/*
 * Builds one TextView tab for each page of the pager's adapter inside a horizontal LinearLayout,
 * so setViewPager must be called after the pager has its adapter. A tap on a tab calls
 * setCurrentItem, and the added page-change listener then calls selectTab, which recolours every
 * tab and scrolls the strip to the selected one. The typeface given to setTabTypeface is applied
 * to the existing tabs and kept for tabs made later.
 */
package ro.mivetor.android.GuerrillaLogout.extensions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager's page titles: a tap selects the page and the tab of the shown
 * page is highlighted. It listens to the pager beside any listener the pager already has.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private ViewPager pager;
    private Typeface tabTypeface;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.WHITE);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The old tabs are removed so that a repeated call rebuilds the row from the adapter's
        // current count and titles.
        tabsContainer.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 0, 24, 0);
            // tabTypeface stays null until setTabTypeface is called, and a null typeface leaves
            // the TextView's default font.
            tab.setTypeface(tabTypeface);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is a final copy of the loop index, so each tab selects its own
                    // page.
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The tab of the page already shown is highlighted at once, because onPageSelected fires
        // only when the page changes.
        selectTab(pager.getCurrentItem());
    }

    public void setTabTypeface(Typeface typeface) {
        tabTypeface = typeface;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTypeface(typeface);
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? Color.rgb(0xC6, 0x28, 0x28) : Color.DKGRAY);
        }
        // getChildAt returns null for a position outside the tabs, such as -1, and then the strip
        // does not scroll.
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) smoothScrollTo(tab.getLeft(), 0);
    }
}
