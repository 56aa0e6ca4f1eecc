/*
 * Small text fixes shared by the screens: password fields keep the default typeface, prices keep
 * all the digits of their precision, and links lose their underline.
 */
package com.solvanor.android.access.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.widget.EditText;

import java.text.NumberFormat;

public class SkypeTextUtils {

    /**
     * A password input type switches the field to monospace; this restores the default typeface
     * while the characters stay masked.
     */
    public static void fixPasswordTypeface(EditText editText) {
        editText.setTypeface(Typeface.DEFAULT);
        editText.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * A currency formatter rounds to the currency's own digits; a price with a finer precision is
     * formatted again with that many digits.
     */
    public static String fixPriceString(String price, float value, int precision, NumberFormat formatter) {
        if (precision > formatter.getMaximumFractionDigits()) {
            formatter.setMaximumFractionDigits(precision);
            price = formatter.format(value);
        }
        return price;
    }

    public static Spannable stripUnderlines(Spanned text) {
        Spannable s = new SpannableString(text);
        for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            s.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, end, 0);
        }
        return s;
    }
}
