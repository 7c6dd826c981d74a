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
    public final Object viewHelper;
    /**
     * An ArrayList of FaqItem.
     */
    public final Object items;

    public FaqAdapter(Context context, ArrayList arrayList) {
        super(context, 0, arrayList);
        this.viewHelper = (LayoutInflater) context.getSystemService("layout_inflater");
        this.items = arrayList;
    }

    public final int getCount() {
        return ((ArrayList) this.items).size();
    }

    public final Object getItem(int i) {
        return (FaqItem) ((ArrayList) this.items).get(i);
    }

    public final long getItemId(int i) {
        return i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        View inflate;
        // A recycled row view is reused as is, and its text is overwritten below.
        if (view == null) {
            inflate = ((LayoutInflater) viewHelper).inflate(R.layout.list_faq, viewGroup, false);
        } else {
            inflate = view;
        }
        TextView textView = (TextView) inflate.findViewById(R.id.faq_title);
        if (((FaqItem) ((ArrayList) this.items).get(i)).subtitle != null) {
            // The title and subtitle are inserted into HTML unescaped, so markup
            // characters in them are rendered as markup.
            textView.setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + ((FaqItem) ((ArrayList) this.items).get(i)).title + "</font></u>&nbsp;<small>" + ((FaqItem) ((ArrayList) this.items).get(i)).subtitle + "</small>"));
        } else {
            textView.setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + ((FaqItem) ((ArrayList) this.items).get(i)).title + "</font></u>"));
        }
        ((TextView) inflate.findViewById(R.id.faq_url)).setText(((FaqItem) ((ArrayList) this.items).get(i)).url);
        return inflate;
    }
}
