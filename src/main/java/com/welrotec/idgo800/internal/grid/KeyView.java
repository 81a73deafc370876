/*
 * Draws one entry field: an optional label chosen by index from the settings, wrapped to the view
 * width, above a framed box showing one asterisk per counted key press. measureHeight must run
 * first with the available width, because it sets padding, width, keyHeight and the wrapped lines
 * that onDraw reads. onDraw paints only after requestRedraw sets needsRedraw. handleInput changes
 * the count. A touch inside the box from the last drawing reports the index to the ViewController,
 * which may then call setState to recolour the box.
 */
package com.welrotec.idgo800.internal.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import com.welrotec.idgo800.internal.common.Alignment;
import com.welrotec.idgo800.internal.listener.ViewController;
import com.welrotec.idgo800.internal.model.Settings2;

/**
 * A label (hint for index 0, confirmationPrompt for 1, none for other indexes) above a box showing one '*'
 * per entered character. Only the count is kept, never the characters themselves.
 */
public class KeyView extends View {
    private final static String TAG = KeyView.class.getSimpleName();

    private int width;
    private int height;
    private int keyHeight;

    private int keyIndex;
    private int padding;
    private int count;

    private boolean multiline;

    private Paint textPaint;

    private Paint borderPaint;
    private Paint fillPaint;
    private TextPaint maskPaint;

    private Paint labelPaint;
    private Paint sizePaint;

    private Context context;
    private Alignment alignment;
    private Settings2 settings;

    private ViewController listener;
    private ArrayList<String> lines;

    private Rect textBounds;
    private Rect keyBounds;

    private Paint.FontMetrics labelMetrics;
    private Paint.FontMetrics textMetrics;

    /**
     * This field is package-visible so the layout can clear it. Within this class only
     * requestRedraw sets it to true, and onDraw paints nothing while it is false.
     */
    boolean needsRedraw;
    private boolean selected;

    private float labelTextSize;

    private float density;
    private float textSize;

    private int textHeight;
    /**
     * drawMask also moves it down and then uses it as the top edge of the box.
     */
    private int textY; // text baseline

    public KeyView(Context context, ViewController listener, int keyIndex) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.keyIndex = keyIndex;

        settings = Settings2.getInstance();
        // Ensures onDraw is called for this view.
        setWillNotDraw(false);

        lines = new ArrayList<>();

        textBounds = new Rect();

        sizePaint = new Paint();
        keyBounds = new Rect();

        textMetrics = new Paint.FontMetrics();
        labelMetrics = new Paint.FontMetrics();

        // Density has to be known before the two text sizes below are scaled by it.
        getDeviceDensity();

        // For example, density 2 and promptTextSize 14 give 28 pixels. The label therefore uses
        // promptTextSize, while the mask box uses inputTextSize.
        textSize = density * settings.promptTextSize;
        labelTextSize = density * settings.inputTextSize;

        // sizePaint only measures text for wrapping and label height, at the same size as
        // textPaint, so the measurements match what textPaint draws.
        sizePaint.setTextSize(textSize);
        sizePaint.setTextAlign(Paint.Align.CENTER);

        // text paint initialization
        {
            alignment = settings.labelAlignment;

            // text paint
            textPaint = new Paint();

            alignment = settings.labelAlignment;

            // The paint's anchor must match the x that getLabelStartPosition returns for the same
            // alignment.
            switch (alignment) {
                case LEFT:
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    break;
                case CENTER:
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    break;
                case RIGHT:
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    break;
            }

            textPaint.getFontMetrics(textMetrics);

            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(settings.textColor);
            textPaint.setTextSize(textSize);
        }

        // key box paints
        {
            borderPaint = new Paint();
            borderPaint.setColor(settings.dividerColor);
            borderPaint.setStrokeWidth(2 * density);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setTextAlign(Paint.Align.CENTER);
            borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setTextSize(labelTextSize);

            labelPaint = new Paint();
            labelPaint.setColor(settings.textColor);

            labelPaint.setTextSize(textSize);
            labelPaint.setTextSize(labelTextSize);

            labelPaint.setStrokeWidth(2 * density);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            labelPaint.getFontMetrics(labelMetrics);

            // The mask paint copies labelPaint as it is at this point, so the asterisks use the
            // input text size and centre alignment.
            maskPaint = new TextPaint(labelPaint);

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(settings.highlightColor);
        }
    }

    /**
     * Both measuring helpers overwrite textBounds. getLabelStartPosition later reads its left
     * edge, so the last measurement taken decides where a left-aligned label starts. Null or empty
     * text measures 0.
     */
    private int measureTextWidth(String text) {
        if (!TextUtils.isEmpty(text)) {
            sizePaint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.width();
        }

        return 0;
    }

    private int measureTextHeight(String text) {
        if (!TextUtils.isEmpty(text)) {
            sizePaint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.height();
        }

        return 0;
    }

    /**
     * Returns label height, plus box height, plus three paddings. At density 2: padding is 10 and
     * the box is 120, so no label gives 150. A one-line label 20 high gives 30 + 150 = 180. Two or
     * more lines give 90 + 150 = 240.
     */
    public final int measureHeight(int kw) {
        padding = Math.round(5 * density);
        width = kw;
        height = 0;

        // text height
        {
            // Index 0 takes the hint, index 1 the confirmation prompt, and any other index has no
            // label.
            String text = "";
            if (keyIndex == 0)
                text = settings.hint;

            if (keyIndex == 1)
                text = settings.confirmationPrompt;

            textHeight = measureTextHeight(text);

            if (textHeight > 0) {
                updateHeight();
            }
        }

        keyHeight = Math.round(60 * density);

        height += keyHeight;
        height += padding * 3;

        return height;
    }

    /**
     * Any wrap into two or more lines reserves room for exactly three rows, because onDraw shows
     * at most three.
     */
    private void updateHeight() {
        splitLines();

        if (lines.size() > 1) {
            height = (textHeight + padding) * 3;
        } else {
            height = textHeight + padding;
        }
    }

    /**
     * Lines break at each newline and whenever the growing piece gets wider than the view width
     * minus four paddings. Consecutive newlines yield empty lines.
     */
    private void splitLines() {
        lines.clear();

        String text = "";

        if (keyIndex == 0)
            text = settings.hint;

        if (keyIndex == 1)
            text = settings.confirmationPrompt;

        if (TextUtils.isEmpty(text))
            return;

        int size = text.length();
        String params = "";

        for (int i = 0; i < size; i++) {
            if (text.charAt(i) == '\n') {
                lines.add(params);
                params = "";
            } else {
                params += text.charAt(i);
                // The character that crosses the limit stays on the line being closed, so a line
                // can end slightly wider than the limit.
                if (measureTextWidth(params) > width - padding * 4) {
                    lines.add(params);
                    params = "";
                }
            }
        }

        if (params.length() > 0)
            lines.add(params);

        multiline = false;
    }

    private void getDeviceDensity() {
        density = context.getResources().getDisplayMetrics().density;
    }

    public final void requestRedraw() {
        needsRedraw = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (!needsRedraw)
            return;

        // draw key-view text
        {
            // The first baseline sits one text height down. Each following line is textHeight plus
            // padding lower, and after the last line only padding is added.
            textY = textHeight;

            int size = lines.size();

            if (lines != null && size > 0) {
                // With more than three lines only three are drawn, and the third is marked as cut
                // off.
                if (size > 3) {
                    multiline = true;
                    size = 3;
                } else if (size == 3) {
                    size = 3;
                }

                for (int i = 0; i < size; i++) {
                    if (multiline && i == 2) {
                        String append = "...";
                        String line = lines.get(i);
                        // The third line loses its last three characters and gains "...": for
                        // example, "abcdefgh" is drawn as "abcde...".
                        String text = line.substring(0, Math.max(0, line.length() - 3));

                        c.drawText(text + append, getLabelStartPosition(), textY, textPaint);
                    } else {
                        String line = lines.get(i);
                        String text = lines.get(i);

                        c.drawText(line, getLabelStartPosition(), textY, textPaint);
                    }

                    // For example, one line with textHeight 20 and padding 10 leaves textY at 30,
                    // and drawMask then puts the box top at 50.
                    if (i == (size - 1))
                        textY += padding;
                    else
                        textY += textHeight + padding;
                }
            }

            drawMask(c);
        }
    }

    /**
     * CENTER and RIGHT use half and all of the width, while LEFT uses the left edge of the last
     * measured text. Any result left of that edge is moved to the edge plus padding.
     */
    private int getLabelStartPosition() {
        int startingPosition = 0;

        switch (alignment) {
            case LEFT:
                startingPosition = textBounds.left;
                break;
            case CENTER:
                startingPosition = width / 2;
                break;
            case RIGHT:
                startingPosition = width;
                break;
        }

        if (startingPosition < textBounds.left) {
            startingPosition = textBounds.left + padding;
        }

        return startingPosition;
    }

    /**
     * The box is as wide as sixteen 'w' characters in the label paint plus two paddings, centred.
     * If that does not fit, it spans the view width minus one padding on each side.
     */
    private void drawMask(Canvas c) {
        String w = "";
        for (int i = 0; i < 16; i++) {
            w += "w";
        }

        Rect bounds = new Rect();
        labelPaint.getTextBounds(w, 0, w.length(), bounds);

        int badgeWidth = bounds.width() + 2 * padding;
        int startX;

        if (width > badgeWidth) {
            startX = (width - badgeWidth) / 2;
        } else {
            startX = padding;
            badgeWidth = width - 2 * padding;
        }

        textY = textY + 2 * padding;

        c.drawRect(startX, textY, startX + badgeWidth, textY + keyHeight, borderPaint);
        // The fill is painted over the same rectangle after the border, so it covers the inner
        // half of the stroke.
        c.drawRect(startX, textY, startX + badgeWidth, textY + keyHeight, fillPaint);

        // keyBounds keeps the box from this drawing for the hit test in onTouchEvent.
        keyBounds.set(startX, textY, startX + badgeWidth, textY + keyHeight);

        String mask = "";
        for (int i = 0; i < count; i++) {
            mask += "*";
        }

        StaticLayout myStaticLayout = new StaticLayout(mask, maskPaint, keyBounds.width(), Layout.Alignment.ALIGN_NORMAL, keyBounds.height(), keyBounds.height(), false);

        c.save();
        // The canvas is shifted to the box centre, raised by half the mask text size. save and
        // restore keep the shift from affecting later drawing.
        c.translate(keyBounds.exactCenterX(), keyBounds.exactCenterY() - maskPaint.getTextSize() / 2.0f);
        myStaticLayout.draw(c);
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only a press that starts inside the box is consumed. Other touches return false and are
        // left to other handlers.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            if (keyBounds.contains(x, y)) {
                listener.select(keyIndex);
                invalidate();
                return true;
            }
        }

        return false;
    }

    /**
     * A selected box gets the title colour border and highlight fill. An unselected box gets the
     * divider colour border and grey fill.
     */
    public void setState(boolean value) {
        selected = value;

        if (value) {
            borderPaint.setColor(settings.titleColor);
            fillPaint.setColor(settings.highlightColor);
        } else {
            borderPaint.setColor(settings.dividerColor);
            fillPaint.setColor(settings.highlightGray);
        }

        invalidate();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public int getLength() {
        return count;
    }

    /**
     * Only the length changes; the key value itself is never stored. For example, -20 at count 0
     * leaves 0. Any other code, including other negative codes, adds one, with no upper limit
     * here.
     */
    public final void handleInput(int key) {
        switch (key) {
            case -20: // removes one character
                if (count > 0)
                    count -= 1;
                break;

            case -10: // leaves the count unchanged
                break;

            default:
                count++;
                break;
        }

        invalidate();
    }

    /**
     * onDraw and onTouchEvent use the paints and rectangles cleared here, so this call has to come
     * after the view's last draw and touch.
     */
    public final void release() {
        textMetrics = null;
        labelMetrics = null;

        textPaint = null;
        borderPaint = null;
        labelPaint = null;

        keyBounds = null;
        textBounds = null;

        sizePaint = null;
        fillPaint = null;

        if (lines != null && lines.size() > 0)
            lines.clear();
    }
}
