/*
 * Shows a modal PIN-entry dialog and keeps the outcome in fields for the caller to read later with
 * getRet and getRetPIN. newInstance stores the title and language in the argument bundle, and
 * setArguments copies them into fields. onCreateDialog then fills in any message, hint and error
 * text not set beforehand, and builds the view. OK is handled by doOK, which keeps the dialog open
 * while the PIN is empty. The Cancel button and the Back key both store
 * ErrorHandle.TWCA_USER_CANCEL with a null PIN.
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

public class VerifyPINDialog extends DialogFragment {
    /**
     * Stays 99 while the dialog is open; the Back key counts as Cancel.
     * ErrorHandle.getErrMsg reports 99 as TWCA_ERROR.
     */
    int ret = 99;
    /**
     * Selects the text set in updateText: 1 and 2 pick the two Chinese sets, while 0 and any other
     * value fall through to English.
     */
    int lang;
    /**
     * Non-null only after OK is pressed with a non-empty entry; both cancel paths reset it to
     * null.
     */
    String retPIN;
    String dialogTitle;
    /**
     * setMessage, setPINHint and setEmptyErrorMessage must be called before the dialog is created,
     * because updateText reads these fields then and only fills the ones still null.
     */
    String textMessage, textOK, textCancel, textPlaceholder, textErrorPINEmpty;
    TextView titleView, text, newPIN;
    EditText pinText;

    /**
     * The ternary passes the title through unchanged; a null title makes onCreateDialog fall back
     * to the application label.
     */
    public static VerifyPINDialog newInstance(String title, int lang) {
        VerifyPINDialog frag = new VerifyPINDialog();
        Bundle args = new Bundle();
        args.putInt("lang", lang);
        args.putString("title", ((title != null) ? title : null));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Must run before the builder is used, because the button labels textOK and textCancel are
        // only assigned here.
        updateText();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_verifypin, null);
        if (dialogTitle == null) {
            dialogTitle = "" + getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager());
        }
        builder.setView(view)
                .setPositiveButton(textOK, null)
                .setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doCancel();
                    }
                });
        Drawable drawable = getActivity().getApplicationInfo().loadIcon(getActivity().getPackageManager());
        ImageView icon = (ImageView) view.findViewById(R.id.VerifyPIN_ICON);
        icon.setImageDrawable(drawable);
        titleView = (TextView) view.findViewById(R.id.VerifyPIN_TITLE);
        titleView.setText(dialogTitle);
        text = (TextView) view.findViewById(R.id.VerifyPIN_MESSAGE);
        text.setText(textMessage);
        pinText = (EditText) view.findViewById(R.id.VerifyPIN_PIN);
        pinText.setHint(textPlaceholder);
        newPIN = (TextView) view.findViewById(R.id.VerifyPIN_ErrorMsg);
        newPIN.setText(textErrorPINEmpty);
        final Dialog dialog = builder.create();
        // Only touches outside are blocked; the Back key cancels through onCancel.
        dialog.setCanceledOnTouchOutside(false);
        // Replace the positive button's handler so an empty PIN keeps the dialog open
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog d = (AlertDialog) dialogInterface;
                // getButton only returns the button once the dialog is shown, which is why the
                // listener is swapped inside OnShowListener.
                Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doOK();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reading the bundle here means a null args throws before any field is set.
        dialogTitle = args.getString("title");
        lang = args.getInt("lang");
    }
    /**
     * Hides the error first so a second, successful attempt clears it. For example, an empty entry
     * shows the error, returns, and leaves ret at 99 with the dialog still open.
     */
    private void doOK() {
        newPIN.setVisibility(View.INVISIBLE);
        String text = pinText.getText().toString();
        if (text.length() <= 0) {
            newPIN.setVisibility(View.VISIBLE);
            return;
        }
        ret = 0;
        retPIN = text;
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs for the Back key; a dismiss() call does not reach this method.
        ret = ErrorHandle.TWCA_USER_CANCEL;
        retPIN = null;
    }

    /**
     * The negative button dismisses rather than cancels, so onCancel does not run and this sets
     * the same cancel result itself.
     */
    private void doCancel() {
        ret = ErrorHandle.TWCA_USER_CANCEL;
        retPIN = null;
        dismiss();
    }

    public void setMessage(String str) { textMessage = str;}
    public void setPINHint(String str) { textPlaceholder = str;}
    public void setEmptyErrorMessage(String str) { textErrorPINEmpty = str;}
    private void updateText() {
        switch(lang) {
            case 0:
            default:
                textMessage = (textMessage != null) ? textMessage : "VERIFY PIN";
                textPlaceholder  = (textPlaceholder != null) ? textPlaceholder : "PIN code";
                textErrorPINEmpty  = (textErrorPINEmpty != null) ? textErrorPINEmpty : "PINs can not be empty.";
                textOK = (String)getResources().getText(R.string.dialog_button_label_OK_EN);
                textCancel = (String)getResources().getText(R.string.dialog_button_label_CANCEL_EN);
                break;
            case 1:
                textMessage = (textMessage != null) ? textMessage : "密碼驗證";
                textPlaceholder  = (textPlaceholder != null) ? textPlaceholder : "輸入密碼";
                textErrorPINEmpty  = (textErrorPINEmpty != null) ? textErrorPINEmpty : "密碼不可為空白";
                textOK = (String)getActivity().getResources().getText(R.string.dialog_button_label_OK_TW);
                textCancel = (String)getResources().getText(R.string.dialog_button_label_CANCEL_TW);
                break;
            case 2:
                textMessage = (textMessage != null) ? textMessage : "密码验证";
                textPlaceholder  = (textPlaceholder != null) ? textPlaceholder : "输入密码";
                textErrorPINEmpty  = (textErrorPINEmpty != null) ? textErrorPINEmpty : "密码不可空白";
                textOK = (String)getResources().getText(R.string.dialog_button_label_OK_CN);
                textCancel = (String)getResources().getText(R.string.dialog_button_label_CANCEL_CN);
                break;
            }
        }
    /**
     * 0 after OK, TWCA_USER_CANCEL (1000) after either cancel path, 99 while undecided.
     */
    public int getRet() { return ret;}
    public String getRetPIN() { return retPIN;}
}
