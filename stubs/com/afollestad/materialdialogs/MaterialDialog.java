/*
 * Stand-in for Material Dialogs' MaterialDialog, built over Android's AlertDialog: a title, a
 * message, a list of items (plain, single choice, or rows from an ItemProcessor) and buttons. A
 * plain list reports the tapped item; a single-choice list reports the checked one on the
 * positive button.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.list.ItemProcessor;

public class MaterialDialog {
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {
        private final Context context;
        private final AlertDialog.Builder builder;
        private CharSequence[] items;
        private ListCallback callback;
        private boolean singleChoice;
        private int selectedIndex;
        private ItemProcessor itemProcessor;
        private int positiveText;

        public Builder(Context context) {
            this.context = context;
            builder = new AlertDialog.Builder(context);
        }

        public Builder title(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            builder.setMessage(contentRes);
            return this;
        }

        public Builder items(int itemsRes) {
            items = context.getResources().getTextArray(itemsRes);
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallback callback) {
            this.selectedIndex = selectedIndex;
            this.callback = callback;
            singleChoice = true;
            return this;
        }

        public Builder itemProcessor(ItemProcessor itemProcessor) {
            this.itemProcessor = itemProcessor;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            positiveText = positiveRes;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            builder.setNegativeButton(negativeRes, null);
            return this;
        }

        public MaterialDialog show() {
            // show() returns a new MaterialDialog with no members, not tied to the AlertDialog it
            // shows, unlike Material Dialogs, where MaterialDialog is itself the Dialog that is
            // shown.
            final MaterialDialog dialog = new MaterialDialog();
            DialogInterface.OnClickListener onItem = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    selectedIndex = which;
                    if (!singleChoice) {
                        callback.onSelection(dialog, itemView(dialogInterface, which), which, items[which]);
                    }
                }
            };
            if (items != null && itemProcessor != null) {
                builder.setAdapter(new ArrayAdapter<CharSequence>(context, 0, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return itemProcessor.inflateItem(position, items[position], parent);
                    }
                }, onItem);
            } else if (items != null && singleChoice) {
                builder.setSingleChoiceItems(items, selectedIndex, onItem);
            } else if (items != null) {
                builder.setItems(items, onItem);
            }
            if (positiveText != 0) {
                builder.setPositiveButton(positiveText, !singleChoice ? null : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        callback.onSelection(dialog, itemView(dialogInterface, selectedIndex), selectedIndex,
                                items[selectedIndex]);
                    }
                });
            }
            builder.show();
            return dialog;
        }

        private View itemView(DialogInterface dialogInterface, int which) {
            ListView listView = ((AlertDialog) dialogInterface).getListView();
            return listView.getChildAt(which - listView.getFirstVisiblePosition());
        }
    }
}
