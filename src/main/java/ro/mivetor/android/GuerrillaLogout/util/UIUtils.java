/*
 * Static helpers for activities: Android version and screen-size checks, plain-text share intents
 * built with ShareCompat and attached to a share menu item or a chooser, title and body fonts
 * loaded from assets, a simple OK dialog, and a clock-style time formatter. The class holds no
 * mutable state. The three share builders configure the same text/plain intent and differ only in
 * what they hand back.
 */
package ro.mivetor.android.GuerrillaLogout.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.TimeZone;

import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.extensions.CustomTypefaceSpan;

/**
 * A class with UI utilities, for stuff like writing formatted strings, etc.
 */
public class UIUtils {

    /**
     * Set once at class load; TimeZone.getTimeZone falls back to GMT for an ID it does not
     * recognise.
     */
    public static final TimeZone CONFERENCE_TIME_ZONE = TimeZone
            .getTimeZone("America/Los_Angeles");

    /**
     * If string is null, convert to empty, otherwise return unchanged.
     */
    public static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * Whether the Android version is Honeycomb or greater.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Whether the Android version is Honeycomb MR1 or greater.
     */
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Whether the Android version is Ice Cream Sandwich or greater.
     */
    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Whether the Android version is Jelly Bean MR1 or greater.
     */
    public static boolean hasJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Whether the device is a tablet.
     */
    public static boolean isTablet(Context context) {
        // The size bits of screenLayout are ordered small, normal, large, xlarge, so both large
        // and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Whether the device is a honeycomb tablet.
     */
    public static boolean isHoneycombTablet(Context context) {
        // True only when both the Honeycomb version check and the large-screen check pass.
        return hasHoneycomb() && isTablet(context);
    }



    /**
     * Create a chooser intent to select the app to share with.
     */
    public static Intent createShareIntentChooser(Activity activity, String shareSubject,
                                          String shareText) {
        // Wraps the configured text/plain intent in a chooser, so the user picks a target app
        // every time.
        ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(shareText).setSubject(shareSubject)
                .setChooserTitle("Distribuie");

        // The chooser title is passed to the builder; the chooser holds the send intent.
        return shareIntent.createChooserIntent();
    }


    /**
     * Create a plain text share intent.
     */
    public static Intent createShareIntent(Activity activity, String shareSubject,
                                                  String shareText) {
        // Returns the bare send intent; the chooser title set on the builder is not used by this
        // path.
        ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(shareText).setSubject(shareSubject)
                .setChooserTitle("Distribuie");

        return shareIntent.getIntent();
    }

    /**
     * Create a plain text share intent with the send action set.
     */
    public static Intent createShareIntentAll(Activity activity, String shareSubject,
                                           String shareText) {
        ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(shareText).setSubject(shareSubject)
                .setChooserTitle("Distribuie");

        // setAction returns the same Intent, so the configured intent can be returned directly.
        return shareIntent.getIntent().setAction(Intent.ACTION_SEND);
    }

    /**
     * Populates the menu item used for sharing an onward link.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void tryConfigureShareMenuItem(Activity activity,
                                                 MenuItem menuItem, String shareSubject, String shareText) {
        ShareActionProvider shareActionProvider;

        ActionProvider actionProvider = MenuItemCompat.getActionProvider(menuItem);
        // The menu item's existing ShareActionProvider is reused; no provider, or a provider of
        // any other type, is replaced by a new one.
        if (!(actionProvider instanceof ShareActionProvider)) {
            shareActionProvider = new ShareActionProvider(activity);
        } else {
            shareActionProvider = (ShareActionProvider) actionProvider;
        }
        // Every provider using this file name shares one history, which ranks recently chosen
        // targets.
        shareActionProvider.setShareHistoryFileName("share_history.xml");

        shareActionProvider.setShareIntent(createShareIntent(activity, shareSubject, shareText));

        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener()
        {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent)
            {
                return false;
            }
        });

        // The provider is attached only after its intent and listener are set, so the menu item
        // gets a fully configured provider.
        MenuItemCompat.setActionProvider(menuItem, shareActionProvider);
    }


    public static SpannableString generateSpannableFontTitle(Activity activity, String title) {
        SpannableString s = new SpannableString(title);
        // The span covers the whole title; EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
        // from taking the font. An empty title gets a zero-length span.
        s.setSpan(new CustomTypefaceSpan(activity, "fonts/PublicGothicFederal.otf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    public static Typeface generateTypeFaceTitle(Activity activity) {

        // Each call creates a new Typeface from the asset; nothing here caches it.
        return Typeface.createFromAsset(activity.getAssets(), "fonts/PublicGothicFederal.otf");
    }

    public static Typeface generateTypeFaceTxtRegular(Activity activity) {
        return Typeface.createFromAsset(activity.getAssets(), "fonts/NeoSans.otf");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setLayerTypeSoftwareForView(View v) {
        try {
            // Devices below Ice Cream Sandwich are left unchanged, and any Throwable from
            // setLayerType is swallowed, so the view keeps its current layer type.
            if (UIUtils.hasICS()) {
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Throwable t) {

        }
    }

    public static void showDialogOk(Activity baseActivity, String title, String text) {
        final Dialog dialog = new Dialog(baseActivity);
        // The feature request must come before setContentView; Android throws if a window feature
        // is requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);

        // The dialog_alert layout must define these ids, otherwise findViewById returns null and
        // setText throws.
        TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        TextView messageTextView = (TextView) dialog.findViewById(R.id.dialog_message);
        messageTextView.setText(text);

        Button btnDialogOk = (Button) dialog.findViewById(R.id.dialog_btn_ok);
        // if button is clicked, close the custom dialog
        btnDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is final so this anonymous listener can capture and dismiss it.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * startActivity on share intent
     */
    public static void startChooserIntent(Activity activity, String txt, String txtToShare){
        // The send intent is wrapped in a chooser titled "Distribuie", so no default app is
        // remembered.
        Intent chooserIntent = Intent.createChooser(
                UIUtils.createShareIntentAll(activity, txt, txtToShare), "Distribuie");
        activity.startActivity(chooserIntent);
    }

    public static String millisToHMS(int millis ){
        // Integer division truncates, so leftover milliseconds are dropped: 3,725,000 ms gives
        // 3725 seconds, then 5 seconds, 62 % 60 = 2 minutes and 1 hour.
        long totalSecs = millis / 1000;
        long seconds = totalSecs % 60;
        long minutes = (totalSecs / 60) % 60;
        // Hours are not wrapped at 24, so 90,000,000 ms gives 25 hours; negative input gives
        // negative fields.
        long hours = (totalSecs / 3600);


        // Each field is zero-padded to two digits, so the worked example prints "01:02:05"; hours
        // above 99 print more digits.
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);

    }
}
