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
    public KeyView leftKey;
    public KeyView rightKey;
    public LinearLayout headerLayout;
    public LinearLayout contentLayout;
    public ScrollView scrollView;
    private boolean needsScroll;

    public PinGridView countListener;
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
     * Expects leftKey, rightKey, scrollView and countListener to be assigned and already inside a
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

        int leftKeyHeight = leftKey.measureHeight(keyWidth);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftKey.getLayoutParams();

        lp.width = keyWidth;
        lp.height = leftKeyHeight;
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        int rightKeyHeight = rightKey.measureHeight(keyWidth);
        LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) rightKey.getLayoutParams();

        rp.width = keyWidth;
        rp.height = rightKeyHeight;
        rp.gravity = Gravity.CENTER_HORIZONTAL;

        setKeyMargins(lp, rp, leftKeyHeight, rightKeyHeight, keyHalf, (int) (density * 5));

        LinearLayout.LayoutParams slp = (LayoutParams) scrollView.getLayoutParams();
        slp.width = width;
        // The scroll view holding the keys gets one half of the remaining height, and the count
        // view gets the other half.
        slp.height = height / 2;
        scrollView.setLayoutParams(slp);

        // resize count view
        countListener.start(w, height / 2);
    }

    /**
     * Distributes the free part of the key area, which is half the body height, as vertical
     * margins. If the keys do not fit, it falls back to fixed margins and marks the layout as
     * needing scroll. needsScroll is only ever set to true, never cleared, so it stays set for
     * later sizes.
     */
    public final void setKeyMargins(LinearLayout.LayoutParams leftKeyParams, LinearLayout.LayoutParams rightKeyParams, int leftKeyHeight, int rightKeyHeight, int keyHalf, int keyDoubleX) {
        int margin = height / 2;

        if (settings.confirmationEnabled) {
            // This local shadows the height field. The field is read only through margin.
            int height = leftKeyHeight + rightKeyHeight;
            int offset = keyDoubleX * 2;

            if (margin <= height) {
                needsScroll = true;

            } else {
                // Both keys visible. The leftover space is split into an outer offset of a third
                // plus two inner halves. For example, margin 800 with keys of 300 and 300 leaves
                // 200. offset = 66 and scrollPadding = 33, totalling 198.
                height = margin - height;

                if (height > keyHalf)
                    offset = height / 3;
                else {
                    offset = 0;
                }
            }

            int scrollPadding = offset / 2;

            leftKeyParams.setMargins(keyHalf, offset, keyHalf, scrollPadding);
            rightKeyParams.setMargins(keyHalf, scrollPadding, keyHalf, offset);

        } else {
            int offset = keyDoubleX * 2;

            if (margin <= leftKeyHeight) {
                needsScroll = true;

            } else {
                // Only the left key is shown, so the leftover space is split equally above and
                // below it.
                leftKeyHeight = margin - leftKeyHeight;

                if (leftKeyHeight > keyHalf)
                    offset = leftKeyHeight / 2;
                else {
                    offset = 0;
                }
            }

            leftKeyParams.setMargins(keyHalf, offset, keyHalf, offset);
        }

        leftKey.setLayoutParams(leftKeyParams);
        rightKey.setLayoutParams(rightKeyParams);

        // toggle visibility of right key
        if (!settings.confirmationEnabled)
            rightKey.setVisibility(View.GONE);
        else {
            rightKey.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables the background fill over the area below the header. If the right key is selected, it
     * is reselected so the counter and scroll position match it.
     */
    public final void refresh() {
        parentActive = true;

        bounds = new Rect(0, headerHeight, width, headerHeight + height);

        if (rightKey.isSelected())
            select(1);

        leftKey.requestRedraw();
        rightKey.requestRedraw();
        countListener.requestRedraw();

        invalidate();
    }

    @Override
    protected final void onDraw(Canvas c) {
        super.onDraw(c);

        // The fill is drawn only between refresh and the next setSize.
        if (parentActive) {
            c.drawRect(bounds, paint);
        }
    }

    private boolean parentActive;

    /**
     * Suppresses drawing only for keys that already have a size. Keys not yet laid out keep their
     * current flag.
     */
    private void resetState() {
        parentActive = false;

        if (leftKey.getWidth() > 0 && leftKey.getHeight() > 0)
            leftKey.needsRedraw = false;

        if (rightKey.getWidth() > 0 && rightKey.getHeight() > 0)
            rightKey.needsRedraw = false;
    }

    /**
     * ids other than 0 and 1 leave both key states unchanged and report a length of 0.
     */
    @Override
    public final void select(int id) {
        int length = 0;
        switch (id) {
            case 0:
                leftKey.setState(true);
                rightKey.setState(false);

                if (needsScroll)
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(FOCUS_UP);
                        }
                    });

                length = leftKey.getLength();
                break;

            case 1:
                leftKey.setState(false);
                rightKey.setState(true);

                // The scroll is posted so it runs after the pending layout pass.
                if (needsScroll)
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(FOCUS_DOWN);
                        }
                    });

                length = rightKey.getLength();
                break;
        }

        countListener.setState(id, length);
        invalidate();
    }

    /**
     * Forwards the key code to the addressed key, then reports its new length. Unknown ids report
     * 0.
     */
    @Override
    public final void moveTo(int id, int key) {
        int len = 0;

        switch (id) {
            case 0:
                leftKey.handleInput(key);
                len = leftKey.getLength();
                break;

            case 1:
                rightKey.handleInput(key);
                len = rightKey.getLength();
                break;
        }

        countListener.setState(id, len);
    }

    /**
     * Only moves the selection to the right key. Neither key's count is changed.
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
                count = leftKey.getLength();
                break;
            case 1:
                count = rightKey.getLength();
                break;
        }

        return count;
    }
}
