/*
 * Builds the secure keypad view in code each time the fragment creates its view. Inside one
 * vertical KeypadLayout it places an optional logo header, then a scrolling area holding the PIN
 * and confirmation fields, then the key grid, and it stores a reference to each part on the
 * layout. The listener comes from the constructor or, with the empty constructor, from the hosting
 * activity when that activity is a PositionListener. Sizes come from the Settings2 singleton,
 * which must be filled before the view is created.
 */
package com.welrotec.idgo800.internal.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import com.welrotec.idgo800.internal.grid.KeyView;
import com.welrotec.idgo800.internal.grid.KeypadLayout;
import com.welrotec.idgo800.internal.grid.PinGridView;
import com.welrotec.idgo800.internal.listener.PositionListener;
import com.welrotec.idgo800.internal.model.Settings2;

/**
 * The secure keypad: the PIN field (and the confirmation field) above the randomised key grid,
 * sized from the Settings2 dialog size. The typed keys go to the PositionListener.
 */
public class PatternDialogFragment extends DialogFragment {

    /**
     * Stays null when the empty constructor was used and the activity is not a PositionListener;
     * it is then passed as null to the layout and the grid.
     */
    private PositionListener listener;
    private KeypadLayout layout;

    public PatternDialogFragment() {
    }

    public PatternDialogFragment(PositionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        Settings2 settings = Settings2.getInstance();
        if (listener == null && ctx instanceof PositionListener) {
            listener = (PositionListener) ctx;
        }

        layout = new KeypadLayout(ctx, listener);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The header is built only when a logo bitmap is set; without a logo, the fields sit at
        // the top.
        layout.hasLogo = settings.logoBitmap != null;
        if (layout.hasLogo) {
            layout.headerLayout = new LinearLayout(ctx);
            layout.logoView = new ImageView(ctx);
            // -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
            layout.headerLayout.addView(layout.logoView, new LinearLayout.LayoutParams(-2, -2));
            layout.addView(layout.headerLayout, new LinearLayout.LayoutParams(-1, -2));
        }

        // The two fields scroll inside their half of the keypad.
        layout.contentLayout = new LinearLayout(ctx);
        layout.contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Ids 0 and 1 are the field numbers that PositionListener and ViewController use for the
        // PIN and its confirmation; both fields are always added here.
        layout.pinField = new KeyView(ctx, layout, 0);
        layout.confirmField = new KeyView(ctx, layout, 1);
        layout.contentLayout.addView(layout.pinField, new LinearLayout.LayoutParams(-1, -2));
        layout.contentLayout.addView(layout.confirmField, new LinearLayout.LayoutParams(-1, -2));
        layout.scrollView = new ScrollView(ctx);
        layout.scrollView.addView(layout.contentLayout);
        layout.addView(layout.scrollView, new LinearLayout.LayoutParams(-1, -2));

        layout.keyGrid = new PinGridView(ctx, layout, listener);
        layout.addView(layout.keyGrid, new LinearLayout.LayoutParams(-1, -2));

        // Example: a dialogWidth of 600 with a widthFactor of 0.9 gives 540, since the cast
        // truncates the product.
        int width = (int) (settings.dialogWidth * settings.widthFactor);
        int height = (int) (settings.dialogHeight * settings.heightFactor);
        layout.setSize(width, height);
        // The grid takes half the height; for example, 800 gives 400.
        layout.keyGrid.setLayoutParams(new LinearLayout.LayoutParams(width, height / 2));
        layout.refresh();
        // Selecting the PIN field first makes the first key press go to it.
        layout.select(0);
        return layout;
    }
}
