/*
 * Loads a typeface from the app's assets once, when the span is made. It sets that typeface on the
 * paint both when text is measured and when it is drawn, so the measured widths match the drawn
 * text.
 */
package ro.mivetor.android.GuerrillaLogout.extensions;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that draws its text in the typeface of a font asset, e.g. "fonts/NeoSans.otf".
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Context context, String assetPath) {
        typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
        // Subpixel positioning is added to the flags already on the paint and does not replace
        // them.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
