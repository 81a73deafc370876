/*
 * Shows four caller-supplied strings in a dialog with OK and Cancel buttons labelled for lang, and
 * records the user's choice in ret for the caller to read. newInstance packs the values into a
 * bundle, and setArguments copies them into fields at once. onCreateDialog then picks the button
 * labels and fills the four text views. OK, Cancel and the Back key each set ret before the dialog
 * closes.
 */
package com.welnotix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welnotix.mobilecardreader.ErrorHandle;
import com.welnotix.mobilereaderlib.R;

/**
 * Asks the user to confirm the user id, account, unit and transaction. getRet gives 0 after OK and
 * 1000 after Cancel or the Back key. It stays 99 while the dialog is open.
 */
public class TWNCH2Dialog extends DialogFragment {

	/**
	 * ret starts at 99 and keeps it until a button or cancel changes it.
	 */
	int lang, ret = 99;
	String textOK, textCancel;
	String userid, account, unit, transaction;
	
	public TWNCH2Dialog(){
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		super.onCreateDialog(savedInstanceState);
		// The labels must exist before the builder adds the buttons.
		updateText();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_twnch2, null);
		builder.setView(layout)
			.setPositiveButton(textOK, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doOK();
				}				
			}).setNegativeButton(textCancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					doCancel();
				}
			});

		((TextView) layout.findViewById(R.id.txtUserId)).setText(userid);
		((TextView) layout.findViewById(R.id.txtAccount)).setText(account);
		((TextView) layout.findViewById(R.id.txtUnit)).setText(unit);
		((TextView) layout.findViewById(R.id.txtTransaction)).setText(transaction);
		
		Dialog dialog = builder.create();
		// Touches outside the dialog do not cancel it, but the Back key still reaches onCancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	/**
	 * Any of the strings may be null; the matching view is then set with null.
	 */
	public static TWNCH2Dialog newInstance(int lang, String userid, String account, String unit, String transaction){
		TWNCH2Dialog frag = new TWNCH2Dialog();
		Bundle args = new Bundle();
		args.putInt("lang", lang);
		args.putString("userId", userid);
		args.putString("account", account);
		args.putString("unit", unit);
		args.putString("transaction", transaction);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void setArguments (Bundle args){
		super.setArguments(args);
		lang = args.getInt("lang");
		userid = args.getString("userId");
		account = args.getString("account");
		unit = args.getString("unit");
		transaction = args.getString("transaction");
	}
	
	private void doOK(){
		ret = 0;
		dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		super.onCancel(dialog);
		ret = ErrorHandle.TWCA_USER_CANCEL;
	}
	
	private void doCancel(){
		ret = ErrorHandle.TWCA_USER_CANCEL;
		dismiss();
	}
	
	public int getRet(){
		return ret;
	}
	
	/**
	 * lang 0, 1 and 2 choose the EN, TW and CN label resources; any other value falls back to EN.
	 */
	private void updateText(){
		switch (lang) {
		case 0:
			textOK = (String) getResources().getText(
					R.string.dialog_button_label_OK_EN);
			textCancel = (String) getResources().getText(
					R.string.dialog_button_label_CANCEL_EN);
			break;

		case 1:
			textOK = (String) getActivity().getResources().getText(
					R.string.dialog_button_label_OK_TW);
			textCancel = (String) getResources().getText(
					R.string.dialog_button_label_CANCEL_TW);
			break;

		case 2:
			textOK = (String) getResources().getText(
					R.string.dialog_button_label_OK_CN);
			textCancel = (String) getResources().getText(
					R.string.dialog_button_label_CANCEL_CN);
			break;

		default:
			textOK = (String) getResources().getText(
					R.string.dialog_button_label_OK_EN);
			textCancel = (String) getResources().getText(
					R.string.dialog_button_label_CANCEL_EN);
			break;
		}
	}
}
