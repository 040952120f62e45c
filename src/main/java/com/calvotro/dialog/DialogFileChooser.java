/*
 * Builds and immediately shows a list dialog offering three media sources, gallery, photo and
 * video, each row drawn with its title and a left icon. Picking a row passes that row's TYPE_
 * constant to the Listener. The Cancel button and the back key both lead to onCancel. The
 * constructor already shows the dialog, so show and dismiss act on a dialog that has been
 * displayed, and touches outside it do nothing.
 */
package com.calvotro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.calvotro.R;

public class DialogFileChooser {
    public final static int TYPE_GALLERY = 1;
    public final static int TYPE_PHOTO   = 2;
    public final static int TYPE_VIDEO   = 3;

    private static final String TAG = DialogFileChooser.class.getName();

    private Dialog dialog;
    private Listener listener;

    public interface Listener {
        void onSelect(int type);
        void onCancel();
    }

    /**
     * Pairs a row's string and drawable resources with the type reported when that row is picked.
     */
    private static class Item {
        public final int titleId;
        public final int drawableId;
        public final int actionType;

        public Item(int titleId, int drawableId, int actionType) {
            this.titleId = titleId;
            this.drawableId = drawableId;
            this.actionType = actionType;
        }
    }


    public DialogFileChooser(Context context, Listener listener) {
        this.listener = listener;
        // Array order is the row order; the click index is used directly as an array index.
        final Item[] items = {
                new Item(R.string.file_chooser_dialog_select_gallery, R.drawable.ic_take_gallery, TYPE_GALLERY),
                new Item(R.string.file_chooser_dialog_take_photo    , R.drawable.ic_take_photo  , TYPE_PHOTO),
                new Item(R.string.file_chooser_dialog_record_video  , R.drawable.ic_take_video   , TYPE_VIDEO)
        };
        // Icon side length in pixels, read once and applied to every row.
        final int imageSize = context.getResources().getDimensionPixelSize(R.dimen.file_chooser_dialog_icon_size);
        ListAdapter adapter = new ArrayAdapter<Item>(context, android.R.layout.select_dialog_item, items) {
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The base view is reused, but its text is replaced with the resource title;
                // otherwise ArrayAdapter would show the item's toString().
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);

                textView.setText(items[position].titleId);

                Drawable drawable = ContextCompat.getDrawable(context, items[position].drawableId);
                // setCompoundDrawables uses the drawable's bounds, so without explicit bounds the
                // icon would draw at zero size.
                drawable.setBounds(0, 0, imageSize, imageSize);
                textView.setCompoundDrawables(drawable, null, null, null);
                // Converts 20dp to pixels with rounding; for example density 2.0 gives (int) 40.5
                // = 40.
                textView.setCompoundDrawablePadding(
                        (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f));
                return view;
            }
        };

        dialog = new AlertDialog.Builder(context)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // The adapter list dismisses the dialog on a click, and the index maps to
                        // its item, e.g. index 1 reports TYPE_PHOTO.
                        int actionType = items[index].actionType;
                        listener.onSelect(actionType);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing does not fire the cancel listener, so onCancel is called
                        // once, here.
                        dialog.dismiss();
                        listener.onCancel();
                    }
                })
                // the back key cancels the dialog without the button
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Shown on construction, so callers do not need to call show.
        dialog.show();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
