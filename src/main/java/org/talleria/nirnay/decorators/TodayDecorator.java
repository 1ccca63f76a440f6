/*
 * Marks the current day with a selection drawable, bold text and a label enlarged 1.4 times. The
 * day is read once when the decorator is built, so an instance kept past midnight keeps marking
 * the earlier day.
 */
package org.talleria.nirnay.decorators;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import org.talleria.nirnay.R;

public final class TodayDecorator implements DayViewDecorator {

    private CalendarDay today;
    private final Drawable drawable;

    public TodayDecorator(Activity context) {
        today = CalendarDay.today();
        // Loaded once and shared by every decorate call.
        drawable = context.getResources().getDrawable(R.drawable.circledraw);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return today != null && day.equals(today);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(drawable);
        view.addSpan(new StyleSpan(Typeface.BOLD));
        view.addSpan(new RelativeSizeSpan(1.4f));
    }
}
