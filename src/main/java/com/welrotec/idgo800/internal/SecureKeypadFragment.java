/*
 * Runs a PIN entry screen. After the frame layout reports a real size, it stores that size in
 * Settings2 and shows a PatternDialogFragment, as a dialog in full-screen mode or embedded in the
 * frame otherwise. The dialog reports each key through onPositionChanged as an index into the
 * allowed characters, for the first or the confirmation PIN. On submit, the indices become ASCII
 * bytes, the activity closes and the bytes go to UIActivity.handleDialogResult. A pause before
 * submit finishes the activity with a null result.
 */
package com.welrotec.idgo800.internal;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.listener.PositionListener;
import com.welrotec.idgo800.internal.dialog.PatternDialogFragment;
import com.welrotec.idgo800.internal.model.Settings2;

import java.util.ArrayList;
import java.util.List;

public class SecureKeypadFragment extends FragmentActivity implements PositionListener {
    /**
     * Copied from Settings2 in each onCreate, and read later by the layout callback.
     */
    static boolean fullScreenMode;
    FragmentManager fragmentManager;
    PatternDialogFragment currentDialog;
    FrameLayout frameLayout;
    Settings2 settings;
    /**
     * Positions in settings.allowedChars, not characters; converted to bytes only on submit.
     */
    private List<Integer> firstPinIndices;
    private List<Integer> secondPinIndices;
    /**
     * Slot 0 holds the first PIN and slot 1 the confirmation. A slot stays null when it was not
     * collected.
     */
    private byte[][] pinBytes = new byte[2][];
    private ArrayList<Character> characters;
    protected static String title = "";
    /**
     * Lets onPause tell a submit apart from the user leaving the screen.
     */
    private boolean pinSubmitted = false;

    /**
     * -1 means the one relayout attempt for a zero-size frame has not been made yet.
     */
    int layoutRetries = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(UIActivity.uiListener != null) {
            UIActivity.uiListener.onUiActivityStarted(this);
        }

        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(UIActivity.themeRes);
        if (ConfigManager.isSecureUi(this)) {
            // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        settings = Settings2.getInstance();
        fullScreenMode = settings.fullScreen;
        setContentView(R.layout.idgo800_secure_keypad);
        frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        fragmentManager = getSupportFragmentManager();
        ViewTreeObserver viewTreeObserver = frameLayout.getViewTreeObserver();

        //
        // The keypad dialog is sized from the FrameLayout, so wait for its
        // layout before opening the dialog.
        //
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    // The listener is removed after its first callback, unless that callback reports no size.
                    if(frameLayout != null && frameLayout != null) {
                        int height = frameLayout.getHeight();
                        int width = frameLayout.getWidth();
                        if(height > 0 && width > 0) {
                            try {
                                // The size goes into Settings2 before the dialog is constructed.
                                settings.setDialogHeight(height);
                                settings.setDialogWidth(width);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            currentDialog = new PatternDialogFragment(SecureKeypadFragment.this);
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            // Full-screen mode sets both size factors to 0.6 and shows a separate
                            // dialog. Otherwise the fragment is placed inside frame_layout.
                            if(fullScreenMode) {
                                settings.heightFactor = 0.6d;
                                settings.widthFactor = 0.6d;
                                currentDialog.show(transaction, "IDGo800_SKF");
                            } else {
                                transaction.add(R.id.frame_layout, currentDialog);
                                transaction.commit();
                            }
                        } else if (layoutRetries == -1) {
                            // The cast relies on the frame's parent being a LinearLayout.
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
                            lp.width = width > 0 ? width : -1;
                            lp.height = height > 0 ? height : -1;
                            frameLayout.setLayoutParams(lp);
                            layoutRetries++;
                            return;
                        }
                    }

                    frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        if(fullScreenMode) {
            // Applied after the listener is registered but before layout runs, so the first size
            // reported is the full-parent one.
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(params);
        }

        firstPinIndices = new ArrayList();
        secondPinIndices = new ArrayList();
        this.setTitle(title);
        UI.setUiIcon(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        //
        // Nothing to do here: the keypad dialog takes its size from the
        // FrameLayout when it is created.
        //
    }

    /**
     * accessor -10 submits, and accessor -20 deletes the last entry of the list chosen by type.
     * Any other accessor is a key index, appended to the first PIN when type is 0 and to the
     * confirmation otherwise.
     */
    @Override
    public final void onPositionChanged(int accessor, int type) {
        if(accessor == -10) {
            // Set before closeKeypad, so the pause caused by finish does not also report a null
            // result.
            pinSubmitted = true;
            // With confirmation, both PINs are collected. Otherwise only the first is.
            if (settings.confirmationEnabled) {
                pinBytes[0] = getPinBytes(0);
                pinBytes[1] = getPinBytes(1);
                closeKeypad();
            } else {
                pinBytes[0] = getPinBytes(0);
                closeKeypad();
            }
        } else if(accessor == -20) {
            if(type == 0) {
                firstPinIndices.remove(firstPinIndices.size() - 1);
            } else {
                secondPinIndices.remove(secondPinIndices.size() - 1);
            }
        } else if(type == 0) {
            firstPinIndices.add(accessor);
        } else {
            secondPinIndices.add(accessor);
        }

    }

    /**
     * Returns null when there are no allowed characters or no entries for that PIN. Digits map to
     * '0' + value, for example '7' gives 55. Letters map to 'A' + value - 10, for example 'b' has
     * numeric value 11 and gives 66 ('B'), so letters come out uppercase.
     */
    private byte[] getPinBytes(int type) {
        List<Integer> pinIndices = null;
        byte[] pinBytes = null;
        characters = settings.allowedChars;
        if(characters != null && characters.size() > 0) {
            if(type == 0) {
                pinIndices = firstPinIndices;
            } else if(type == 1) {
                pinIndices = secondPinIndices;
            }

            if(pinIndices != null && pinIndices.size() > 0) {
                pinBytes = new byte[pinIndices.size()];

                for(int i = 0; i < pinIndices.size(); ++i) {
                    // An index beyond the allowed characters leaves that byte at 0.
                    if(characters.size() > pinIndices.get(i).intValue()) {
                        if(Character.getNumericValue((characters.get(pinIndices.get(i).intValue())).charValue()) <= 9) {
                            pinBytes[i] = (byte)(Character.getNumericValue((characters.get(pinIndices.get(i).intValue())).charValue()) + 48);
                        } else {
                            pinBytes[i] = (byte)(Character.getNumericValue((characters.get(pinIndices.get(i).intValue())).charValue()) + 65 - 10);
                        }
                    }
                }
            }
        }

        return pinBytes;
    }

    private void closeKeypad() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(currentDialog != null) {
            if(currentDialog.isVisible()) {
                currentDialog.dismiss();
            }

            transaction.remove(currentDialog);
            transaction.commit();
        }

        // The activity finishes before the result is handed on, and the whole two-slot array is
        // passed.
        finish();
        UIActivity.handleDialogResult(pinBytes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragmentManager = null;
        frameLayout = null;
        currentDialog = null;
        if(firstPinIndices != null) {
            // The lists are emptied before being released.
            firstPinIndices.removeAll(firstPinIndices);
            firstPinIndices = null;
        }

        if(secondPinIndices != null) {
            secondPinIndices.removeAll(secondPinIndices);
            secondPinIndices = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause before submit cancels the entry and reports null, for example when another
        // activity covers this one.
        if(!pinSubmitted) {
            finish();
            UIActivity.handleDialogResult(null);
        }

    }
}
