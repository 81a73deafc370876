package com.welrotec.idgo800.internal.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welrotec.idgo800.internal.listener.PositionListener;
import com.welrotec.idgo800.internal.listener.ViewController;
import com.welrotec.idgo800.internal.model.Settings2;

@SuppressWarnings("ResultOfMethodCallIgnored")
public final class KeypadLayout extends LinearLayout implements ViewController {
    public Bitmap logoBitmap;
    public Bitmap backgroundBitmap;
    public KeyView pinField;
    public KeyView confirmField;
    public LinearLayout headerLayout;
    public LinearLayout contentLayout;
    public ScrollView scrollView;
    private boolean needsScroll;

    public PinGridView keyGrid;
    public Context context;
    public Settings2 settings;
    public PositionListener keypadListener;

    public int width;
    public int height;
    public int headerHeight;

    public boolean hasLogo;

    public float density;
    public Rect bounds;
    public Paint paint;

    public ImageView logoView;

    public KeypadLayout(Context context, PositionListener osk) {
        super(context);

        this.context = context;
        keypadListener = osk;

        settings = Settings2.getInstance();

        // Density is rounded up to a whole number, e.g. 1.5 becomes 2 and 2.625 becomes 3. KeyView
        // uses the unrounded value, so spacing here can be larger than spacing inside a key.
        density = (int) Math.ceil(this.context.getResources().getDisplayMetrics().density);

        paint = new Paint();
        paint.setColor(settings.backgroundColor);

        setWillNotDraw(false);
    }

    /**
     * Returns the original bitmap only when it is strictly smaller than the box in both
     * dimensions. Otherwise it fits the bitmap inside the box and keeps its aspect ratio. For
     * example, 400x200 into 300x100 gives ratio 2. 300/2 = 150 exceeds 100, so the width becomes
     * 100*2 = 200 and the result is 200x100.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        int width = maxWidth;
        int height = maxHeight;

        float ratio = (float) bmWidth / bmHeight;

        if (maxWidth > bmWidth && maxHeight > bmHeight) {
            return bm;
        } else {
            if (maxWidth / ratio <= maxHeight) {
                height = (int) (maxWidth / ratio);
            } else {
                width = (int) (maxHeight * ratio);
            }
        }

        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Expects pinField, confirmField, scrollView and keyGrid to be assigned and already inside a
     * LinearLayout, because their layout params are cast. headerLayout and logoView are needed
     * only when hasLogo is set. resetState runs first so the background is not drawn until
     * refresh.
     */
    public final void setSize(int w, int h) {
        resetState();

        width = w;
        height = h;

        headerHeight = 0;

        // set header height
        if (hasLogo) {
            // The header takes 17% of the height in landscape and 10% in portrait. For example, a
            // 1000 px portrait height gives a 100 px header.
            if (width > height) {
                headerHeight = (int) (height * 0.17);
            } else {
                headerHeight = (int) (height * 0.1);
            }

            LinearLayout.LayoutParams hlp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
            hlp.gravity = Gravity.CENTER;
            headerLayout.setLayoutParams(hlp);
        }

        // set logo
        if (hasLogo) {
            if (settings.logoBitmap != null) {
                LinearLayout.LayoutParams ilp = new LayoutParams(LayoutParams.WRAP_CONTENT, headerHeight - 10);

                logoBitmap = scaleBitmap(settings.logoBitmap, width, headerHeight);
                logoView.setImageBitmap(logoBitmap);
                logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                logoView.setAdjustViewBounds(true);
                ilp.gravity = Gravity.CENTER;

                ilp.leftMargin = (int) (w * 0.10);
                ilp.rightMargin = (int) (w * 0.10);

                logoView.setLayoutParams(ilp);
            }
        }

        // resize key view based on width & height
        height -= headerHeight;
        // Side margin of 15 density units on each key. For example, width 1080 at density 3 gives
        // keyHalf 45 and keyWidth 990.
        int keyHalf = (int) (15 * density);
        int keyWidth = width - keyHalf * 2;

        int pinFieldHeight = pinField.measureHeight(keyWidth);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pinField.getLayoutParams();

        lp.width = keyWidth;
        lp.height = pinFieldHeight;
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        int confirmFieldHeight = confirmField.measureHeight(keyWidth);
        LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) confirmField.getLayoutParams();

        rp.width = keyWidth;
        rp.height = confirmFieldHeight;
        rp.gravity = Gravity.CENTER_HORIZONTAL;

        setKeyMargins(lp, rp, pinFieldHeight, confirmFieldHeight, keyHalf, (int) (density * 5));

        LinearLayout.LayoutParams slp = (LayoutParams) scrollView.getLayoutParams();
        slp.width = width;
        // The scroll view holding the fields gets one half of the remaining height, and the key
        // grid gets the other half.
        slp.height = height / 2;
        scrollView.setLayoutParams(slp);

        // resize key grid
        keyGrid.start(w, height / 2);
    }

    /**
     * Distributes the free part of the key area, which is half the body height, as vertical
     * margins. If the keys do not fit, it falls back to fixed margins and marks the layout as
     * needing scroll. needsScroll is only ever set to true, never cleared, so it stays set for
     * later sizes.
     */
    public final void setKeyMargins(LinearLayout.LayoutParams pinFieldParams, LinearLayout.LayoutParams confirmFieldParams, int pinFieldHeight, int confirmFieldHeight, int keyHalf, int keyDoubleX) {
        int margin = height / 2;

        if (settings.confirmationEnabled) {
            // This local shadows the height field. The field is read only through margin.
            int height = pinFieldHeight + confirmFieldHeight;
            int offset = keyDoubleX * 2;

            if (margin <= height) {
                needsScroll = true;

            } else {
                // Both fields visible. The leftover space is split into an outer offset of a third
                // plus two inner halves. For example, margin 800 with fields of 300 and 300 leaves
                // 200. offset = 66 and scrollPadding = 33, totalling 198.
                height = margin - height;

                if (height > keyHalf)
                    offset = height / 3;
                else {
                    offset = 0;
                }
            }

            int scrollPadding = offset / 2;

            pinFieldParams.setMargins(keyHalf, offset, keyHalf, scrollPadding);
            confirmFieldParams.setMargins(keyHalf, scrollPadding, keyHalf, offset);

        } else {
            int offset = keyDoubleX * 2;

            if (margin <= pinFieldHeight) {
                needsScroll = true;

            } else {
                // Only the PIN field is shown, so the leftover space is split equally above and
                // below it.
                pinFieldHeight = margin - pinFieldHeight;

                if (pinFieldHeight > keyHalf)
                    offset = pinFieldHeight / 2;
                else {
                    offset = 0;
                }
            }

            pinFieldParams.setMargins(keyHalf, offset, keyHalf, offset);
        }

        pinField.setLayoutParams(pinFieldParams);
        confirmField.setLayoutParams(confirmFieldParams);

        // toggle visibility of the confirmation field
        if (!settings.confirmationEnabled)
            confirmField.setVisibility(View.GONE);
        else {
            confirmField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables the background fill over the area below the header. If the confirmation field is
     * selected, it is reselected so the key grid and scroll position match it.
     */
    public final void refresh() {
        drawBackground = true;

        bounds = new Rect(0, headerHeight, width, headerHeight + height);

        if (confirmField.isSelected())
            select(1);

        pinField.requestRedraw();
        confirmField.requestRedraw();
        keyGrid.requestRedraw();

        invalidate();
    }

    @Override
    protected final void onDraw(Canvas c) {
        super.onDraw(c);

        // The fill is drawn only between refresh and the next setSize.
        if (drawBackground) {
            c.drawRect(bounds, paint);
        }
    }

    private boolean drawBackground;

    /**
     * Suppresses drawing only for fields that already have a size. Fields not yet laid out keep
     * their current flag.
     */
    private void resetState() {
        drawBackground = false;

        if (pinField.getWidth() > 0 && pinField.getHeight() > 0)
            pinField.needsRedraw = false;

        if (confirmField.getWidth() > 0 && confirmField.getHeight() > 0)
            confirmField.needsRedraw = false;
    }

    /**
     * ids other than 0 and 1 leave both field states unchanged and report a length of 0.
     */
    @Override
    public final void select(int id) {
        int length = 0;
        switch (id) {
            case 0:
                pinField.setState(true);
                confirmField.setState(false);

                if (needsScroll)
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(FOCUS_UP);
                        }
                    });

                length = pinField.getLength();
                break;

            case 1:
                pinField.setState(false);
                confirmField.setState(true);

                // The scroll is posted so it runs after the pending layout pass.
                if (needsScroll)
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(FOCUS_DOWN);
                        }
                    });

                length = confirmField.getLength();
                break;
        }

        keyGrid.setState(id, length);
        invalidate();
    }

    /**
     * Forwards the key code to the addressed field, then reports its new length. Unknown ids report
     * 0.
     */
    @Override
    public final void moveTo(int id, int key) {
        int len = 0;

        switch (id) {
            case 0:
                pinField.handleInput(key);
                len = pinField.getLength();
                break;

            case 1:
                confirmField.handleInput(key);
                len = confirmField.getLength();
                break;
        }

        keyGrid.setState(id, len);
    }

    /**
     * Only moves the selection to the confirmation field. Neither field's count is changed.
     */
    @Override
    public final void clear() {
        select(1);
    }

    @Override
    public final int getCount(int id) {
        int count = 0;

        switch (id) {
            case 0:
                count = pinField.getLength();
                break;
            case 1:
                count = confirmField.getLength();
                break;
        }

        return count;
    }
}
