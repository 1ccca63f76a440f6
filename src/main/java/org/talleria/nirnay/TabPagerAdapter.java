/*
 * Builds the pages of a tabbed pager from a type code. "EC" gives two CalendarListFragment pages,
 * each created with a fixed label, and "CH" gives ChoghadiaFragment pages for "Day" and "Night".
 * getItem creates a new fragment on each request, and getCount returns the count passed to the
 * constructor.
 */
package org.talleria.nirnay;

public final class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    int count;
    String type;

    /**
     * count is returned unchanged as the page total, so it should not exceed the pages getItem(int)
     * can build.
     */
    public TabPagerAdapter(android.support.v4.app.FragmentManager fm, int count, String type) {
        super(fm);
        this.count = count;
        this.type = type;
    }

    // Creates the fragment for the given page of the given tab type.
    @Override
    public final android.support.v4.app.Fragment getItem(int position) {
        android.support.v4.app.Fragment f;

        // Any other type, or a position other than 0 or 1, yields null, so count must be at most 2
        // for these types.
        if (type.equals("EC")) {
            switch (position) {
                case 0:
                    new CalendarListFragment();
                    f = CalendarListFragment.newInstance("સૂર્યગ્રહણ");
                    return f;
                case 1:
                    new CalendarListFragment();
                    f = CalendarListFragment.newInstance("ચંદ્રગ્રહણ");
                    return f;
                default:
                    return null;
            }
        } else if (type.equals("CH")) {
            switch (position) {
                case 0:
                    new ChoghadiaFragment();
                    f = ChoghadiaFragment.newInstance("Day");
                    return f;

                case 1:
                    new ChoghadiaFragment();
                    f = ChoghadiaFragment.newInstance("Night");
                    return f;
                default:
                    return null;
            }
        }
        return null;
    }

    @Override
    public final int getCount() {
        return count;
    }
}
