/* Stand-in for Material Dialogs' ItemProcessor: inflates each list row from its layout and lets the caller fill it. */
package com.afollestad.materialdialogs.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ItemProcessor {
    private final Context context;

    public ItemProcessor(Context context) {
        this.context = context;
    }

    protected abstract int getLayout(int index);

    protected abstract void onViewInflated(int index, CharSequence text, View view);

    public View inflateItem(int index, CharSequence text, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(getLayout(index), parent, false);
        onViewInflated(index, text, view);
        return view;
    }
}
