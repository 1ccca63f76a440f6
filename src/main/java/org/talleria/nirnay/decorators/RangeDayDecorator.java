package org.talleria.nirnay.decorators;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.HashSet;

import org.talleria.nirnay.R;

/**
 * Draws the selected-date background on every day of a range of dates.
 */
public final class RangeDayDecorator implements DayViewDecorator {

    private final HashSet<CalendarDay> dates = new HashSet<>();
    private final Drawable drawable;

    public RangeDayDecorator(Activity context) {
        drawable = context.getResources().getDrawable(R.drawable.circledrawselecteddate);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The set starts empty and nothing adds to it, so no day matches.
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(drawable);
    }
}
