/*
 * Shows a tap-list of actions for the counter behind one ListItemView and carries out the chosen
 * one. The caller must hand over the row with setListItemView before showing the dialog. setUnique
 * picks between a six-entry menu and a four-entry one that has no main-screen or delete entry.
 * Reset, delete and move act directly on the row, while rename and the two numeric edits open
 * SetStringDialog or SetValueDialog with the same row and its counter.
 */
package com.ixrobex.counter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class OptionsDialog extends DialogFragment{

	/**
	 * Positions in the shorter list shown when unique is true, so they must follow the order of
	 * that item array.
	 */
	public static final int OPTION_Q_RENAME 	= 0x0;
	public static final int OPTION_Q_SET_VALUE 	= 0x1;
	public static final int OPTION_Q_SET_INCREMENT	= 0x2;
	public static final int OPTION_Q_RESET		= 0x3;
	
	/**
	 * Positions in the full list shown when unique is false, counted from 0 in the item array's
	 * order.
	 */
	public static final int OPTION_PUT_ON_MAIN_SCREEN  = 0x0;
	public static final int OPTION_RENAME 		= 0x1;
	public static final int OPTION_SET_VALUE 	= 0x2;
	public static final int OPTION_SET_INCREMENT= 0x3;
	public static final int OPTION_RESET		= 0x4;
	public static final int OPTION_DELETE 		= 0x5;

	
	/**
	 * Row whose counter every action targets; if it is still null, the first tap fails when the
	 * handler dereferences it.
	 */
	private ListItemView liv;
	/**
	 * Holds the last value or increment editor opened from the full list.
	 */
	private SetValueDialog svd;
	
	/**
	 * Stays false unless setUnique is called, so the full list is the default.
	 */
	private boolean unique = false;
	
	public void setListItemView(ListItemView liv){
		this.liv = liv;
	}
	
	public void setUnique(boolean unique){
		this.unique = unique;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields the setters fill are not saved, so a dialog that the system re-creates,
		// e.g. on rotation, closes instead of acting on nothing.
		if (savedInstanceState != null) {
			// Switching off dialog mode before dismissing keeps onCreateDialog from building a
			// menu around the unset row.
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Both branches build the same kind of list and differ only in the item array and in how
		// the tapped index is read.
		if(!unique){ 
			builder.setTitle(R.style.Theme_AppCompat_DayNight_NoActionBar)
			.setItems(R.string.abc_action_bar_home_description, new DialogInterface.OnClickListener() {
			     
		               @Override
		               public void onClick(DialogInterface dialog, int which) {
		            	   // which is the zero-based index of the tapped entry, e.g. the third
		            	   // entry gives 2, which is OPTION_SET_VALUE.
		            	   switch (which) {
					   case OPTION_PUT_ON_MAIN_SCREEN:
						   liv.moveToMainScreen(liv.getCounter().id);
						   break;
					   case OPTION_RENAME:
					       // The rename dialog receives only the row, not the counter.
					       SetStringDialog ssd = new SetStringDialog();
					       ssd.setListItemView(liv);
					       ssd.show(getFragmentManager(), "StringDialog");
					       break;
					   case OPTION_SET_VALUE:
						   // The value and increment editors are set up identically except for the
						   // type passed to setType.
						   svd = new SetValueDialog();
						   svd.setListItemView(liv);
						   svd.setCounter(liv.getCounter());
						   svd.setType(SetValueDialog.TYPE_COUNTER_VALUE);
						   svd.show(getFragmentManager(), "dialog");
						   break;
					   case OPTION_SET_INCREMENT:
						   svd = new SetValueDialog();
						   svd.setListItemView(liv);
						   svd.setCounter(liv.getCounter());
						   svd.setType(SetValueDialog.TYPE_COUNTER_INCREMENT);
						   svd.show(getFragmentManager(), "dialog");
						   break;
					   case OPTION_RESET:
						   // Reset and delete run at once, with no confirmation step.
						   liv.resetCounter();
						   break;
					   case OPTION_DELETE:
						   liv.removeMe();
						   break;
					   } 
		               }
		        });
			dialog = builder.create();
		}else{
			builder.setTitle(R.style.Theme_AppCompat_DayNight_NoActionBar)
			.setItems(R.string.abc_action_bar_home_description_format, new DialogInterface.OnClickListener() {
			     
		               @Override
		               public void onClick(DialogInterface dialog, int which) {
		            	   switch (which) {
		            	   // Here the first entry, index 0, is rename; there is no main-screen or
		            	   // delete case.
		            	   case OPTION_Q_RENAME:
		            		   SetStringDialog ssd = new SetStringDialog();
						       ssd.setListItemView(liv);
						       ssd.show(getFragmentManager(), "StringDialog");
							   break;
						   case OPTION_Q_SET_VALUE:	   
							   // This local shadows the field svd, and because it is declared in
							   // the switch block, the increment case below assigns this local
							   // too.
							   SetValueDialog svd = new SetValueDialog();
							   svd.setListItemView(liv);
							   svd.setCounter(liv.getCounter());
							   svd.setType(SetValueDialog.TYPE_COUNTER_VALUE);
							   svd.show(getFragmentManager(), "dialog");
							   break;
						   case OPTION_Q_SET_INCREMENT:
							   svd = new SetValueDialog();
							   svd.setListItemView(liv);
							   svd.setCounter(liv.getCounter());
							   svd.setType(SetValueDialog.TYPE_COUNTER_INCREMENT);
							   svd.show(getFragmentManager(), "dialog");
							   break;
						   case OPTION_Q_RESET:
							   liv.resetCounter();
							   break;
					   } 
		               }
		        });
			
			dialog = builder.create();
		}
		return dialog;
	}
	
}
