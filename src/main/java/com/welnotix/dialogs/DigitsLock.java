/*
 * Shows a random four-digit code and asks the user to type it back, as the owner check used when
 * no secure screen lock can be used. start calls init, which builds the view and generates the
 * code into question, and then show, which wraps that view in an AlertDialog; show needs both, so
 * this order is required. A correct entry sets isPassed and dismisses the dialog. Every dismissal,
 * including cancel, reaches one dismiss listener that reports success or user cancel to the
 * callback.
 */
package com.welnotix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welnotix.mobilecardreader.ErrorHandle;
import com.welnotix.mobilecardreader.MRLibCallbackI;

import java.security.SecureRandom;
import java.util.Formatter;

public class DigitsLock implements MidLock {
    private final String TAG = DigitsLock.class.getSimpleName();
    private LinearLayout view;
    private AlertDialog dialog;
    private EditText editAns;
    private String question, answer;
    /**
     * Stays false unless the last confirm press matched the code.
     */
    private boolean isPassed = false;

    public void init(Context ctx) {
        view = new LinearLayout(ctx);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(llp);

        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setPadding(16, 16, 16, 16);

        TextView tv = new TextView(ctx);
        tv.setTextSize(36);
        tv.setText(genDigits());
        tv.setGravity(Gravity.CENTER);
        DrawerLayout.LayoutParams dlp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, 180);
        tv.setLayoutParams(dlp);

        editAns = new EditText(ctx);
        // Number input class brings up a numeric keypad for the digits.
        editAns.setInputType(InputType.TYPE_CLASS_NUMBER);
        editAns.setSingleLine();
        editAns.setTextSize(32);
        editAns.setMinWidth(180);
        dlp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.WRAP_CONTENT);
        editAns.setLayoutParams(dlp);

        view.addView(tv);
        view.addView(editAns);
    }

    private String genDigits() {
        SecureRandom sr = new SecureRandom();
        byte[] seed = sr.generateSeed(8);
        sr.nextBytes(seed);
        // Any sign from nextInt is dropped so the formatted text holds only digits.
        int digits = Integer.valueOf(Math.abs(sr.nextInt()));
        Formatter formatter = new Formatter();
        // Zero padding gives at least four characters before the first four are kept. For example,
        // 1234567 gives "1234" and 42 gives "0042".
        question = formatter.format("%04d", digits).toString().substring(0, 4);
        return question;
    }

    public void show(final Context ctx, final MRLibCallbackI callBack) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx)
                .setTitle("請輸入畫面中4位數驗證碼")
                .setMessage("驗證是否為裝置持有者")
                .setView(this.view)
                .setPositiveButton("確定", null)
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Cancel records the typed text but always marks the check as
                                // failed.
                                answer = editAns.getText().toString();
                                isPassed = false;
                                dialog.dismiss();
                            }
                        }
                );

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replacing the button's own click listener stops the dialog from closing by
                // itself, so a wrong entry can clear the field and keep the dialog open.
                Button b = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        answer = editAns.getText().toString();

                        // The comparison is exact string equality, so "123" does not match "0123".
                        if (answer.equals(question)) {
                            isPassed = true;
                            dialog.dismiss();
                        } else {
                            editAns.setText("");
                            Toast.makeText(ctx, "請輸入正確的數字", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // Cancel, a correct answer and a back-press cancel all end here, so the callback is
        // reached from this single place.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg) {
                // [這邊是 Dialog 消失時要做的事情]

                if (isPassed)
                    callBack.onProcessDone(0, ErrorHandle.getErrMsg(0), null);
                else
                    callBack.onProcessDone(ErrorHandle.TWCA_USER_CANCEL, ErrorHandle.getErrMsg(ErrorHandle.TWCA_USER_CANCEL), null);
            }
        });

        dialog.show();
    }

    @Override
    public void start(Activity ctx, MRLibCallbackI cb) {
        init(ctx);
        show(ctx, cb);
    }

    /**
     * Reflects the outcome of the most recent dialog shown by this instance.
     */
    public boolean isPassed() {
        return isPassed;
    }
}
