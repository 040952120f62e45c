/*
 * Shows a modal form for editing a server's title and URL, prefilled from the fragment arguments
 * stored under ID, TITLE and URL. The hosting activity must implement EditServerListener, which
 * onAttach checks. That listener receives either the edited values or a cancel, with the same id
 * in both cases. onCreateDialog builds the AlertDialog and an OK handler, and onResume puts that
 * handler on the positive button, so a failed validation leaves the dialog open. Typing in a field
 * clears its error mark.
 */
package com.calvotro.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calvotro.R;
import com.calvotro.utils.Utils;

public class DialogEditServer extends DialogFragment {

    /**
     * Argument keys read in onCreateDialog; a missing ID reads as 0 and missing strings as null.
     */
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String URL = "url";

    /**
     * Kept so onResume can reach the positive button once the dialog exists.
     */
    private AlertDialog alertDialog;
    private View.OnClickListener onOkClickListener;

    public interface EditServerListener {
        void onSubmitServerEdition(long id, String title, String url);
        void onCancelServerEdition(long id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, before onCreateDialog casts the activity to the listener.
        if (!(context instanceof EditServerListener)) {
            throw new ClassCastException(context.toString() + " must implement EditServerListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Leaves the soft keyboard in whatever state it already had, neither forcing it
                // open nor hiding it.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            }
        }
    }

    /**
     * Public no-argument constructor, so the framework can recreate the fragment; the data arrives
     * only through arguments.
     */
    public DialogEditServer() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (alertDialog != null) {
            // Override positive button listener to not close on click when
            // validation fails
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // A view click listener bypasses the dialog's own dismiss-on-click, so only the
            // dismiss() call in the handler closes the dialog.
            positiveButton.setOnClickListener(onOkClickListener);
        }
    }

    private void setTextChangeListener(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit removes the error set by the OK handler, so a stale message does not
                // stay while the user corrects the field.
                editText.setError(null);
            }
        });
    }

    @NonNull @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The cast holds because onAttach rejected any context that does not implement the
        // listener.
        final EditServerListener listener = (EditServerListener) getActivity();

        Bundle arguments = getArguments();
        // The id is never edited; it is passed back unchanged to both listener calls.
        final long serverId = arguments.getLong(ID);
        final String title = arguments.getString(TITLE);
        final String url = arguments.getString(URL);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the AlertDialog hosts it through setView.
        View convertView = inflater.inflate(R.layout.dialog_edit_server, null);
        final EditText inputTitle = convertView.findViewById(R.id.input_server_title);
        final EditText inputUrl = convertView.findViewById(R.id.input_server_url);

        inputTitle.setText(title);
        inputUrl.setText(url);

        setTextChangeListener(inputTitle);
        setTextChangeListener(inputUrl);

        onOkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so whitespace-only input counts as empty; for example "   " fails the
                // title check.
                String newTitle = inputTitle.getText().toString().trim();
                String newUrl = inputUrl.getText().toString().trim();
                // Both fields are checked before deciding, so both errors can show at the same
                // time.
                boolean formValidated = true;
                if (newTitle.isEmpty()) {
                    inputTitle.setError(activity.getResources().getString(R.string.error_enter_server_title));
                    formValidated = false;
                }
                // An empty address, or one that Utils.validateUri rejects, marks the URL field.
                if (newUrl.isEmpty() || !Utils.validateUri(newUrl)){
                    inputUrl.setError(activity.getResources().getString(R.string.error_enter_server_address));
                    formValidated = false;
                }
                if (formValidated) {
                    // The trimmed values are reported before dismissing, and only when both checks
                    // passed.
                    listener.onSubmitServerEdition(serverId, newTitle, newUrl);
                    DialogEditServer.this.dismiss();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                // Empty listener; the real one is set in onResume so the dialog is not dismissed before validation
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only this button calls onCancelServerEdition; touches outside the dialog
                        // cannot close it.
                        listener.onCancelServerEdition(serverId);
                    }
                });

        builder.setView(convertView);

        // Create dialog
        alertDialog = builder.create();
        // Do not dissmiss if click outside the dialog
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
