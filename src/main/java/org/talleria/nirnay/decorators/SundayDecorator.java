/*
 * Colors the label of every Sunday with a fixed foreground color span. shouldDecorate finds the
 * weekday by copying each day into a single Calendar held by the decorator.
 */
package org.talleria.nirnay.decorators;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;

public final class SundayDecorator implements DayViewDecorator {

    private static final int highlightColor = Color.parseColor("#228BC34A");
    private final Drawable background;
    private final Calendar calendar = Calendar.getInstance();

    public SundayDecorator() {
        background = new ColorDrawable(highlightColor);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The shared calendar is reused on every call, and the weekday is read from it after day.copyTo
        // has been given it.
        day.copyTo(calendar);
        // DAY_OF_WEEK gives the same constant whatever the locale's first day of the week is, so
        // the Sunday test does not depend on the locale.
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        return weekDay == Calendar.SUNDAY;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new ForegroundColorSpan(Color.parseColor("#c93838")));
    }
}
