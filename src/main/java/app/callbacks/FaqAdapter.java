/*
 * Fills a list with FAQ rows from an ArrayList of FaqItem and reuses recycled row views. Each row
 * shows the underlined, coloured title as HTML through DeviceIdProvider.fromHtml, with the
 * subtitle in small text when present, and shows the url in a second TextView.
 */
package app.callbacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.alroria.cloudsignagepro.R;

import util.DeviceIdProvider;

import java.util.ArrayList;

/**
 * Adapter that lists FaqItems from an ArrayList.
 */
public final class FaqAdapter extends ArrayAdapter {
    // LayoutInflater for the FAQ list rows
    public final LayoutInflater inflater;
    /**
     * An ArrayList of FaqItem.
     */
    public final Object items;

    public FaqAdapter(Context context, ArrayList arrayList) {
        super(context, 0, arrayList);
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.items = arrayList;
    }

    /**
     * Counts come from the stored list. getItem casts each element to FaqItem, so any other
     * element type throws ClassCastException.
     */
    public final int getCount() {
        return ((ArrayList) this.items).size();
    }

    public final Object getItem(int i) {
        return (FaqItem) ((ArrayList) this.items).get(i);
    }

    public final long getItemId(int i) {
        return i;
    }

    public final View getView(int position, View view, ViewGroup viewGroup) {
        View row;
        // A null view means there is no row to recycle, so one is inflated from list_faq without
        // attaching it to the parent.
        if (view == null) {
            row = inflater.inflate(R.layout.list_faq, viewGroup, false);
        } else {
            row = view;
        }
        TextView textView = (TextView) row.findViewById(R.id.faq_title);
        if (((FaqItem) ((ArrayList) this.items).get(position)).subtitle != null) {
            // Title and subtitle are inserted into the HTML unescaped, so any markup they contain
            // is rendered.
            textView.setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + ((FaqItem) ((ArrayList) this.items).get(position)).title + "</font></u>&nbsp;<small>" + ((FaqItem) ((ArrayList) this.items).get(position)).subtitle + "</small>"));
        } else {
            textView.setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + ((FaqItem) ((ArrayList) this.items).get(position)).title + "</font></u>"));
        }
        ((TextView) row.findViewById(R.id.faq_url)).setText(((FaqItem) ((ArrayList) this.items).get(position)).url);
        return row;
    }
}
