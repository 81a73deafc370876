/*
 * Modal dialog fragment that collects an old PIN and a new PIN typed twice, then exposes the
 * outcome through getRet, getOldPIN and getNewPIN. newInstance packs a title and a language index
 * into the arguments, and setArguments copies them into fields. The optional text setters override
 * prompts, and onCreateDialog fills any text still null with defaults for the language before it
 * builds the view. Pressing OK validates without closing, showing per-field hints until both PINs
 * are non-empty and the two new entries match. The Cancel button and the back key set the
 * user-cancel code and clear both PINs.
 */
package com.welnotix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotix.mobilecardreader.ErrorHandle;
import com.welnotix.mobilereaderlib.R;

public  class ChangePINDialog extends DialogFragment {
	EditText pinOld;
	EditText pinNew;
	EditText pinNew2;
	TextView pinOldIsEmpty;
	TextView pinNewIsEmpty;
	TextView pinNew2IsEmpty;
	
	/**
	 * 99 while the dialog is open; the back key counts as Cancel.
	 */
	int ret = 99;
	/**
	 * Set only by a successful OK; null before a result and after any cancel.
	 */
	String retOldPIN;
	String retNewPIN;
	
	String text;
	String textPINOld;
	String textPINNew;
	String textPINNew2;
	String textErrorPINEmpty;
	String textErrorPINDifferent;
	String textOK;
	String textCancel;
	
	String dialogTitle;
	TextView titleView;
	/**
	 * Selects defaults in updateText: 0 gives English, 1 Traditional Chinese, 2 Simplified
	 * Chinese, and any other value falls back to English.
	 */
	int lang;
	
	public static ChangePINDialog newInstance(String title, int curLang) {
		ChangePINDialog myDialog = new ChangePINDialog();

		Bundle bundleArgs = new Bundle();
		bundleArgs.putInt("lang", curLang);
		// Both branches store the title as given; a null title is later replaced by the
		// application label in onCreateDialog.
		if (title == null)
			bundleArgs.putString("title", title);
		else
			bundleArgs.putString("title", title);

		myDialog.setArguments(bundleArgs);
		return myDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		// Must run before any view text is set, since it supplies the hints and button labels used
		// below; values from setters called earlier survive because only null texts are replaced.
		updateText();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		final View dialogView = inflater.inflate(R.layout.dialog_changepin,
				null);

		// Get Layout element and add text to it
		if (dialogTitle == null)
			dialogTitle = "" + getActivity().getApplicationInfo().loadLabel(
					getActivity().getPackageManager());

		builder.setView(dialogView);
		// The positive button gets no listener here; its handler is attached in onShow, so the
		// default auto-dismiss is bypassed and doOK can keep the dialog open on invalid input.
		builder.setPositiveButton(textOK, null)
				.setNegativeButton(textCancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// call PIN input dialog close action.
								doCancel();
							}
						});

		Drawable IconApp = getActivity()
				.getApplicationInfo()
				.loadIcon(getActivity().getPackageManager());
		ImageView IconView = (ImageView) dialogView.findViewById(R.id.ChangePIN_ICON);
		IconView.setImageDrawable(IconApp);
		
		titleView = (TextView) dialogView.findViewById(R.id.ChangePIN_TITLE);
		// dialogTitle is never null at this point: a missing title was replaced by the application
		// label above.
		titleView.setText(dialogTitle);
		
		TextView messageView = (TextView) dialogView
				.findViewById(R.id.ChangePIN_MESSAGE);
		messageView.setText(text);

		pinOld = (EditText) dialogView.findViewById(R.id.ChangePIN_PINOLD);
		pinOld.setHint(textPINOld);
		pinNew = (EditText) dialogView.findViewById(R.id.ChangePIN_PINNEW);
		pinNew.setHint(textPINNew);
		pinNew2 = (EditText) dialogView.findViewById(R.id.ChangePIN_PINNEW2);
		pinNew2.setHint(textPINNew2);

		// These hint views show both the empty and the mismatch errors; doOK hides all three
		// before each revalidation.
		pinOldIsEmpty = (TextView) dialogView
				.findViewById(R.id.ChangePIN_txtNeedOldPIN);
		pinNewIsEmpty = (TextView) dialogView
				.findViewById(R.id.ChangePIN_txtNeedNewPIN);
		pinNew2IsEmpty = (TextView) dialogView
				.findViewById(R.id.ChangePIN_txtNeedNewPIN2);

		final Dialog myDialog = builder.create();

		// The dialog is not dismissed by a touch outside of it.
		myDialog.setCanceledOnTouchOutside(false);

		// onShowListener makes a trick that will not be dismissed when button
		// click.
		myDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// getButton yields the button only once the dialog exists and is shown, which is
				// why the click listener is installed from onShow.
				Button buttonOK = ((AlertDialog) dialogInterface)
						.getButton(AlertDialog.BUTTON_POSITIVE);
				buttonOK.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// call PIN input dialog close action.
						doOK();
					}
				});
			}
		});

		return myDialog;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Arguments are read as soon as they are set, so the title and language are ready before
		// onCreateDialog; a null Bundle would throw here.
		dialogTitle = args.getString("title");
		// getInt yields 0 when the key is absent, which selects the English texts.
		lang = args.getInt("lang");

	}

	private void doOK() {

		pinOldIsEmpty.setVisibility(View.INVISIBLE);
		pinNewIsEmpty.setVisibility(View.INVISIBLE);
		pinNew2IsEmpty.setVisibility(View.INVISIBLE);

		String strPINOld = pinOld.getText().toString();
		String strPINNew = pinNew.getText().toString();
		String strPINNew2 = pinNew2.getText().toString();

		// Example: old "1234", new "5678", confirm "5678" passes; with confirm "5679" it fails and
		// only the mismatch hint appears. The confirmation's emptiness is not checked separately,
		// only its equality with the new PIN.
		if ((strPINOld.length() > 0) && (strPINNew.length() > 0) &&
				strPINNew.equals(strPINNew2)) {

			this.ret = 0;
			this.retOldPIN = strPINOld;
			this.retNewPIN = strPINNew;

			// dismiss, unlike cancel, does not run onCancel, so the 0 result and both PINs
			// survive.
			this.dismiss();

		} else {
			showErrorHint();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Clears the PINs so that a cancelled dialog never hands back entered values;
		// touch-outside cancelling is disabled, so this is reached through the back key.
		super.onCancel(dialog);
		this.ret = ErrorHandle.TWCA_USER_CANCEL;
		this.retOldPIN = null;
		this.retNewPIN = null;
	}

	/**
	 * Same result as onCancel, but reached from the Cancel button, which dismisses rather than
	 * cancels, so onCancel does not run as well.
	 */
	private void doCancel() {

		this.ret = ErrorHandle.TWCA_USER_CANCEL;
		this.retOldPIN = null;
		this.retNewPIN = null;
		this.dismiss();

	}

	/**
	 * These setters only take effect when called before onCreateDialog, which reads the fields
	 * once to fill the views.
	 */
	public void setMessage(String m) {
		text = m;
	}

	public void setOldPINHint(String m) {
		textPINOld = m;
	}

	public void setNewPINHint(String m) {
		textPINNew = m;
	}

	public void setNewPIN2Hint(String m) {
		textPINNew2 = m;
	}

	public void setPINEmptyErrorMessage(String m) {

		textErrorPINEmpty = m;

	}

	public void setMismatchErrorMessage(String m) {

		textErrorPINDifferent = m;

	}

	/**
	 * Language defaults apply only to texts still null, but both button labels are always reloaded
	 * from the resources for the chosen language.
	 */
	private void updateText() {

		switch (lang) {
		case 0:
			if (text == null) {
				text = "PIN Code Change";
			}

			if (textPINOld == null) {
				textPINOld = "Enter Old PIN";
			}

			if (textPINNew == null) {
				textPINNew = "Enter New PIN";
			}

			if (textPINNew2 == null) {
				textPINNew2 = "Confirm New PIN";
			}

			if (textErrorPINEmpty == null) {
				textErrorPINEmpty = "PINs can not be empty.";
			}

			if (textErrorPINDifferent == null) {
				textErrorPINDifferent = "PINs don't match.";
			}

			textOK = (String) getResources().getText(
					R.string.dialog_button_label_OK_EN);
			textCancel = (String) getResources().getText(
					R.string.dialog_button_label_CANCEL_EN);

			break;
		case 1:
			if (text == null) {
				text = "密碼變更";
			}

			if (textPINOld == null) {
				textPINOld = "輸入舊密碼";
			}

			if (textPINNew == null) {
				textPINNew = "輸入新密碼";
			}

			if (textPINNew2 == null) {
				textPINNew2 = "確認新密碼";
			}

			if (textErrorPINEmpty == null) {
				textErrorPINEmpty = "密碼不可為空白";
			}

			if (textErrorPINDifferent == null) {
				textErrorPINDifferent = "密碼不一致";
			}

			textOK = (String) getActivity().getResources().getText(
					R.string.dialog_button_label_OK_TW);
			textCancel = (String) getResources().getText(
					R.string.dialog_button_label_CANCEL_TW);

			break;

		case 2:

			if (text == null) {
				text = "密码变更";
			}

			if (textPINOld == null) {
				textPINOld = "输入旧密码";
			}

			if (textPINNew == null) {
				textPINNew = "输入新密码";
			}

			if (textPINNew2 == null) {
				textPINNew2 = "确认新密码";
			}

			if (textErrorPINEmpty == null) {
				textErrorPINEmpty = "密码不可空白";
			}

			if (textErrorPINDifferent == null) {
				textErrorPINDifferent = "密码不一致";
			}

			textOK = (String) getResources().getText(
					R.string.dialog_button_label_OK_CN);
			textCancel = (String) getResources().getText(
					R.string.dialog_button_label_CANCEL_CN);

			break;

		default:
			if (text == null) {
				text = "PIN Code Change";
			}

			if (textPINOld == null) {
				textPINOld = "Enter Old PIN";
			}

			if (textPINNew == null) {
				textPINNew = "Enter New PIN";
			}

			if (textPINNew2 == null) {
				textPINNew2 = "Confirm New PIN";
			}

			if (textErrorPINEmpty == null) {
				textErrorPINEmpty = "PINs can not be empty.";
			}

			if (textErrorPINDifferent == null) {
				textErrorPINDifferent = "PINs don't match.";
			}

			textOK = (String) getResources().getText(
					R.string.dialog_button_label_OK_EN);
			textCancel = (String) getResources().getText(
					R.string.dialog_button_label_CANCEL_EN);

		}

	}

	/**
	 * Each condition is checked on its own, so several hints can show at once: an empty new PIN
	 * with a non-empty confirmation shows both the empty hint and the mismatch hint.
	 */
	private void showErrorHint() {

		String strPINOld = pinOld.getText().toString();
		String strPINNew = pinNew.getText().toString();
		String strPINNew2 = pinNew2.getText().toString();

		if (strPINOld.length() <= 0) {
			pinOldIsEmpty.setText(textErrorPINEmpty);
			pinOldIsEmpty.setVisibility(View.VISIBLE);
		}

		if (strPINNew.length() <= 0) {
			pinNewIsEmpty.setText(textErrorPINEmpty);
			pinNewIsEmpty.setVisibility(View.VISIBLE);
		}

		if (!strPINNew2.equals(strPINNew)) {
			pinNew2IsEmpty.setText(textErrorPINDifferent);
			pinNew2IsEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Read once the dialog has closed: 0 after OK, ErrorHandle.TWCA_USER_CANCEL after cancelling,
	 * otherwise still 99.
	 */
	public int getRet() {
		return this.ret;
	}

	public String getOldPIN() {
		return this.retOldPIN;
	}
	
	public String getNewPIN() {
		return this.retNewPIN;
	}
}
