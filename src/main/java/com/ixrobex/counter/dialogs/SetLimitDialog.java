package com.ixrobex.counter.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixrobex.counter.R;
import com.ixrobex.counter.controller.Listener;
import com.ixrobex.counter.model.CounterGroup;
import com.ixrobex.counter.model.CounterLimit;
import com.ixrobex.counter.model.CounterV2;

import java.util.ArrayList;

/**
 * A dialog that allows the user to set limits for counters and groups.
 *
 * The setContainer method should always be used.
 * Only one of setCounter or setGroup should be used.
 * A Listener should be added using the addListener method.
 */

public class SetLimitDialog extends DialogFragment {
    /* the dialogContainer argument is assigned here */
    private ViewGroup container;
    /* either the counter or group need to be assigned later */
    private CounterV2 counter;
    private CounterGroup group;
    /* all listeners to this dialog need to be assigned later */
    private ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * Sets the container in which the dialog views are hierarchically placed.
     * @param container the dialog container
     * @return this object so that methods may be piped
     */
    public SetLimitDialog setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    /**
     * Sets the counter for which the limit is being set.
     * @param counter the counter
     * @return this object so that methods may be piped
     */
    public SetLimitDialog setCounter(CounterV2 counter) {
        // The warning does not stop the assignment. If both fields end up set, confirming fires a
        // group action and then a counter action.
        this.counter = counter;
        if (group != null) {
            System.out.println("Dialog Error -> Only one of counter or group objects can be set.");
        }
        return this;
    }

    /**
     * Sets the group for which the limit is being set.
     * @param group the group
     * @return this object so that methods may be pipelined
     */
    public SetLimitDialog setGroup(CounterGroup group) {
        // The field is stored even after the warning, like in setCounter.
        this.group = group;
        if (counter != null) {
            System.out.println("Dialog Error -> Only one of counter or group objects can be set.");
        }
        return this;
    }

    /**
     * Adds a Listener to the dialog.
     * @param listener the Listener implementation.
     * @return this object so that methods may be piped
     */
    public SetLimitDialog addListener(Listener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice per confirm.
        listeners.add(listener);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields the setters fill are not saved, so a dialog that the system re-creates,
        // e.g. on rotation, closes instead of acting on nothing.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        final View v = inflater.inflate(R.layout.dialog_set_limit, container, false);

        final EditText input = (EditText) v.findViewById(R.id.et_dialog);
        // Input is signed digits capped at six characters, so the range is -99999 to 999999. The
        // parsed value always fits an int.
        input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        builder.setView(v)
        // Add action buttons
                   .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           CounterLimit limit = new CounterLimit();
                           try {
                               // Empty input or a lone minus sign throws here. That case is stored
                               // as a limit of 0 rather than cancelling.
                               limit.value = Integer.parseInt(input.getText().toString());
                           } catch (NumberFormatException e) {
                               limit.value = 0;
                           }
                           // The checkbox is read from the same inflated view at click time, so
                           // its state at confirmation is what gets used.
                           limit.repeats = ((CheckBox) v.findViewById(R.id.checkbox_repeat)).isChecked();
                           // notify the listeners depending on whether a group or a counter is set
                           if (group != null) {
                               // The index argument carries the group id, not a list position.
                               // Every listener receives the same CounterLimit instance.
                               for (Listener listener : listeners)
                                   listener.onAction(Listener.Action.GROUP_LIMIT_SET, limit, group.id);
                           }
                           // As with groups, the counter id is passed as the index, not the
                           // counter's position in its list.
                           if (counter != null) {
                               for (Listener listener : listeners)
                                   listener.onAction(Listener.Action.COUNTER_LIMIT_SET, limit, counter.id);
                           }
                       }
                   })
                   .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                       // The cancel button notifies no listener.
                       public void onClick(DialogInterface dialog, int id) {}
                   });
        // Create the AlertDialog object and return it!
        return builder.create();
    }
}
