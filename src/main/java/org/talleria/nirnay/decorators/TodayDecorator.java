package org.talleria.nirnay.decorators;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.prolificinteractive.materialcalendarview.b;
import com.prolificinteractive.materialcalendarview.j;
import com.prolificinteractive.materialcalendarview.k;

import org.talleria.nirnay.R;

/**
 * Draws the today background and shows the day's number bold at 1.4 times its normal size.
 */
public final class TodayDecorator implements j {

    private b today;
    private final Drawable drawable;

    public TodayDecorator(Activity context) {
        // Today is fixed when the decorator is built, so it keeps marking the same day after
        // midnight.
        today = b.a();
        drawable = context.getResources().getDrawable(R.drawable.circledraw);
    }

    @Override
    public boolean a(b day) {
        return today != null && day.equals(today);
    }

    @Override
    public void a(k view) {
        view.b(drawable);
        view.a(new StyleSpan(Typeface.BOLD));
        view.a(new RelativeSizeSpan(1.4f));
    }
}
