/*
 * Marks each day in a given set with a red dot below the day label, drawn through
 * CircleBackgroundSpan at the caller's offset. The dates are copied into a HashSet, so later
 * changes to the passed collection have no effect, and each lookup relies on the equals and
 * hashCode of CalendarDay.
 */
package org.talleria.nirnay.decorators;

import android.graphics.Color;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

public final class HighlightDecorator implements DayViewDecorator {

    private HashSet<CalendarDay> dates;
    private int color;
    private int offset;

    public HighlightDecorator(Collection<CalendarDay> dates, int offset) {
        this.color = Color.RED;
        this.dates = new HashSet<>(dates);
        this.offset = offset;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new CircleBackgroundSpan(color, offset));
    }
}
