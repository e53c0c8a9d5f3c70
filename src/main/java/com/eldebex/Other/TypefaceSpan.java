/*
 * A text span that sets the paint's typeface to the one given at construction, both when the text
 * is measured and when it is drawn.
 */
package com.eldebex.Other;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text with a Typeface object, such as the fonts loaded from assets, where the
 * platform's TypefaceSpan only takes a family name.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring with the same typeface used for drawing keeps line widths and wrapping
        // consistent with what is painted.
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
        // Keeps the glyphs from being drawn with a stale subpixel layout after the switch.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
