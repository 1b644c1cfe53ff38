/*
 * Fills one text view per cursor row with the row's "surah" column, and puts a history icon before
 * the text when the row's "from" column equals "recent". Rows are inflated in newView from the
 * layout passed to the constructor, and bindView fills them.
 */
package com.devlomi.quransound.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devlomi.quransound.R;

public class RecentCursorAdapter extends SimpleCursorAdapter {

    private final LayoutInflater inflater;
    private int layoutResource;
    private Cursor cursor;

    public RecentCursorAdapter(Context mContext, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(mContext, layout, c, from, to, flags);
        this.mContext = mContext;
        this.layoutResource = layout;
        this.inflater = LayoutInflater.from(mContext);
        this.cursor = c;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The superclass mapping of the from/to arrays runs first, and the text and icon set below
        // come after it.
        super.bindView(view, context, cursor);
        TextView name = (TextView) view.findViewById(R.id.item_layout);
        String textName = cursor.getString(cursor.getColumnIndex("surah"));
        String from = cursor.getString(cursor.getColumnIndex("from"));


        // Both branches set the drawable because row views are reused. Clearing it stops a
        // recycled "recent" row from keeping its icon on another row.
        if (from.equals("recent")) {
            //show history icon with text
            name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, 0, 0);
        } else {
            //remove history icon
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        name.setText(textName);


    }


    @Override
    public View newView(Context mContext, Cursor cursor, ViewGroup parent) {
        // Inflates the constructor's layout with no parent view and returns it unbound. bindView
        // fills it afterwards.
        return inflater.inflate(layoutResource, null);
    }
}
