/*
 * Joins several section adapters into one list, putting a header row before each section. Sections
 * are keyed by title in insertion order, and headers holds the same titles in the same order, so a
 * header's index equals its section's order. Each section takes count + 1 positions, and getItem,
 * getItemViewType and getView walk the sections, subtracting each size until the position falls
 * inside one. Each child adapter is registered with the shared observer, so a change in any child
 * notifies this adapter too.
 */
package com.galvano.platform.account.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvano.platform.JR;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {

    /**
     * Titles must be unique: a repeated title replaces the earlier adapter here while headers
     * gains a second entry, and header indexes then no longer match section order.
     */
    private Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    private ArrayAdapter<String> headers;
    /**
     * Headers use type 0, and item types of each section are shifted past it and past the types of
     * earlier sections.
     */
    private final static int TYPE_SECTION_HEADER = 0;

    private Context mContext;
    private boolean commutableTextColor = false;
    private static final String HIGHLIGHT_HEADER_COLOR = "Orange_Font";
    private static final String NORMAL_HEADER_COLOR = "Bright_Gray";

    /**
     * Header indexes used only when commutableTextColor is true.
     */
    private static final int RECOMMEND_SECTION_HEADER_INDEX = 0;
    private static final int RECENTLY_SECTION_HEADER_INDEX = 1;
    private static final int ALL_SECTION_HEADER_INDEX = 2;

    DataSetObserver mDataSetObserver = new DataSetObserver() {
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public SeparatedListAdapter(Context context, int headerTextViewResourceId) {
        this.mContext = context;
        headers = new ArrayAdapter<String>(context, headerTextViewResourceId);
    }

    public SeparatedListAdapter(Context context, int headerTextViewResourceId, boolean commutableTextColor) {
        this.mContext = context;
        headers = new ArrayAdapter<String>(context, headerTextViewResourceId);
        this.commutableTextColor = commutableTextColor;
    }

    public void addSection(int titleResource, Adapter adapter) {
        String title = mContext.getString(titleResource);

        headers.add(title);
        sections.put(title, adapter);

        adapter.registerDataSetObserver(mDataSetObserver);
    }

    /**
     * Headers are not clickable, so not all items are enabled.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void clear() {
        headers.clear();
        sections.clear();
        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values()) {
            // One extra row for each section's header.
            total += adapter.getCount() + 1;
        }
        return total;
    }

    public Object getItem(int position) {
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            // Example: section A with 2 items and B with 3 give positions 0 header A, 1-2 A, 3
            // header B, 4-6 B; for position 5 A's size 3 is subtracted, leaving 2, which returns
            // B's item 1.
            if (position == 0) {
                return section;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                // Example: A with 1 view type and B with 2 give A's items type 1 and B's items
                // types 2 and 3.
                return type + adapter.getItemViewType(position - 1);
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Returned for a position past the last row, which isEnabled then treats as enabled.
        return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionNum = 0;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                // A recycled view arriving here is already a header, because headers alone have
                // type 0; it is then rebound with this section's title.
                if (convertView == null) {
                    convertView = headers.getView(sectionNum, convertView, parent);
                }
                // A new header is made first, so that every header gets its color: the first
                // section is highlighted, all others use the normal color.
                if (commutableTextColor) {
                    // Index 0 gets the highlight color and every other index gets the normal
                    // color.
                    int headerIndex = sectionNum;
                    if (headerIndex == RECOMMEND_SECTION_HEADER_INDEX) {
                        ((TextView) convertView).setTextColor(mContext.getResources().getColor(
                                JR.color(HIGHLIGHT_HEADER_COLOR)));
                    } else if (headerIndex == RECENTLY_SECTION_HEADER_INDEX
                            || headerIndex == ALL_SECTION_HEADER_INDEX) {
                        ((TextView) convertView).setTextColor(mContext.getResources().getColor(
                                JR.color(NORMAL_HEADER_COLOR)));
                    } else {
                        ((TextView) convertView).setTextColor(mContext.getResources().getColor(
                                JR.color(NORMAL_HEADER_COLOR)));
                    }
                    return headers.getView(sectionNum, convertView, parent);
                } else {
                    return headers.getView(sectionNum, convertView, parent);
                }
            }
            if (position < size) {
                // The child adapter gets the position within its own section, with the header row
                // removed.
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
            sectionNum++;
        }
        return null;
    }

    public int getViewTypeCount() {
        // Starts at 1 for the header type, so the result matches the highest type getItemViewType
        // can return plus one.
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

}
