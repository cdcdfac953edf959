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
import android.widget.EditText;
import android.widget.TextView;

import com.ixrobex.counter.R;
import com.ixrobex.counter.controller.Listener;
import com.ixrobex.counter.model.CounterGroup;
import com.ixrobex.counter.model.CounterV2;

/**
 * A dialog that allows the user to set a counter value, a counter's increment or a counter/group's name.
 *
 * The setContainer method should always be used.
 * Only one of setCounter or setGroup should be used.
 * A Listener should be set using the setListener method.
 * One of the type constants should be set using the setType method, otherwise, TYPE_VALUE is the default.
 */

public class SetValueDialog extends DialogFragment {
    /* the three types of dialogs that can be created */
    public final static int TYPE_VALUE = 0;
    public final static int TYPE_INC = 1;
    public final static int TYPE_NAME = 2;

    /* the dialogContainer argument is assigned here */
    private ViewGroup container;
    /* either the counter or group need to be assigned later */
    private CounterV2 counter;
    private CounterGroup group;
    /* an integer that specifies where the counter or group views are placed in their respective collections */
    private int indexInList;
    /* a single listener that is needed to perform actions on collection manipulator objects */
    private Listener listener;
    /* the type of the dialog that is initially set to TYPE_VALUE. Use the setter setType to assign it a custom type */
    private int type = TYPE_VALUE;

    /**
     * Sets the container in which the dialog views are hierarchically placed.
     * @param container the dialog container
     * @return this object so that methods may be piped
     */
    public SetValueDialog setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    /**
     * Sets the counter whose value, increment or name is being changed.
     * @param counter the counter
     * @param indexInList the position of the counter in its collection
     * @return this object so that methods may be piped
     */
    public SetValueDialog setCounter(CounterV2 counter, int indexInList) {
        // Both fields are kept even after the warning. In TYPE_NAME the group then takes
        // precedence.
        this.counter = counter;
        this.indexInList = indexInList;
        if (group != null) {
            System.out.println("Dialog Error -> Only one of counter or group objects can be set.");
        }
        return this;
    }

    /**
     * Sets the group whose name is being changed.
     * @param group the group
     * @param indexInList the position of the group in its collection
     * @return this object so that methods may be piped
     */
    public SetValueDialog setGroup(CounterGroup group, int indexInList) {
        this.group = group;
        // indexInList is shared with setCounter, so the last call decides the position passed to
        // the listener.
        this.indexInList = indexInList;
        if (counter != null) {
            System.out.println("Dialog Error -> Only one of counter or group objects can be set.");
        }
        return this;
    }

    /**
     * Sets the Listener that is notified when the user confirms the dialog.
     * @param listener the Listener implementation
     * @return this object so that methods may be piped
     */
    public SetValueDialog setListener(Listener listener) {
        this.listener = listener;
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
        final View v = inflater.inflate(R.layout.dialog_set_value, container, false);

        final EditText input = (EditText) v.findViewById(R.id.et_dialog);

        TextView title = (TextView) v.findViewById(R.id.tv_dialog_title);

        // dialog title and input filters depend on the dialog type
        switch(type) {
            // A type outside the three constants sets no title or text, and the confirm button
            // then does nothing.
            case TYPE_VALUE:
                title.setText(getResources().getString(R.string.dialog_title_value));
                // Concatenation passes a String, because setText with a bare int would be read as
                // a resource id.
                input.setText("" + counter.value);
                input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
                // Six signed characters allow -99999 to 999999, well inside int range.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                break;
            case TYPE_INC:
                title.setText(getResources().getString(R.string.dialog_title_inc));
                input.setText("" + counter.increment);
                // There is no signed flag, so no minus sign can be typed. Five digits cap the
                // increment at 99999.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                break;
            case TYPE_NAME:
                title.setText(getResources().getString(R.string.dialog_title_rename));
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                if (group != null) {
                    input.setText(group.name);
                } else if (counter != null) {
                    input.setText(counter.name);
                }
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }
        // The prefilled text is selected so that typing replaces it.
        input.selectAll();

        builder.setView(v)
               // Add action buttons
               .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // execute code based on the action type
                       switch(type) {
                           case TYPE_VALUE:
                               try {
                                   // Empty or lone-minus input throws before the assignment. The
                                   // old value stays and the listener is not called.
                                   counter.value = Integer.parseInt(input.getText().toString());
                                   listener.onAction(Listener.Action.COUNTER_SET_VALUE, counter, indexInList);
                               } catch (NumberFormatException e) {}
                               break;
                           case TYPE_INC:
                               try {
                                   // An unparsable increment likewise leaves the counter unchanged
                                   // and the listener uncalled.
                                   counter.increment = Integer.parseInt(input.getText().toString());
                                   // Increment changes reuse COUNTER_SET_VALUE, so handlers must
                                   // treat that action as any counter edit.
                                   listener.onAction(Listener.Action.COUNTER_SET_VALUE, counter, indexInList);
                               } catch (NumberFormatException e) {}
                               break;
                           case TYPE_NAME:
                               String userInput = input.getText().toString();
                               // Only an exactly empty string falls back to the no_name text.
                               // Whitespace-only names are kept as typed.
                               if (userInput.isEmpty()) userInput = getResources().getString(R.string.no_name);
                               // The group is checked first, matching the prefill order above.
                               if (group != null) {
                                   group.name = userInput;
                                   listener.onAction(Listener.Action.GROUP_RENAME, group, indexInList);
                               } else if (counter != null) {
                                   counter.name = userInput;
                                   // Counter renames also report COUNTER_SET_VALUE, with the
                                   // counter itself as the action data.
                                   listener.onAction(Listener.Action.COUNTER_SET_VALUE, counter, indexInList);
                               }
                               break;
                       }
                   }
               })
               .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {}
               });
        // Create the AlertDialog object and return it!
        return builder.create();
    }

    /**
     * Sets the type of the dialog if it is to be different from TYPE_VALUE.
     * @param type one of TYPE_VALUE, TYPE_INC or TYPE_NAME
     * @return  this object so that methods may be piped
     */
    public SetValueDialog setType(int type) {
        // The type is read both when the dialog is built and when confirm is pressed. Set it
        // before showing so the prefill and the handling agree.
        this.type = type;
        return this;
    }
}
