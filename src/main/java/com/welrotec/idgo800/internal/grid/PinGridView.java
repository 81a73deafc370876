/*
 * Draws a keypad as a grid of equal cells, with character keys, a backspace key in the
 * bottom-right cell and, when present, an OK (start) key in the bottom-left cell, and turns
 * touches on it into calls on a ViewController and a PositionListener. The constructor reads the
 * shared Settings2 instance, maps each regular key ordinal to a character index (shuffled when
 * randomizeKeys is set) and can pad the character list with '\0' placeholder keys. start(width,
 * height) must run before anything is drawn: it validates the configuration, sizes the grid and
 * builds the paints and backspace markers, and only after it succeeds does requestRedraw let
 * onDraw paint. onDraw rebuilds the cell list, the cell-to-key map and the placeholder cells on
 * each pass, and onTouchEvent reads them to select a key on press and commit it on release. Input
 * length and mode come from outside through setState and decide which keys are shaded and which
 * presses are accepted.
 */
package com.welrotec.idgo800.internal.grid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welrotec.idgo800.internal.common.Entropy;
import com.welrotec.idgo800.internal.common.Messages;
import com.welrotec.idgo800.internal.listener.PositionListener;
import com.welrotec.idgo800.internal.listener.ViewController;
import com.welrotec.idgo800.internal.model.BoundsHolder;
import com.welrotec.idgo800.internal.model.Settings2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class PinGridView extends View {

    private static final String TAG = PinGridView.class.getSimpleName();

    /**
     * Kept as a Context but cast to Activity when the layout fails, when scaling fails and when
     * the grid is refitted to the display, so the view has to be created with an Activity.
     */
    private final Context context;
    public Paint backgroundPaint;
    public Paint gridPaint;
    public Paint cellPaint;
    public Paint labelPaint;
    public Paint textPaint;
    public Paint bitmapPaint;
    public Paint highlightPaint;
    public Paint buttonPaint;
    /**
     * Receives each accepted key and each backspace through moveTo, is cleared on a confirmed
     * start in mode 0, and its getCount(0) and getCount(1) values decide whether the start key can
     * be used in modes other than 0.
     */
    private ViewController viewModel;
    private Settings2 settingsInstance;
    /**
     * Told of every accepted key with its character index, of a backspace with -20 and of a submit
     * with -10, each time together with the current positionMode.
     */
    private PositionListener positionListener;
    /**
     * Result of the last checkLayout run by start; while it is false requestRedraw does nothing,
     * so onDraw never paints.
     */
    private boolean isLayoutSuccess;
    /**
     * Set by fitGridToScreen once it has sized the grid from the display, so start skips its own
     * computeGridSize call and keeps that size.
     */
    private boolean gridFitted;
    /**
     * Both this and inputLength change only through setState; inputLength is compared with
     * minBound and maxBound to enable the start, backspace and character keys.
     */
    private int positionMode;
    private int inputLength;
    private int gridRows;
    private int gridCols;
    private int cellWidth;
    private int cellHeight;
    private int viewWidth;
    private int viewHeight;
    private float pixelDensity;
    /**
     * True from an accepted press until its release or refusal; with highlightRect it makes onDraw
     * paint the pressed cell and its label.
     */
    private boolean buttonSelected;
    /**
     * Once requestRedraw sets it after a good start it stays set; only a failed start clears it.
     */
    private boolean redrawPending;
    private boolean includeStartButton;
    private boolean checkMinLength;
    private boolean decoyKeys;
    /**
     * Ordinal of the pressed key among the regular keys, not an index into buttons;
     * buttonToPositionMap turns it into a character index. It is set to -1 after a committed key.
     */
    private int touchedIndex;
    private String layoutErrorMessage;
    /**
     * One BoundsHolder per cell in row-major order, so the cell at column x of row y has index y *
     * gridCols + x; positionToCharIndexMap is keyed on these indexes.
     */
    public ArrayList<BoundsHolder> buttons;
    public Rect highlightRect;
    public Rect playAreaFillRect;
    public Rect drawnTextBounds;
    public Rect cellRect;
    /**
     * Both rectangles are set by onDraw; startButtonRect stays null when there is no start key, so
     * equals tests against it fail.
     */
    public Rect startButtonRect;
    public Rect backspaceRect;
    public Bitmap backspaceMarker;
    public Bitmap tempDrawBitmap;
    public Bitmap backspaceMarkerDimmed;
    public Bitmap scaledBackgroundBitmap;
    /**
     * Cells onTouchEvent must refuse because they hold a '\0' placeholder; rebuilt by every draw.
     */
    public ArrayList<Rect> decoyCells;
    public Paint.FontMetrics labelMetrics;
    public Paint.FontMetrics textMetrics;
    public BoundsHolder currentBoundsHolder;
    /**
     * Maps a cell index in buttons to the ordinal of the regular key drawn there. Example: a 3 by
     * 3 grid with a start key and 7 characters has start at cell 6 and backspace at cell 8, so
     * cells 0 to 5 map to 0 to 5 and cell 7 maps to 6.
     */
    public Map<Integer, Integer> positionToCharIndexMap;
    /**
     * Maps a regular key ordinal to an index in allowedChars; it is the identity until shuffleGrid
     * permutes it.
     */
    public Map<Integer, Integer> buttonToPositionMap;
    /**
     * Indexes in allowedChars of the '\0' placeholders appended by the constructor.
     */
    public ArrayList<Integer> decoyCharIndexes;
    public Bitmap backgroundBitmap;
    /**
     * Kept after shuffleGrid as the seed of the Random that produced the current key order.
     */
    private long seed;
    /**
     * minBound and maxBound are copies of minLength and maxLength taken at construction; later
     * changes to the settings do not reach them.
     */
    private int minBound;
    private int maxBound;
    /**
     * Spare cells left after the characters and reserved keys, as last computed by
     * computeGridSize.
     */
    private int decoyCount;
    /**
     * Each opacity is a fraction that is scaled by 255 into an alpha value when the overlay image
     * is drawn over a cell.
     */
    private float backgroundOpacity;
    private float disabledOpacity;
    private float highlightOpacity;

    public PinGridView(Context context, ViewController viewModel, PositionListener positionListener) {
        super(context);

        this.context = context;
        // The singleton is shared, so the '\0' placeholders appended below go into its own
        // allowedChars list and every later size() call counts them.
        settingsInstance = Settings2.getInstance();

        this.viewModel = viewModel;
        this.positionListener = positionListener;
        buttons = new ArrayList<>();
        labelMetrics = new Paint.FontMetrics();
        textMetrics = new Paint.FontMetrics();
        buttonToPositionMap = new HashMap<>();
        if (settingsInstance.allowedChars == null) {
            // Just in case its null to avoid crash
            settingsInstance.setCharacters(new ArrayList<Character>());
        }
        for (int i = 0; i < settingsInstance.allowedChars.size(); i++) {
            // Identity mapping: key ordinal i shows character i until shuffleGrid runs.
            buttonToPositionMap.put(i, i);
        }
        positionToCharIndexMap = new HashMap<>();

        minBound = settingsInstance.minLength;
        maxBound = settingsInstance.maxLength;
        // The start key is left out only for a fixed-length entry (minBound equal to maxBound)
        // with autoSubmit set. computeGridSize reserves cells by the same rule, so the two must
        // change together.
        includeStartButton = (!settingsInstance.autoSubmit || minBound != maxBound);
        checkMinLength = settingsInstance.checkMinLength;
        // Placeholder keys only ever go with shuffling, because shuffleGrid acts only when
        // randomizeKeys is set.
        decoyKeys = settingsInstance.randomizeKeys ? settingsInstance.decoyKeys : false;
        decoyCells = new ArrayList<>();
        decoyCharIndexes = new ArrayList<>();
        decoyCount = 0;

        // Grid cells left over by the characters are filled with placeholder keys
        if (decoyKeys) {
            decoyCharIndexes.clear();

            // Sized on the real characters only, so decoyCount counts the cells the padding
            // must fill. Example: 7 characters in a 5 by 2 grid take 9 cells with start and
            // backspace, which leaves 1 placeholder.
            computeGridSize(settingsInstance.rows, settingsInstance.columns);
            // When the configured grid is smaller than needed, decoyCount is negative and no
            // placeholder is added; checkLayout then rejects that grid in start.
            for (int i = 0; i < decoyCount; i++) {
                // Get the next available character index
                int n = settingsInstance.allowedChars.size();
                // Add a place holder for our null button
                settingsInstance.allowedChars.add('\0');
                // Remember the character index of the null key
                decoyCharIndexes.add(n);
                buttonToPositionMap.put(n, n);
            }
        }
        // Runs after the padding, so the placeholders are shuffled in among the real keys.
        shuffleGrid();
        // backgroundBitmap stays null when no overlay is set, and every overlay drawing step
        // checks it first.
        backgroundBitmap = settingsInstance.overlayBitmap;
        backgroundOpacity = settingsInstance.backgroundOpacity;
        disabledOpacity = settingsInstance.disabledOpacity;
        highlightOpacity = settingsInstance.highlightOpacity;
    }

    /**
     * Scales the overlay once per draw pass and returns the cached copy on later calls whatever
     * size they ask for; onDraw recycles and nulls the cache at the start of each pass. The aspect
     * ratio is kept: a 200 by 100 image gives 150 by 75 for a 150 by 150 target and 80 by 40 for a
     * 100 by 40 target, and a target larger than the image both ways uses it unscaled.
     */
    private Bitmap getScaledBackground(int width, int height) {
        if (scaledBackgroundBitmap == null) {
            // Scale the image keeping the ratio of the original image
            float ratio = (float) backgroundBitmap.getWidth() / backgroundBitmap.getHeight();
            if (width > backgroundBitmap.getWidth() && height > backgroundBitmap.getHeight()) {
                scaledBackgroundBitmap = backgroundBitmap;
            } else if (width / ratio <= height) {
                try {
                    scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width, (int) (width / ratio), true);
                } catch (Exception e) {
                    // A failed scale finishes the hosting Activity and returns the unscaled image
                    // for this call without caching it.
                    e.getMessage();
                    if (context != null) {
                        ((Activity) context).finish();
                    }
                    return backgroundBitmap;
                }
            } else {
                try {
                    scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int) (height * ratio), height, true);
                } catch (Exception e) {
                    e.getMessage();
                    if (context != null) {
                        ((Activity) context).finish();
                    }
                    return backgroundBitmap;
                }
            }
        }

        return scaledBackgroundBitmap;
    }

    /**
     * Must run with the view size before drawing. It returns false and finishes the Activity when
     * checkLayout fails; otherwise it sizes the cells, builds all paints and then the backspace
     * markers, which need cellWidth and cellHeight to be set first.
     */
    public final boolean start(int width, int height) {
        // A fresh start drops any pending selection and armed start key.
        buttonSelected = false;
        okArmed = false;
        viewWidth = width;
        viewHeight = height;
        // Density is read before checkLayout, whose 30 dp minimum cell test depends on it.
        getDeviceDensity();
        gridFitted = false;
        isLayoutSuccess = checkLayout();
        if (!isLayoutSuccess) {
            redrawPending = false;
            if (context != null) {
                ((Activity) context).finish();
            }
            return false;
        }

        if (!gridFitted) {
            computeGridSize(settingsInstance.rows, settingsInstance.columns);
        }

        // Integer division: a 1000 pixel wide view with 3 columns gives 333 pixel cells and leaves
        // a 1 pixel strip at the right.
        cellWidth = viewWidth / gridCols;
        cellHeight = viewHeight / gridRows;

        // Define background playAreaFillRect
        playAreaFillRect = new Rect(0, 0, width, height);

        // Define cell paint
        cellPaint = new Paint();
        cellPaint.setTextAlign(Paint.Align.LEFT);
        cellPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        cellPaint.setColor(Color.BLACK);

        backgroundPaint = new Paint();
        backgroundPaint.setTextAlign(Paint.Align.LEFT);
        backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        cellPaint.setColor(Color.BLACK);

        // Define grid line paint
        gridPaint = new Paint();
        gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStrokeWidth(settingsInstance.lineWidth * pixelDensity);
        gridPaint.setColor(settingsInstance.frameColor);

        // Define label paint for normal buttons
        labelPaint = new Paint();
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.getFontMetrics(labelMetrics);
        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(settingsInstance.buttonColor);
        // The key label size is fitted on the sample text "0", so all character keys share one
        // size.
        float textSize = fitTextSize(
                cellHeight,
                cellWidth,
                settingsInstance.keyTextSize * pixelDensity,
                "0");
        labelPaint.setTextSize(textSize);

        bitmapPaint = new Paint();

        // Define ok button label paint
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.getFontMetrics(textMetrics);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(settingsInstance.buttonColor);
        // The OK label is fitted on its own text, so its size can end up smaller than the key
        // label size.
        float okTextSize =
                fitTextSize(
                        cellHeight,
                        cellWidth,
                        settingsInstance.keyTextSize * pixelDensity,
                        Messages.okButtonText);
        textPaint.setTextSize(okTextSize);

        // Define highlight paint
        highlightPaint = new Paint();

        // Define paint of the highlighted key label
        buttonPaint = new Paint();
        buttonPaint.setTextAlign(Paint.Align.CENTER);
        buttonPaint.getFontMetrics(labelMetrics);
        buttonPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        buttonPaint.setColor(settingsInstance.buttonTextColor);
        buttonPaint.setTextSize(textSize);

        int color = settingsInstance.buttonColor;
        // Built only now because makeMarkerBitmap sizes the marker from cellWidth and cellHeight
        // and returns null when either is 0.
        backspaceMarker = makeMarkerBitmap(color);
        int secondColor = settingsInstance.hintColor;
        // The marker's background pixels are Color.TRANSPARENT, so recoloring a transparent button
        // color would also repaint the background; a new marker is drawn in hintColor instead.
        if (color != Color.TRANSPARENT) {
            backspaceMarkerDimmed = recolorBitmap(backspaceMarker, color, secondColor);
        } else {
            backspaceMarkerDimmed = makeMarkerBitmap(secondColor);
        }

        return true;
    }


    /**
     * Only permits drawing and does not invalidate; the next pass comes from setState or a touch.
     */
    public final void requestRedraw() {
        if (isLayoutSuccess) {
            redrawPending = true;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until requestRedraw has run after a good start nothing is painted and buttons stays
        // empty, so touches find no cell.
        if (!redrawPending) {
            return;
        }

        canvas.drawRect(playAreaFillRect, backgroundPaint);

        // buttons and decoyCells are rebuilt on every draw. Touch handling reads them and clears
        // them after each event.
        buttons.clear();
        decoyCells.clear();
        // The previous pass's scaled overlay is recycled unless it is the original image itself,
        // so getScaledBackground scales afresh for this pass.
        if (scaledBackgroundBitmap != null) {
            if (scaledBackgroundBitmap != backgroundBitmap && !scaledBackgroundBitmap.isRecycled()) {
                scaledBackgroundBitmap.recycle();
            }
            scaledBackgroundBitmap = null;
        }
        // Cleared here and filled again by the label loop below.
        if (positionToCharIndexMap != null) {
            positionToCharIndexMap.clear();
        }

        // Counts any '\0' placeholders as well.
        int availableChars = settingsInstance.allowedChars.size();
        // Index of the next character key, the start and backspace cells are skipped
        int keyIndex = 0;

        // First pass: creates each cell rectangle in row-major order, records the start and
        // backspace cells and paints the plain cell background.
        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                // Create new button
                currentBoundsHolder = new BoundsHolder();

                // Example: with 270 by 200 pixel cells, x = 1 and y = 2 give the rectangle from
                // 270, 400 to 540, 600.
                cellRect = new Rect(x * cellWidth, y * cellHeight, cellWidth * x + cellWidth, cellHeight + cellHeight * y);

                currentBoundsHolder.bounds = cellRect;
                buttons.add(currentBoundsHolder);

                // Collect cells of null character keys, except the start and backspace positions
                if (decoyKeys
                        && decoyCharIndexes.contains(buttonToPositionMap.get(keyIndex))
                        && (y != gridRows - 1 || (x != gridCols - 1 && x != 0))) {
                    // keyIndex has not been advanced for this cell yet, so it is the ordinal of
                    // the regular key here and buttonToPositionMap gives its character index.
                    decoyCells.add(cellRect);
                }

                // Backspace is the last cell of the last row, start the first one
                if (y == gridRows - 1 && x == gridCols - 1) {
                    // Backspace always exists, so the bottom-right cell never counts as a regular
                    // key.
                    backspaceRect = cellRect;
                } else if (y == gridRows - 1 && x == 0) {
                    if (includeStartButton) {
                        startButtonRect = cellRect;
                    } else {
                        // Without a start key the bottom-left cell holds a regular key.
                        keyIndex++;
                    }
                } else {
                    keyIndex++;
                }

                // Fill cell background with normal color
                cellPaint.setShader(makeInactiveGradient(cellRect));
                canvas.drawRect(cellRect, cellPaint);

                if (backgroundBitmap != null) {
                    // The cell shrunk by 5 dp on each side; later overlay steps reuse the size of
                    // the last one set here when asking getScaledBackground.
                    drawnTextBounds = inset(cellRect, (int) (pixelDensity * 5));
                    canvas.drawRect(drawnTextBounds, cellPaint);
                    // Adjust opacity
                    bitmapPaint.setAlpha(Math.round(backgroundOpacity * 255));
                    canvas.drawBitmap(getScaledBackground(drawnTextBounds.width(), drawnTextBounds.height()), null, drawnTextBounds, bitmapPaint);
                }
            }
        }

        // Define cell paint for only one cell so we can modify the shader
        Paint paint = new Paint();
        // i counts regular keys only when there are no placeholders, while idx3 counts every
        // regular key and indexes buttonToPositionMap.
        int i = 0;
        int idx3 = 0;

        // Second pass: shades cells that cannot be used now, over the plain background from the
        // first pass.
        for (BoundsHolder b : buttons) {
            Rect cellBounds = b.bounds;
            if (cellBounds.equals(startButtonRect)) {
                // Highlight active START button
                if (!checkMinLength) {
                    // Without checkMinLength, the start cell is shaded only in an entry with
                    // confirmation in mode 1 while the view model's counts 0 and 1 differ.
                    if (settingsInstance.confirmationEnabled && positionMode == 1
                            && viewModel.getCount(0) != viewModel.getCount(1)) {
                        paint.setShader(makeActiveGradient(cellBounds));
                        canvas.drawRect(cellBounds, paint);
                    }
                } else {
                    // With checkMinLength, the start cell is also shaded while the input is
                    // shorter than minBound.
                    if (settingsInstance.confirmationEnabled) {
                        if (positionMode == 1) {
                            // Example with confirmation and checkMinLength in mode 1, minBound 4,
                            // inputLength 4 and counts 3 and 2: the length test passes but the
                            // counts differ, so the cell is still shaded.
                            int count0 = viewModel.getCount(0);
                            int count1 = viewModel.getCount(1);
                            if (inputLength < minBound) {
                                paint.setShader(makeActiveGradient(cellBounds));
                                canvas.drawRect(cellBounds, paint);
                            }
                            if (count0 != count1) {
                                paint.setShader(makeActiveGradient(cellBounds));
                                canvas.drawRect(cellBounds, paint);
                            }
                        }
                        else if (inputLength < minBound) {
                            paint.setShader(makeActiveGradient(cellBounds));
                            canvas.drawRect(cellBounds, paint);
                        }

                    } else {
                        if (inputLength < minBound) {
                            paint.setShader(makeActiveGradient(cellBounds));
                            canvas.drawRect(cellBounds, paint);
                        }
                    }
                }
            } else if (cellBounds.equals(backspaceRect)) {
                // Highlight BACKSPACE button while there is no input
                if (inputLength <= 0) {
                    paint.setShader(makeActiveGradient(cellBounds));
                    canvas.drawRect(cellBounds, paint);
                }
            } else {
                // If we have null characters
                if (decoyKeys) {
                    // A placeholder is recognised by its '\0' character at the mapped index, not
                    // by decoyCharIndexes.
                    int idx = buttonToPositionMap.get(idx3);
                    if (settingsInstance.allowedChars.get(idx) == '\0') {
                        paint.setShader(makeActiveGradient(cellBounds));
                        canvas.drawRect(cellBounds, paint);
                        // Placeholders get the overlay at the dimmer disabledOpacity.
                        attachDecoy(cellBounds, canvas, paint, disabledOpacity);

                        // Mark the cell as a decoy button
                        if (!decoyCells.contains(cellBounds)) {
                            // Placeholder cells go into decoyCells so that onTouchEvent can
                            // refuse them.
                            decoyCells.add(cellBounds);
                        }
                    }
                    else {
                        paint.setShader(makeInactiveGradient(cellBounds));
                        canvas.drawRect(cellBounds, paint);

                        // Real keys among placeholders get the overlay at the normal
                        // backgroundOpacity.
                        attachDecoy(cellBounds, canvas, paint, backgroundOpacity);
                    }
                } else {
                    // Cells beyond the available characters are unused
                    if (i >= availableChars) {
                        paint.setShader(makeActiveGradient(cellBounds));
                        canvas.drawRect(cellBounds, paint);

                        attachDecoy(cellBounds, canvas, paint, disabledOpacity);
                    }
                    i++;
                }
                idx3++;
            }
        }

        // Draw highlighted cell if selected
        if (buttonSelected && settingsInstance.highlightPressedKey) {
            highlightPaint.setShader(
                    new LinearGradient(
                            0, highlightRect.top, 0, highlightRect.bottom,
                            settingsInstance.titleBlue, settingsInstance.dividerBlue,
                            Shader.TileMode.CLAMP));


            // Adjust opacity
            if (backgroundBitmap != null) {
                // Made translucent only when an overlay image is present, so the image shows
                // through the highlight.
                highlightPaint.setAlpha(Math.round(highlightOpacity * 255));
            }

            // Fill cell background
            canvas.drawRect(highlightRect, highlightPaint);
        }

        // Calculate correct text alignment
        labelPaint.getFontMetrics(labelMetrics);

        // Ordinal of the next regular key, used to pick its character and to fill
        // positionToCharIndexMap.
        int j = 0;

        // Draw buttons (rects and labels)
        for (i = 0; i < buttons.size(); i++) {
            Rect currentDrawnRect = buttons.get(i).bounds;

            // Draw start button
            if (includeStartButton && startButtonRect.equals(currentDrawnRect)) {
                // The start label uses the hint color while the input is shorter than minBound
                // with checkMinLength set, or, with confirmation, in mode 1 while the counts
                // differ. Otherwise it uses buttonColor.
                int color;
                if (settingsInstance.confirmationEnabled) {
                    // Example with confirmation and checkMinLength, minBound 4 and inputLength 2:
                    // the label takes hintColor; with inputLength 4 in mode 1 it still does if the
                    // counts differ.
                    color = checkMinLength && minBound > 0 && inputLength < minBound ?
                            settingsInstance.hintColor
                            : settingsInstance.buttonColor;

                    if (positionMode == 1) {
                        if (viewModel.getCount(0) != viewModel.getCount(1)) {
                            color = settingsInstance.hintColor;
                        }
                    }
                } else if (checkMinLength) {
                    color = minBound > 0 && inputLength < minBound ?
                            settingsInstance.hintColor
                            : settingsInstance.buttonColor;
                } else {
                    color = settingsInstance.buttonColor;
                }


                // Paint the text of the ok button
                textPaint.getFontMetrics(textMetrics);
                textPaint.setColor(color);
                float posX = startButtonRect.exactCenterX();
                // ascent is negative and descent positive, so this moves the baseline to center
                // the text: ascent -20 and descent 5 put it 7.5 pixels below the cell center.
                float posY = startButtonRect.exactCenterY() + -(textMetrics.ascent + textMetrics.descent) / 2;
                canvas.drawText(Messages.okButtonText, posX, posY, textPaint);

                // With highlightPressedKey the OK text is drawn again in buttonTextColor over the
                // highlight, then textPaint returns to buttonColor.
                if (buttonSelected && highlightRect != null && highlightRect.equals(startButtonRect)) {
                    int color2 = buttonSelected && settingsInstance.highlightPressedKey ? settingsInstance.buttonTextColor : color;
                    if (settingsInstance.highlightPressedKey) {
                        textPaint.setColor(color2);
                        canvas.drawText(Messages.okButtonText, posX, posY, textPaint);
                        textPaint.setColor(settingsInstance.buttonColor);
                    }
                }


                // A start key in hintColor also gets the overlay at disabledOpacity, then its text
                // is drawn again on top so it stays visible.
                if (color == settingsInstance.hintColor && backgroundBitmap != null) {
                    int opacity = Math.round(disabledOpacity * 255);
                    bitmapPaint.setAlpha(opacity);
                    Rect rect = inset(startButtonRect, (int) (pixelDensity * 5));
                    canvas.drawRect(rect, bitmapPaint);
                    // drawnTextBounds comes from the first pass and the cached overlay is returned
                    // as is, so the image is not rescaled for this cell.
                    canvas.drawBitmap(getScaledBackground(drawnTextBounds.width(), drawnTextBounds.height()), null, rect, bitmapPaint);
                    canvas.drawText(Messages.okButtonText, posX, posY, textPaint);
                }
            }
            // Draw backspace
            else if (currentDrawnRect.equals(backspaceRect)) {
                // The hintColor marker is used while there is no input, the buttonColor one
                // otherwise.
                tempDrawBitmap = inputLength <= 0 ? backspaceMarkerDimmed : backspaceMarker;

                // Center the marker in the backspace cell
                float randPosX = backspaceRect.left + (backspaceRect.width() - tempDrawBitmap.getWidth()) / 2;
                float randPosY = backspaceRect.top + (backspaceRect.height() - tempDrawBitmap.getHeight()) / 2;

                if (buttonSelected && highlightRect != null && highlightRect.equals(backspaceRect) && settingsInstance.highlightPressedKey) {
                    // A pressed backspace gets a new marker in buttonTextColor, built on each such
                    // draw.
                    tempDrawBitmap = makeMarkerBitmap(settingsInstance.buttonTextColor);
                }

                // The overlay dims backspace only while it is unusable.
                if (backgroundBitmap != null && inputLength <= 0) {
                    int opacity = Math.round(disabledOpacity * 255);
                    bitmapPaint.setAlpha(opacity);
                    canvas.drawBitmap(getScaledBackground(drawnTextBounds.width(), drawnTextBounds.height()), null, drawnTextBounds, bitmapPaint);
                }

                canvas.drawBitmap(tempDrawBitmap, randPosX, randPosY, cellPaint);
            }
            // Draw regular buttons
            else {
                // Calculate text position (center align)
                float posX = currentDrawnRect.exactCenterX();
                float posY = currentDrawnRect.exactCenterY() + -(labelMetrics.ascent + labelMetrics.descent) / 2;

                // Draw button label
                if (j < availableChars) {
                    // The j-th regular cell shows the character at its mapped index; a placeholder
                    // shows its '\0' character.
                    canvas.drawText(settingsInstance.allowedChars.get(buttonToPositionMap.get(j)).toString(), posX, posY, labelPaint);
                    // Records which key ordinal cell i shows, so a press on cell i can be turned
                    // back into a key.
                    positionToCharIndexMap.put(i, j);
                    j++;
                }
            }
        }

        // Draw label of the highlighted key
        if (buttonSelected && highlightRect != null && settingsInstance.highlightPressedKey && !highlightRect.equals(startButtonRect) && !highlightRect.equals(backspaceRect)) {
            buttonPaint.setColor(settingsInstance.buttonTextColor);

            float posX = highlightRect.exactCenterX();
            float posY = highlightRect.exactCenterY() + -(labelMetrics.ascent + labelMetrics.descent) / 2;

            // touchedIndex is -1 after a commit, and then no label is drawn here.
            if (touchedIndex >= 0) {
                canvas.drawText(String.valueOf(settingsInstance.allowedChars.get(buttonToPositionMap.get(touchedIndex))), posX, posY, buttonPaint);
            }
        }

        // Draw grid lines
        for (i = 0; i <= gridCols; i++) {
            canvas.drawLine(i * cellWidth, 0,
                    i * cellWidth, cellHeight * gridRows,
                    gridPaint);
        }

        for (i = 0; i <= gridRows; i++) {
            canvas.drawLine(0, i * cellHeight,
                    viewWidth, i * cellHeight,
                    gridPaint);
        }
    }


    /**
     * Returns a shrunk copy and leaves the argument unchanged: a 0, 0, 100, 100 rectangle inset by
     * 5 becomes 5, 5, 95, 95.
     */
    private static Rect inset(Rect playAreaFillRect, int inPx) {
        Rect rect = new Rect(playAreaFillRect);
        rect.left += inPx;
        rect.top += inPx;
        rect.right -= inPx;
        rect.bottom -= inPx;
        return rect;
    }

    /**
     * Draws only when an overlay image exists: fills the inset cell with the caller's current
     * shader, then draws the overlay at the given opacity. Without the image the caller's
     * full-cell fill is all the cell gets.
     */
    private void attachDecoy(Rect cellBounds, Canvas canvas, Paint paint, float opacity) {
        if (backgroundBitmap != null) {
            Rect rect = inset(cellBounds, (int) (pixelDensity * 5));
            canvas.drawRect(rect, paint);
            // Adjust opacity
            bitmapPaint.setAlpha(Math.round(opacity * 255));
            canvas.drawBitmap(getScaledBackground(drawnTextBounds.width(), drawnTextBounds.height()), null, rect, bitmapPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Press selects and release commits. Unless it returns early, each event ends by clearing
        // buttons and decoyCells and invalidating, so the next event finds cells only if a draw
        // has run in between.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first cell containing the point decides what the press does.
                for (int i = 0; i < buttons.size(); i++) {
                    Rect rit = buttons.get(i).bounds;
                    if (rit != null && rit.contains((int) event.getX(), (int) event.getY())) {
                        // If the start button is enabled and getting touched
                        if (includeStartButton && rit.equals(startButtonRect)) {
                            // A press on start only arms it; submission waits for the release in
                            // handleOkKey(1).
                            handleOkKey(0);
                            break;
                        // If the backspace is getting touched
                        } else if (rit.equals(backspaceRect)) {
                            // Backspace acts on the press, not the release, and only when there is
                            // input; -20 goes to both the view model and the listener.
                            if (inputLength > 0) {
                                highlightRect = backspaceRect;
                                buttonSelected = true;
                                viewModel.moveTo(positionMode, -20);
                                positionListener.onPositionChanged(-20, positionMode);
                            }
                            break;
                        }
                        // If a regular button is getting touched
                        else {
                            // A full entry refuses every character key.
                            if (isFull()) {
                                buttonSelected = false;
                                return true;
                            }
                            if (i < buttons.size()) {
                                highlightRect = buttons.get(i).bounds;
                                buttonSelected = true;
                                if (positionToCharIndexMap != null) {
                                    if (positionToCharIndexMap.containsKey(i)) {
                                        // Placeholder cells are refused; returning false from
                                        // ACTION_DOWN tells Android the view does not want the
                                        // rest of this gesture.
                                        if (decoyKeys && decoyCells.contains(rit)) {
                                            buttonSelected = false;
                                            return false;
                                        }
                                        // Turns the cell index into the key ordinal that the
                                        // release will send.
                                        touchedIndex = positionToCharIndexMap.get(i);
                                        break;
                                    } else {
                                        // A cell without a drawn label, such as an unused cell, is
                                        // refused the same way.
                                        buttonSelected = false;
                                        return false;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:

                // If we have highlighted a button
                if (buttonSelected) {
                    // Start button released while still selected
                    if (okArmed && includeStartButton && startButtonRect.contains((int) event.getX(), (int) event.getY()) && highlightRect.equals(startButtonRect)) {
                        // Reached only when the press armed the key and the release is inside it;
                        // a release elsewhere falls to the branch below, where the contains test
                        // fails, so the start is dropped.
                        handleOkKey(1);
                    }
                    // Backspace was already handled when pressed
                    else if (!backspaceRect.contains((int) event.getX(), (int) event.getY()) || !highlightRect.equals(backspaceRect)) {
                        // If an actual button was highlighted
                        if (highlightRect != null && highlightRect.contains((int) event.getX(), (int) event.getY())) {
                            // A release when the input is at maxBound sends nothing.
                            if (inputLength == maxBound) {
                                return true;
                            }
                            // The listener and the view model get the character index, not the key
                            // ordinal.
                            viewModel.moveTo(positionMode, buttonToPositionMap.get(touchedIndex));
                            positionListener.onPositionChanged(buttonToPositionMap.get(touchedIndex), positionMode);

                            // Without a start button the input is submitted once complete
                            if (!includeStartButton && inputLength == minBound && maxBound == minBound) {
                                // inputLength here is the value last given by setState, and the
                                // fixed length must be reached for the entry to go out without a
                                // start key.
                                handleOkKey(1);
                            }
                            touchedIndex = -1;
                        }
                    }
                    // Every release of a selected key ends the selection, whether or not it
                    // committed anything.
                    clearSelection();
                }
                break;
        }

        // Both lists are rebuilt by the draw that the invalidate below requests.
        buttons.clear();
        decoyCells.clear();

        invalidate();
        return true;
    }

    /**
     * Besides answering, drops the selection when the entry is full, so no highlight is drawn.
     */
    private boolean isFull() {
        if (inputLength == maxBound) {
            buttonSelected = false;
            return true;
        }
        return false;
    }

    /**
     * Set only by handleOkKey(0) when a press on start is accepted; ACTION_UP submits only while
     * it is set.
     */
    private boolean okArmed;

    /**
     * actionType 0 is the press, which decides whether the start key is armed and highlighted; 1
     * is the release, which decides whether to submit. Other values do nothing.
     */
    private void handleOkKey(int actionType) {

        int x = 0;
        int y = 0;
        switch (actionType) {
            case 0:
                // Without confirmation, the key is always armed without checkMinLength. With
                // checkMinLength it is armed only when minBound is 0 or the input has reached
                // minBound.
                if (!settingsInstance.confirmationEnabled) {
                    if (!checkMinLength) {
                        highlightRect = startButtonRect;
                        okArmed = true;
                        buttonSelected = true;
                    } else {
                        // If we don't have a min length we can downright highlight
                        if (minBound == 0) {
                            highlightRect = startButtonRect;
                            okArmed = true;
                            buttonSelected = true;
                        } else {
                            if (inputLength >= minBound) {
                                highlightRect = startButtonRect;
                                okArmed = true;
                                buttonSelected = true;
                            } else
                                clearSelection();
                        }
                    }
                } else {

                    // The counts are read only when confirmation is enabled, since only those
                    // rules compare them.
                    x = viewModel.getCount(0);
                    y = viewModel.getCount(1);

                    if (checkMinLength) {
                        if (positionMode == 0) {
                            if (minBound == 0) {
                                highlightRect = startButtonRect;
                                okArmed = true;
                                buttonSelected = true;
                            } else {
                                if (inputLength >= minBound) {
                                    highlightRect = startButtonRect;
                                    okArmed = true;
                                    buttonSelected = true;
                                } else
                                    clearSelection();
                            }

                        } else {
                            if (minBound == 0) {
                                highlightRect = startButtonRect;
                                okArmed = true;
                                buttonSelected = true;
                            } else {
                                if (inputLength >= minBound) {
                                    highlightRect = startButtonRect;
                                    okArmed = true;
                                    buttonSelected = true;
                                } else
                                    clearSelection();
                            }

                            // Example in mode 1 with minBound 4 and inputLength 4: counts 3 and 2
                            // undo the arming just done, so the release submits nothing.
                            if (x != y) {
                                clearSelection();
                            }
                        }
                    } else {
                        // Without checkMinLength, mode 0 always arms and other modes arm
                        // only while the counts are equal.
                        if (positionMode == 0) {
                            highlightRect = startButtonRect;
                            okArmed = true;
                            buttonSelected = true;
                        } else {
                            if (x == y) {

                                highlightRect = startButtonRect;
                                okArmed = true;
                                buttonSelected = true;
                            } else {
                                clearSelection();
                            }
                        }
                    }
                }
                break;
            case 1:
                // Read afresh on release, so they reflect any change since the press.
                x = viewModel.getCount(0);
                y = viewModel.getCount(1);

                // With confirmation, mode 0 resets the view model and reports only on the
                // auto-submit path, that is, without a start key and with a full fixed-length
                // entry. Other modes report a full fixed-length entry only when the counts are
                // equal, and always report a variable-length one. Without confirmation, the step
                // always reports.
                if (settingsInstance.confirmationEnabled) {
                    // Example in mode 1 with minBound and maxBound 4 and inputLength 4: counts 4
                    // and 4 submit, counts 4 and 3 do not.
                    if (positionMode == 0) {
                        // Reset keypad
                        viewModel.clear();
                        if (!includeStartButton && inputLength == minBound && maxBound == minBound) {
                            submit();
                        }
                    } else if (inputLength == minBound && maxBound == minBound) {
                        if (x == y) {
                            submit();
                        }
                    } else {
                        submit();
                    }
                } else {
                    submit();
                }
                // The selection and arming end after each release, submitted or not.
                clearSelection();
                break;
        }
    }

    /**
     * Clears the highlight and the armed start key together, so ACTION_UP cannot submit
     * afterwards.
     */
    private void clearSelection() {
        buttonSelected = false;
        okArmed = false;
    }

    /**
     * Sends -10 and plays a key tap; without a listener neither happens.
     */
    private void submit() {
        if (positionListener != null) {
            positionListener.onPositionChanged(-10, positionMode);
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }

    /**
     * The only way inputLength and positionMode change; invalidate asks for a draw, which paints
     * only if redrawPending is set.
     */
    public final void setState(int mode, int inputLength) {
        positionMode = mode;
        this.inputLength = inputLength;
        invalidate();
    }

    /**
     * Scale from dp to pixels, used for line width, text size, insets and the 30 dp cell minimum.
     */
    private void getDeviceDensity() {
        pixelDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Shrinks a grid of rows by columns toward the cells actually needed.
     * The characters plus one or two reserved cells are counted by the same rule as
     * includeStartButton. Example: 10 characters plus 2 in 5x5 leaves 13 spare, and dropping two
     * rows and then one column gives 3x4 = 12.
     */
    private void computeGridSize(int rows, int columns) {
        int availableChars = settingsInstance.allowedChars.size();
        // Reads the settings directly, but is the same rule as includeStartButton.
        if (settingsInstance.autoSubmit && settingsInstance.minLength == settingsInstance.maxLength) {
            // Only the backspace button takes a slot
            ++availableChars;
        } else {
            // Take up two buttons for the start and backspace button
            availableChars += 2;
        }
        int slotRows = rows;
        int slotCols = columns;
        // Negative when the grid is too small; then neither block below changes the size and
        // decoyCount comes out negative.
        int extraButtons = slotRows * slotCols - availableChars;
        if (extraButtons >= slotRows) {
            // Drop whole rows while enough spare cells remain
            while (extraButtons - slotCols >= 0) {
                extraButtons -= slotCols;
                slotRows--;
            }
            // Then drop columns with the spare cells left
            while ((extraButtons -= slotRows) >= 0) {
                slotCols--;
            }
        }

        // Apply the same estimation logic to the columns
        extraButtons = slotRows * slotCols - availableChars;
        // Example: 6 rows, 3 columns and 14 needed leave 4 spare, too few for the first block;
        // here one row of 3 goes, giving 5 by 3 and a decoyCount of 1.
        if (extraButtons >= slotCols) {
            while (extraButtons - slotRows >= 0) {
                extraButtons -= slotRows;
                slotCols--;
            }
            while ((extraButtons -= slotCols) >= 0) {
                slotRows--;
            }
        }

        gridRows = slotRows;
        gridCols = slotCols;
        // The spare cells in the final grid, which the constructor fills with placeholders.
        decoyCount = slotRows * slotCols - availableChars;

    }


    /**
     * Shuffles only when randomizeKeys is set, otherwise the identity mapping stays.
     */
    private void shuffleGrid() {
        if (settingsInstance.randomizeKeys) {
            Entropy.init();
            // Random is seeded from SecureRandom plus randomSeed, so each view gets its own order.
            seed = new SecureRandom().nextLong() + settingsInstance.randomSeed;
            // The java.util Random is seeded with the combined value; only the seed comes from
            // SecureRandom.
            Random random = new Random();
            random.setSeed(seed);

            ArrayList<Integer> indexes_list = new ArrayList<>();

            int i;
            int j;


            // Create list of number and shuffle it
            for (i = 0; i < settingsInstance.allowedChars.size(); i++)
                indexes_list.add(i, i);

            // Fisher-Yates shuffle
            for (i = indexes_list.size() - 1; i > 0; i--) {
                // j is drawn from 0 to i inclusive, which gives every order the same chance for a
                // uniform generator.
                j = random.nextInt(i + 1);
                Integer temp = indexes_list.get(j);
                indexes_list.set(j, indexes_list.get(i));
                indexes_list.set(i, temp);
            }

            // Transfer shuffled indexes to the map
            for (i = 0; i < settingsInstance.allowedChars.size(); i++) {
                // Each key ordinal gets the shuffled character index, placeholders included.
                buttonToPositionMap.put(i, indexes_list.get(i));
            }
        }
    }


    /**
     * Checks run in order and the first failure sets layoutErrorMessage; when all pass it stays
     * keyboardDisplayError.
     */
    private boolean checkLayout() {
        layoutErrorMessage = Messages.keyboardDisplayError;
        boolean valid = false;
        if (settingsInstance.allowedChars == null) {
            layoutErrorMessage = Messages.noCharactersError;
        } else if (decoyKeys ? (decoyCount > 0 && settingsInstance.allowedChars.size() - decoyCount > 36) : (settingsInstance.allowedChars.size() > 36)) {
            layoutErrorMessage = Messages.keysLimitError;
        } else if (settingsInstance.columns == 0) {
            layoutErrorMessage = Messages.columnsZeroError;
        } else if (settingsInstance.rows == 0) {
            layoutErrorMessage = Messages.rowsZeroError;
        } else if (settingsInstance.columns <= 1) {
            layoutErrorMessage = Messages.columnCountTooSmallError;
        } else if (settingsInstance.lineWidth > 10) {
            layoutErrorMessage = Messages.buttonSpacingError;
        } else if (settingsInstance.maxLength <= 0) {
            layoutErrorMessage = Messages.maxInputValueMinOneError;
        } else if (settingsInstance.maxLength > 16) {
            layoutErrorMessage = Messages.maxInputLengthError;
        } else if ((includeStartButton ?
                settingsInstance.allowedChars.size() > settingsInstance.rows * settingsInstance.columns - 2
                : settingsInstance.allowedChars.size() > settingsInstance.rows * settingsInstance.columns - 1)) {
            // Example: a 3 by 3 grid takes at most 7 characters with a start key and 8 without.
            layoutErrorMessage = Messages.tooManyCharactersError;
        } else if (settingsInstance.minLength > settingsInstance.maxLength) {
            layoutErrorMessage = Messages.maxBelowMinError;
        } else {
            valid = true;
        }

        // Widths or height are too thin, try to fit the characters into fewer slots
        if (valid && settingsInstance.columns != 0 && settingsInstance.rows != 0
                && (viewHeight / settingsInstance.rows < 30 * pixelDensity
                || viewWidth / settingsInstance.columns < 30 * pixelDensity
                || viewWidth / settingsInstance.rows < 30 * pixelDensity
                || viewHeight / settingsInstance.columns < 30 * pixelDensity)) {

            // Fit grid to screen sizes if too tiny
            valid = fitGridToScreen();
            if (!valid) {
                layoutErrorMessage = Messages.buttonSizeError;
            }
        }

        // When the refit succeeds the grid is already sized and gridFitted tells start to keep it.
        return valid;
    }

    /**
     * Works from the whole display size rather than the view size. cellsPerSide is how many 30 dp
     * cells fit along the shorter side and becomes the row count, and slotsCount is the column
     * count needed, rounded up. Example: density 2 and a 720 by 1280 display give 12, and 20
     * characters plus 2 need 2 columns, which computeGridSize(12, 2) trims to 11 by 2.
     */
    private boolean fitGridToScreen() {
        Activity activity = (Activity) context;

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        //noinspection deprecation

        int windowWidth = display.getWidth();
        //noinspection deprecation

        int windowHeight = display.getHeight();
        // Determine max number of rows and columns possible
        int maxRows = Math.min((int) (windowWidth / (30 * pixelDensity)), (int) (windowHeight / (30 * pixelDensity)));

        int keyCount = settingsInstance.allowedChars.size();
        int cellsPerSide = Math.min((int) (windowHeight / (30 * pixelDensity)), (int) (windowWidth / (30 * pixelDensity)));
        int remaining;
        if (includeStartButton) {
            remaining = keyCount + 2; // Accounts for start and backspace buttons
        } else {
            remaining = keyCount + 1; // Accounts for the backspace button only
        }

        int slotsCount;

        if (remaining % cellsPerSide == 0) {
            slotsCount = remaining / cellsPerSide;
        } else {
            slotsCount = (remaining / cellsPerSide) + 1;
        }

        // maxRows holds the same value as cellsPerSide, so the refit fails only when more columns
        // than that are needed.
        if (slotsCount <= maxRows) {
            computeGridSize(cellsPerSide, slotsCount);
            gridFitted = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A vertical gradient from textGray at the cell top to subTextGray at its bottom; onDraw uses
     * it for cells that cannot be used now.
     */
    private Shader makeActiveGradient(Rect rect) {

        return new LinearGradient(
                // x0, y0, x1, y1
                0, rect.top, 0, rect.bottom,
                settingsInstance.textGray, settingsInstance.subTextGray,
                Shader.TileMode.CLAMP);
    }

    /**
     * A vertical gradient from dividerDark to borderGray, used for the plain background of every
     * cell and for real keys among placeholders.
     */
    private Shader makeInactiveGradient(Rect rect) {
        return new LinearGradient(
                // x0, y0, x1, y1
                0, rect.top, 0, rect.bottom,
                settingsInstance.dividerDark, settingsInstance.borderGray,
                Shader.TileMode.CLAMP);
    }

    private Bitmap makeMarkerBitmap(int color) {
        // The marker is a square half the smaller cell side, so 270 by 200 pixel cells give a 100
        // pixel marker.
        int viewWidth = Math.min(cellWidth, cellHeight);
        if (viewWidth == 0) {
            return null;
        }
        int gridsize = viewWidth / 2;
        int[] colorData = new int[gridsize * gridsize];
        // Fill background with transparent pixels
        for (int i = 0; i < colorData.length; i++) {
            colorData[i] = Color.TRANSPARENT;
        }

        // Arrow head: a triangle whose tip touches the left edge
        int centerX;
        boolean evenSize;
        // An even side has no middle column, so the head's right column is the left one of the two
        // middle columns.
        if (gridsize % 2 == 0) {
            centerX = gridsize / 2 - 1;
            evenSize = true;
        } else {
            centerX = gridsize / 2;
            evenSize = false;
        }
        int startX = centerX;
        int edgeX = startX;
        boolean widening = false;
        boolean tipRepeated = false;
        // Each row fills from startX to centerX, and edgeX moves one column left a row until it
        // reaches 0, then back right, drawing a triangle with its tip at the left edge. For
        // gridsize 5 the rows cover columns 2, 1-2, 0-2, 1-2 and 2.
        for (int row = 0; row < gridsize; row++) {
            for (; startX <= centerX; startX++) {
                colorData[row * gridsize + startX] = color;
            }
            if (edgeX == 0) {
                widening = true;
            }
            if (!widening) {
                edgeX--;
            } else {
                // An even sized head repeats its tip row once
                if (evenSize && edgeX == 0 && !tipRepeated) {
                    startX = 0;
                    tipRepeated = true;
                    continue;
                }
                edgeX++;
            }
            startX = edgeX;
        }

        // Arrow shaft right of the head
        int startY = gridsize / 4;
        // Covers rows gridsize/4 to gridsize/4 + gridsize/2, which stays below gridsize, and every
        // column right of centerX; for gridsize 4 that is rows 1 to 3, columns 2 and 3.
        for (int i = startY; i <= gridsize / 2 + startY; i++) {
            for (int j = centerX + 1; j < gridsize; j++)
                colorData[i * gridsize + j] = color;
        }

        Bitmap bitmap = Bitmap.createBitmap(gridsize, gridsize, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colorData, 0, gridsize, 0, 0, gridsize, gridsize);
        return bitmap;
    }

    /**
     * Replaces only pixels whose ARGB value exactly equals predefinedColor and returns a new
     * bitmap; the original is left as it is.
     */
    private static Bitmap recolorBitmap(Bitmap originalBitmap, int predefinedColor, int color) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        int[] colorData = new int[width * height];
        originalBitmap.getPixels(colorData, 0, width, 0, 0, width, height);
        Bitmap newBitmap = null;
        // getConfig can be null, and then ARGB_8888 is used.
        Bitmap.Config config = originalBitmap.getConfig();
        if (config != null) {
            newBitmap = Bitmap.createBitmap(width, height, config);
        } else {
            newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        for (int i = 0; i < colorData.length; i++) {
            int oldColor = colorData[i];
            if (oldColor == predefinedColor) {
                colorData[i] = color;
            }
        }
        newBitmap.setPixels(colorData, 0, width, 0, 0, width, height);
        return newBitmap;
    }

    /**
     * Starts at the preferred size and lowers it one step at a time until the text bounds fit in
     * half the cell height and half the cell width, never going below 6.
     */
    private static float fitTextSize(int boundedY, int boundedX, float preferedViewHeight, String text) {
        float testTextSize = preferedViewHeight;
        Paint testPaint = new Paint();
        Rect bounds = new Rect();
        testPaint.setTextSize(testTextSize);
        testPaint.getTextBounds(text, 0, text.length(), bounds);

        // Reduce steps if current text height is too large
        int maxHeight = boundedY - boundedY / 2;
        if (bounds.height() > maxHeight) {
            // The entry test uses > but the loop uses >=, so text exactly at the limit is kept,
            // while larger text shrinks until strictly below it.
            while (bounds.height() >= maxHeight && testTextSize > 6) {
                testTextSize -= 1;
                testPaint.setTextSize(testTextSize);
                testPaint.getTextBounds(text, 0, text.length(), bounds);
            }
        }

        // Reduce steps if current text width is too large
        int maxWidth = boundedX - boundedX / 2;
        // Width is checked after height with the already reduced size, so the result meets both
        // limits unless the floor of 6 stops it.
        if (bounds.width() > maxWidth) {
            while (bounds.width() >= maxWidth && testTextSize > 6) {
                testTextSize -= 1;
                testPaint.setTextSize(testTextSize);
                testPaint.getTextBounds(text, 0, text.length(), bounds);
            }
        }

        return testTextSize;
    }
}
