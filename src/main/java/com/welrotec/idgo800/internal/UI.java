/*
 * Builds the SDK's modal dialogs (messages, choices, text and PIN entry, admin challenge and
 * response, lists) and keeps what the user entered in static fields that the listeners read back
 * through the getters. Each public show method hands a Builder to show(), which, on the activity's
 * UI thread, dismisses any dialog still showing, builds the new one, and records it with its
 * activity. Entry dialogs go through fields(), which copies the field contents into the static
 * values before the caller's listener runs, so the getters already hold them inside that listener.
 * killDialog uses the recorded dialog and activity to close the dialog from any thread.
 */
package com.welrotec.idgo800.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotec.idgo800.R;

/**
 * The SDK dialogs shown by UIActivity: one AlertDialog at a time, built on the UI thread of the
 * given activity. The values entered in the last dialog are kept here for the listeners.
 */
public final class UI {

	/**
	 * The dialog last shown by show(); it is replaced on each show and set to null by killDialog.
	 */
	private static AlertDialog dialog = null;
	/**
	 * Activity of the latest dialog; killDialog posts to its UI thread and may finish it.
	 */
	private static Activity owner = null;
	/**
	 * Package whose icon setUiIcon puts in the action bar; while it is null the icon is left
	 * alone.
	 */
	private static String appPackageName = null;

	/**
	 * The entry values are written only when a button of an entry dialog is pressed, and no dialog
	 * resets them. A getter can therefore return a value from an earlier dialog that the current
	 * one does not set; for example, showAdminDialog leaves pinValue as it was.
	 */
	private static String editText = null;
	private static String responseValue = null;
	/**
	 * Each PIN is the field text as bytes. A PIN stays null until a dialog that reads it has had a
	 * button pressed.
	 */
	private static byte[] pinValue = null, oldPinValue = null, newPinValue = null, confPinValue = null;
	/**
	 * Stays -1 until a list dialog sets it; showSingleChoiceList presets it to the initial
	 * selection.
	 */
	private static int listSelectedItemId = -1;

	private UI() {
	}

	public static void setAppPackageName(String name) {
		appPackageName = name;
	}

	/** Shows the icon of the client application (if known) in the activity's action bar. */
	public static void setUiIcon(Activity a) {
		// Any failure, such as an unknown package name, is swallowed and leaves the icon
		// unchanged.
		try {
			if (appPackageName != null && a.getActionBar() != null) {
				a.getActionBar().setIcon(a.getPackageManager().getApplicationIcon(appPackageName));
			}
		} catch (Exception e) {
		}
	}

	public static String getEditText() { return editText; }
	public static String getResponseValue() { return responseValue; }
	public static byte[] getPinValue() { return pinValue; }
	public static byte[] getOldPinValue() { return oldPinValue; }
	public static byte[] getNewPinValue() { return newPinValue; }
	public static byte[] getConfPinValue() { return confPinValue; }
	public static int getListSelectedItemId() { return listSelectedItemId; }

	/** Dismisses the current dialog; with finishActivity its activity is finished too. */
	public static void killDialog(final boolean finishActivity) {
		// Both fields are read before dialog is cleared, so the posted runnable acts on the dialog
		// that was current at the time of the call.
		final AlertDialog d = dialog;
		final Activity a = owner;
		dialog = null;
		// If no dialog was ever shown there is no activity to post to, so nothing happens, not
		// even the finish.
		if (a == null) {
			return;
		}
		a.runOnUiThread(new Runnable() {
			public void run() {
				// The dialog may already be closed by the user, or be null, so only a showing
				// dialog is dismissed; the finish still runs when asked.
				if (d != null && d.isShowing()) {
					d.dismiss();
				}
				if (finishActivity) {
					a.finish();
				}
			}
		});
	}

	// ------------------------------------------------------------------ info / choice

	public static void showInfo(Activity a, String title, String msg, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
		// Uses the default button label, colour 0, a cancelable dialog and a button, and passes
		// the cancel listener through.
		showInfo(a, title, msg, null, 0, true, false, false, true, l, c);
	}

	/**
	 * Passes no cancel listener and the default button label.
	 */
	public static void showInfo(Activity a, String title, String msg, int color, boolean cancelable, boolean withButton, DialogInterface.OnClickListener l) {
		showInfo(a, title, msg, null, color, cancelable, false, false, withButton, l, null);
	}

	public static void showInfo(Activity a, String title, String msg, int color, boolean cancelable, boolean withButton, boolean unused, DialogInterface.OnClickListener l) {
		showInfo(a, title, msg, null, color, cancelable, false, false, withButton, l, null);
	}

	/**
	 * Message dialog with a single button (BUTTON_POSITIVE). A null listener closes the dialog and
	 * finishes the activity.
	 */
	public static void showInfo(final Activity a, final String title, final String msg, final String button, final int color,
			final boolean cancelable, boolean b2, boolean b3, final boolean withButton,
			final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				// With cancelable false, the back key and outside touches do not close the dialog,
				// so the button is the only way out.
				b.setTitle(title).setMessage(msg).setCancelable(cancelable);
				if (withButton) {
					// Without a listener, orFinish supplies a button that dismisses the dialog and
					// finishes the activity.
					b.setPositiveButton(button != null ? button : a.getString(R.string.idgo800_dialog_ok), orFinish(a, l));
				}
				b.setOnCancelListener(c);
			}
		});
	}

	/** Dialog with up to three buttons; a null negative/positive text means the default label. */
	public static void showChoice(final Activity a, final String title, final String msg, final String negText, final String posText,
			final String neutralText, final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				b.setTitle(title).setMessage(msg).setOnCancelListener(c);
				// All buttons share l, which tells them apart by which: BUTTON_NEGATIVE,
				// BUTTON_POSITIVE or BUTTON_NEUTRAL.
				b.setNegativeButton(negText != null ? negText : a.getString(R.string.idgo800_dialog_cancel), l);
				b.setPositiveButton(posText != null ? posText : a.getString(R.string.idgo800_dialog_ok), l);
				if (neutralText != null) {
					b.setNeutralButton(neutralText, l);
				}
			}
		});
	}

	// ------------------------------------------------------------------ text / PIN entry

	/** One text field; kind 1 = text, 2 = number. The text is kept for getEditText(). */
	public static void showEditTextDialog(final Activity a, final String title, final String msg, final String init, final int kind,
			final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				LinearLayout box = box(a);
				// Any kind other than 2 gives a text field, so 0 and 1 both mean text.
				final EditText field = field(a, box, msg, init, kind == 2 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
				fields(a, b, title, box, l, c, new Runnable() {
					public void run() {
						// Runs for OK and Cancel alike, before l is called.
						editText = field.getText().toString();
					}
				});
			}
		});
	}

	public static void showPinDialog(Activity a, String title, String prompt, String init, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
		// Passing -1 makes pinType use the configured PIN keyboard type.
		showPinDialog(a, title, prompt, init, -1, l, c);
	}

	/** One PIN field; inputType -1 takes the configured PIN keyboard type. */
	public static void showPinDialog(final Activity a, final String title, final String prompt, final String init, final int inputType,
			final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				LinearLayout box = box(a);
				final EditText pin = field(a, box, prompt, init, pinType(a, inputType));
				fields(a, b, title, box, l, c, new Runnable() {
					public void run() {
						pinValue = bytes(pin);
					}
				});
			}
		});
	}

	/** Three PIN fields: old (or PUK), new and confirmation. */
	public static void showPinChangeDialog(final Activity a, final String title, final String l1, final String l2, final String l3,
			final String i1, final String i2, final String i3, final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				LinearLayout box = box(a);
				// One input type, taken from the configuration, serves all three fields.
				int type = pinType(a, -1);
				final EditText oldPin = field(a, box, l1, i1, type);
				final EditText newPin = field(a, box, l2, i2, type);
				final EditText confPin = field(a, box, l3, i3, type);
				fields(a, b, title, box, l, c, new Runnable() {
					public void run() {
						oldPinValue = bytes(oldPin);
						newPinValue = bytes(newPin);
						confPinValue = bytes(confPin);
					}
				});
			}
		});
	}

	/** Admin unblock: the challenge, the response (hex) and the new PIN twice. */
	public static void showPinUnblockDialog(final Activity a, final String title, final String chLbl, final String respLbl, final String newLbl,
			final String confLbl, final String chal, final String resp, final String newInit, final String confInit,
			final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				LinearLayout box = box(a);
				label(a, box, chLbl + "\n" + chal);
				// The response is a plain text field; its format is not checked here.
				final EditText response = field(a, box, respLbl, resp, InputType.TYPE_CLASS_TEXT);
				int type = pinType(a, -1);
				final EditText newPin = field(a, box, newLbl, newInit, type);
				final EditText confPin = field(a, box, confLbl, confInit, type);
				fields(a, b, title, box, l, c, new Runnable() {
					public void run() {
						// The response is kept as a String, while the PINs are kept as bytes.
						responseValue = response.getText().toString();
						newPinValue = bytes(newPin);
						confPinValue = bytes(confPin);
					}
				});
			}
		});
	}

	/** Admin login: the challenge and the response (hex). */
	public static void showAdminDialog(final Activity a, final String title, final String chal, final String respLbl, final String resp,
			final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				LinearLayout box = box(a);
				// The same challenge label as the unblock dialog, with the SDK's own caption above
				// the challenge.
				label(a, box, a.getString(R.string.idgo800_ui_challenge) + "\n" + chal);
				final EditText response = field(a, box, respLbl, resp, InputType.TYPE_CLASS_TEXT);
				fields(a, b, title, box, l, c, new Runnable() {
					public void run() {
						responseValue = response.getText().toString();
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ lists

	/** A message above a list; a tap goes to the item listener. */
	public static void showList(final Activity a, final String title, final String msg, final CharSequence[] items,
			final AdapterView.OnItemClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				LinearLayout box = box(a);
				// When msg is null no label is added, so the list starts at the top.
				label(a, box, msg);
				ListView list = new ListView(a);
				list.setAdapter(new ArrayAdapter<CharSequence>(a, android.R.layout.simple_list_item_1, items));
				// Taps go straight to l with the list position; this overload does not update
				// listSelectedItemId.
				list.setOnItemClickListener(l);
				box.addView(list);
				b.setTitle(title).setView(box).setOnCancelListener(c);
			}
		});
	}

	/** A list whose tapped index is kept for getListSelectedItemId() and passed as "which". */
	public static void showList(final Activity a, final String title, final CharSequence[] items,
			final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				// Tapping an item stores its index and calls l; AlertDialog item lists also close
				// the dialog on a tap.
				b.setTitle(title).setOnCancelListener(c).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listSelectedItemId = which;
						l.onClick(d, which);
					}
				});
			}
		});
	}

	/** Single choice with OK/Cancel; the checked index is kept for getListSelectedItemId(). */
	public static void showSingleChoiceList(final Activity a, final String title, final CharSequence[] items, final int selected,
			final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
		// Set before showing, so OK pressed without a tap reports the initial selection; a
		// selected of -1 checks nothing and reports -1.
		listSelectedItemId = selected;
		show(a, new Builder() {
			public void build(AlertDialog.Builder b) {
				b.setTitle(title).setOnCancelListener(c).setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// Checking an item only records it; the dialog stays open until OK or
						// Cancel, both of which go to l.
						listSelectedItemId = which;
					}
				});
				b.setPositiveButton(a.getString(R.string.idgo800_dialog_ok), l);
				b.setNegativeButton(a.getString(R.string.idgo800_dialog_cancel), l);
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	private interface Builder {
		void build(AlertDialog.Builder b);
	}

	/** Builds and shows the dialog on the activity's UI thread, replacing the current one. */
	private static void show(final Activity a, final Builder builder) {
		// Callers may be on any thread; all view work and the static dialog fields are touched
		// only inside this runnable.
		a.runOnUiThread(new Runnable() {
			public void run() {
				// The previous dialog is dismissed even if it belongs to another activity.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				AlertDialog.Builder b = new AlertDialog.Builder(a);
				builder.build(b);
				// owner and dialog are set together, after building, so killDialog always finds
				// the activity that owns the dialog.
				owner = a;
				dialog = b.create();
				dialog.show();
			}
		});
	}

	private static DialogInterface.OnClickListener orFinish(final Activity a, final DialogInterface.OnClickListener l) {
		if (l != null) {
			return l;
		}
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				a.finish();
			}
		};
	}

	/** OK/Cancel around the given fields; the values are read before the listener runs. */
	private static void fields(Activity a, AlertDialog.Builder b, String title, LinearLayout box,
			final DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c, final Runnable read) {
		// One listener serves both buttons, so the values are read even on Cancel; l tells the
		// buttons apart by which.
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				read.run();
				l.onClick(d, which);
			}
		};
		// Cancelling with back or an outside touch calls neither read nor l, only c.
		b.setTitle(title).setView(box).setOnCancelListener(c)
				.setPositiveButton(a.getString(R.string.idgo800_dialog_ok), click)
				.setNegativeButton(a.getString(R.string.idgo800_dialog_cancel), click);
	}

	private static LinearLayout box(Activity a) {
		LinearLayout box = new LinearLayout(a);
		box.setOrientation(LinearLayout.VERTICAL);
		return box;
	}

	/**
	 * A null text adds no view, so a missing prompt takes no space.
	 */
	private static void label(Activity a, LinearLayout box, String text) {
		if (text != null) {
			TextView view = new TextView(a);
			view.setText(text);
			box.addView(view);
		}
	}

	private static EditText field(Activity a, LinearLayout box, String prompt, String init, int inputType) {
		label(a, box, prompt);
		EditText field = new EditText(a);
		field.setInputType(inputType);
		// A null init leaves the field empty.
		if (init != null) {
			field.setText(init);
		}
		box.addView(field);
		return field;
	}

	private static int pinType(Activity a, int inputType) {
		// Example: a stored type of 130 (number class 2 plus bit 128) has class 2 and bit 128 set,
		// so it becomes (130 & ~128) | 16 = 18, a numeric password field. A text-class type such
		// as 129 is returned unchanged.
		int t = inputType != -1 ? inputType : ConfigManager.getPinKeyboardType(a);
		// The stored password bit (128) is the text class's; the number class masks with its own variation.
		return (t & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER && (t & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0
				? t & ~InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_NUMBER_VARIATION_PASSWORD : t;
	}

	private static byte[] bytes(EditText field) {
		// getBytes() uses the platform default charset, and each call returns a new array.
		return field.getText().toString().getBytes();
	}
}
