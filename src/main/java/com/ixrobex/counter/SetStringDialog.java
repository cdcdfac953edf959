package com.ixrobex.counter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Renames the counter of liv through ListManager, then refreshes liv. setListItemView must be
 * called before show.
 */
public class SetStringDialog extends DialogFragment {

	private ListItemView liv;

	public void setListItemView(ListItemView v){
		liv = v;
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
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final EditText et_name = new EditText(getActivity());
		et_name.setText(liv.getCounter().name);
		et_name.selectAll();

		builder.setView(et_name)
		       .setTitle(R.string.dialog_title_rename)
		       .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   ListManager lm = new ListManager(getActivity());
		        	   lm.setCounterName(liv.getCounter().id, et_name.getText().toString());
		        	   liv.refreshCounter();
		           }
		       })
		       .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		           }
		       });
		return builder.create();
	}
}
