package app.callbacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import common.DeviceIdProvider;
import base.DialogParams;
import jp.alroria.cloudsignagepro.R;

import androidx.appcompat.app.AlertController$RecycleListView;

import java.util.ArrayList;

/**
 * Adapter with two modes. Kind 0 lists FaqItems from an ArrayList. Kind 1 backs a dialog's
 * checkable item list and restores the checked states.
 */
public final class FaqAdapter extends ArrayAdapter {
    // LayoutInflater for the FAQ list, or the checkable list view for dialog items
    public final Object viewHelper;
    /**
     * An ArrayList of FaqItem for kind 0, or DialogParams for kind 1.
     */
    public final Object items;
    public final int kind;

    public FaqAdapter(Context context, ArrayList arrayList) {
        super(context, 0, arrayList);
        this.kind = 0;
        this.viewHelper = (LayoutInflater) context.getSystemService("layout_inflater");
        this.items = arrayList;
    }

    public final int getCount() {
        switch (this.kind) {
            case 0 -> {
                return ((ArrayList) this.items).size();
            }
            default ->
            {
                return super.getCount();
            }
        }
    }

    public final Object getItem(int i) {
        switch (this.kind) {
            case 0 -> {
                return (FaqItem) ((ArrayList) this.items).get(i);
            }
            default ->
            {
                return super.getItem(i);
            }
        }
    }

    public final long getItemId(int i) {
        switch (this.kind) {
            case 0 -> {
                return i;
            }
            default ->
            {
                return super.getItemId(i);
            }
        }
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        switch (this.kind) {
            case 0 -> {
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
            default -> {
                View view2 = super.getView(i, view, viewGroup);
                boolean[] zArr = ((DialogParams) this.items).checkedItems;
                // checkedItems must be at least as long as the item list, or indexing it throws.
                if (zArr != null && zArr[i]) {
                    ((AlertController$RecycleListView) this.viewHelper).setItemChecked(i, true);
                }
                return view2;
            }
        }
    }

    public FaqAdapter(DialogParams dialogParams, Context context, int i, CharSequence[] charSequenceArr, AlertController$RecycleListView alertController$RecycleListView) {
        super(context, i, android.R.id.text1, charSequenceArr);
        this.kind = 1;
        this.items = dialogParams;
        this.viewHelper = alertController$RecycleListView;
    }
}
