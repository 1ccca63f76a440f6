/*
 * Gives one selected day a selection drawable, which is loaded once in the constructor and reused
 * for every decoration. No day is decorated until setSelectedDate is called, and each call
 * replaces the previous selection.
 */
package org.talleria.nirnay.decorators;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Date;

import org.talleria.nirnay.R;

public final class SelectedDateDecorator implements DayViewDecorator {

    private CalendarDay selectedDay;
    private final Drawable drawable;

    public SelectedDateDecorator(Activity context) {
        drawable = context.getResources().getDrawable(R.drawable.circledrawselecteddate);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return selectedDay != null && day.equals(selectedDay);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(drawable);
    }

    public void setSelectedDate(Date date) {
        // Stored as a CalendarDay so that shouldDecorate can compare it with equals against each
        // calendar day.
        this.selectedDay = CalendarDay.from(date);
    }
}
