/*
 * Binds CalendarData items into rows of content_favorite_layout, each with a star that adds the
 * row's item to CalendarFavorites or removes it from there. The star's state is held as the tag
 * "red" or "grey", and the click handler reads that tag to choose between add and remove. Every
 * bind resets the star to red, so rows start out as favourites. getCount and getItem read items
 * directly, and add and remove call notifyDataSetChanged after changing it.
 */
package org.talleria.nirnay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.talleria.nirnay.beans.CalendarData;
import org.talleria.nirnay.utils.CalendarFavorites;

public class FavoritesAdapter extends ArrayAdapter{
    /**
     * Each adapter makes its own CalendarFavorites and passes it the context on each call.
     */
    CalendarFavorites favoriteStore;
    List<CalendarData> items;
    private Context context;

    public FavoritesAdapter(Context context, List<CalendarData> items) {
        super(context, R.layout.content_favorite_layout, items);
        this.context = context;
        this.items = items;
        this.favoriteStore = new CalendarFavorites();
    }

    private CalendarData getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        FavoriteViewHolder holder;

        // First let's verify the convertView is not null
        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Built once per recycled view; the holder caches the child lookups so later binds
            // skip findViewById.
            convertView = inflater.inflate(R.layout.content_favorite_layout, null);
            // Now we can fill the layout with the right values
            holder = new FavoriteViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.tvFavDate);
            holder.tithiView = (TextView) convertView.findViewById(R.id.tvFavTithi);
            holder.remarkView = (TextView) convertView.findViewById(R.id.tvFavText);
            holder.eventsView = (TextView) convertView.findViewById(R.id.tvFavEvents);
            holder.auspiciousView = (TextView) convertView.findViewById(R.id.tvFavAusp);
            holder.notesView = (TextView) convertView.findViewById(R.id.tvCalNotes);
            holder.favouriteView = (ImageView) convertView.findViewById(R.id.ivFavFavourite);

            convertView.setTag(holder);

        } else {
            // The view is not null hence we can reuse it directly
            holder = (FavoriteViewHolder) convertView.getTag();
        }
        // set on every bind so a recycled view acts on its current item
        holder.favouriteView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag, not the image, decides the action: "grey" adds the item and turns the
                // star red; any other tag removes the item and turns it grey.
                if( v.getTag().toString().equalsIgnoreCase("grey") ) {
                    // Uses the position captured at bind time, which is why the listener is
                    // replaced on every bind.
                    favoriteStore.addFavorite(context, items.get(position));
                    Toast.makeText(context, "Added to Favorite", Toast.LENGTH_SHORT).show();
                    v.setTag("red");
                    ((ImageView)v).setImageResource(R.drawable.ic_star_border_red);
                } else {
                    favoriteStore.removeFavorite(context, items.get(position));
                    v.setTag("grey");
                    ((ImageView)v).setImageResource(R.drawable.ic_star_border_black_24dp);
                    Toast.makeText(context, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                }
            }
        });
        CalendarData calData = getItemAt(position);
        holder.dateView.setText(calData.getCalDate());
        holder.tithiView.setText(calData.getCalTithi());
        holder.remarkView.setText(calData.getCalRemark1());
        holder.eventsView.setText(calData.getEvents());
        holder.auspiciousView.setText(calData.getCalAuspicious());
        holder.notesView.setText(calData.getCalNotes());
        // Reset on every bind, so a star turned grey shows red again once its row is bound again.
        holder.favouriteView.setImageResource(R.drawable.ic_star_border_red);
        holder.favouriteView.setTag("red");

        return convertView;

    }

    /**
     * Holds a row's child views so one lookup per inflated view serves all later binds.
     */
    private final class FavoriteViewHolder {
        TextView dateView, tithiView, remarkView, eventsView, auspiciousView, notesView;
        ImageView favouriteView;
    }

    @Override
    public void add(Object object) {
        // items is the list the adapter holds, so super.add has already appended to it.
        super.add(object);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public void remove(Object object) {
        // Both super.remove and items.remove take one matching entry off the same list, so when
        // two equal entries exist both are dropped.
        super.remove(object);
        items.remove((CalendarData) object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The size comes straight from items, which is also the list the superclass holds.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

}
