/*
 * Edits either the current value or the step size of one counter with a NumberPicker, chosen by
 * setType. Before showing it, the caller sets the counter and optionally the ListItemView and
 * MainScreenFragment that should see the change. On confirm, the new number is written into the
 * counter object, stored through ListManager under the counter's id, and then pushed to whichever
 * views were given. The picker shows only a non-negative magnitude, so in value mode a checkbox
 * carries the sign.
 */
package com.ixrobex.counter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

public class SetValueDialog extends DialogFragment {
	
	/**
	 * Mode flags for setType: edit the counter's value or its increment.
	 */
	public static final int TYPE_COUNTER_VALUE = 0x000;
	public static final int TYPE_COUNTER_INCREMENT = 0x001;
	
	/**
	 * Optional; when set, it is told the new value in value mode only.
	 */
	private MainScreenFragment msf;
	private ListItemView liv;
	/**
	 * While this is null, onCreateDialog builds nothing and returns null.
	 */
	private CounterV2 counter = null;
	private int type = TYPE_COUNTER_VALUE;
	
	public void setCounter(CounterV2 c){
		counter = c;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public void setListItemView(ListItemView v){
		liv = v;
	}
	
	public void setMsf(MainScreenFragment msf){
		this.msf = msf;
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
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// One inflated view provides both the picker and the sign checkbox.
		View v = inflater.inflate(R.layout.abc_action_menu_layout, null);
	    final NumberPicker np = (NumberPicker) v.findViewById(R.id.tabMode);
	    // Upper bound for value mode; increment mode lowers it to 100 below.
	    np.setMaxValue(10000);
		final CheckBox cb_negate_value = (CheckBox) v.findViewById(R.id.disableHome);
		
		// Without a counter, only a log line is written and dialog stays null.
		if(counter==null){
			Log.i("TAG", "No counter selected for the alert dialog");
		}else{
			if(type==TYPE_COUNTER_VALUE){
			    cb_negate_value.setVisibility(View.VISIBLE);
				// The picker holds the magnitude 0 to 10000 and the checkbox holds the sign, e.g.
				// a value of -25 shows 25 with the box ticked; magnitudes above 10000 display as
				// 10000.
				np.setMinValue(0);
				np.setValue(counter.value);
				if(counter.value<0){
					cb_negate_value.setChecked(true);
					np.setValue(counter.value*-1);
				}
	
				builder.setView(v)
					   .setMessage(R.style.Base_TextAppearance_AppCompat_Subhead_Inverse)
				       .setPositiveButton(R.style.Base_TextAppearance_AppCompat_Inverse, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   ListManager lm = new ListManager(getActivity());
				        	   // The sign is reapplied after reading the picker, so 25 with the
				        	   // box ticked becomes -25. The shared counter object is updated
				        	   // before the same value is stored by id, keeping the two in step.
				        	   counter.value = np.getValue();
				        	   if(cb_negate_value.isChecked()){
				        		   counter.value *= -1;
				        	   }
				        	   lm.setCounterValue(counter.id, counter.value);
				        	   // Both listeners are optional, and each is refreshed only when it
				        	   // was set.
				        	   if(liv!=null)
				        		   liv.refreshCounter();
				        	   
				        	   if(msf!=null){
				        		   msf.setCurrentValue(counter.value);
				        	   }
				           }
				       })
				       .setNegativeButton(R.style.Theme_AppCompat_DayNight_DialogWhenLarge, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				               // User cancelled the dialog
				           }
				       });
				dialog = builder.create();
			}else{
			    cb_negate_value.setVisibility(View.GONE);
				// Increments range from 1 to 100, and the box is hidden because increments are not
				// negated; e.g. a stored increment of 0 would open showing 1.
				np.setMinValue(1);
				np.setMaxValue(100);
				np.setValue(counter.increment);
				
				builder.setView(v)
				.setMessage(R.style.Base_TextAppearance_AppCompat_Small_Inverse)
				.setPositiveButton(R.style.Base_TextAppearance_AppCompat_Inverse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ListManager lm = new ListManager(getActivity());
						// The new increment is stored and the row refreshed, but msf is not
						// notified in this mode.
						counter.increment = np.getValue();
						lm.setCounterIncrement(counter.id, counter.increment);
						if(liv!=null)
							liv.refreshCounter();
					}
				})
				.setNegativeButton(R.style.Theme_AppCompat_DayNight_DialogWhenLarge, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
				dialog = builder.create();
			}
		}
		return dialog;
	}
}
