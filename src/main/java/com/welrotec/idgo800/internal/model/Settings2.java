package com.welrotec.idgo800.internal.model;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrotec.idgo800.internal.common.Alignment;

import java.util.ArrayList;

/**
 * The secure keypad's settings: one instance, written by UIActivity before it starts the keypad
 * and read by SecureKeypadFragment and the grid views.
 */
public final class Settings2 {

    private static final Settings2 instance = new Settings2();

    public static Settings2 getInstance() {
        return instance;
    }

    // Keys
    /** The characters of the keys. */
    public ArrayList<Character> allowedChars;
    /** Shuffle the keys. */
    public boolean showDivider;
    /** Added to the SecureRandom seed of the shuffle. */
    public long timeout;
    /** Fill the empty cells with decoy keys. */
    public boolean useWideLayout;
    /** Leave out the OK key when the length is fixed (min == max): the PIN is sent when full. */
    public boolean showShadow;
    /** Add the delete key. */
    public boolean showFrame = true;
    /** Highlight the pressed key. */
    public boolean showTitle = true;
    /** Two fields: the PIN and its confirmation. */
    public boolean isCancelable;
    public boolean vibrate;
    public boolean useRandomSeed;

    // Lengths and grid
    /** Minimum PIN length. */
    public int borderWidth = 4;
    /** Maximum PIN length (at most 16). */
    public int blurRadius = 16;
    /** Rows of the grid. */
    public int cornerRadius = 4;
    /** Columns of the grid. */
    public int innerRadius = 3;
    public int keyboardType;
    public int indexLength = 1;

    // Texts
    /** Prompt of the PIN field. */
    public String hint = "";
    /** Prompt of the confirmation field. */
    public String titleText = "";
    public Alignment labelAlignment = Alignment.CENTER;
    /** Text size (dp) of the field prompts. */
    public float margin = 16;
    /** Text size (dp) of the field contents. */
    public float itemHeight = 20;
    /** Text size (dp) of the grid keys. */
    public float buttonHeight = 24;

    // Colours
    public int lineWidth = 1;
    public int frameColor = Color.GRAY;
    public int buttonColor = Color.BLACK;
    public int buttonTextColor = Color.WHITE;
    public int hintColor = Color.DKGRAY;
    public int textColor = Color.BLACK;
    public int dividerColor = Color.GRAY;
    public int highlightColor = Color.WHITE;
    public int highlightGray = Color.LTGRAY;
    public int titleColor = Color.BLUE;
    public int backgroundColor = Color.WHITE;
    public int textGray = Color.GRAY;
    public int subTextGray = Color.LTGRAY;
    public int dividerDark = Color.DKGRAY;
    public int borderGray = Color.GRAY;
    public int titleBlue = Color.BLUE;
    public int dividerBlue = Color.CYAN;

    // Images and opacity
    public Bitmap overlayBitmap;
    public Bitmap logoBitmap;
    public float scale = 1f;
    public float minAlpha = 1f;
    public float maxAlpha = 1f;

    // Dialog size
    /** Full-screen keypad: shown as a dialog over the frame. */
    public boolean scaleToScreen;
    public float dialogWidth;
    public float dialogHeight;
    public double widthFactor = 1d;
    public double heightFactor = 1d;

    private Settings2() {
    }

    public void setPrompt(String prompt) {
        hint = prompt;
    }

    public void setCharacters(ArrayList<Character> chars) {
        allowedChars = chars;
    }

    /** Sets the keys, and as many rows as they need with the OK and delete keys. */
    public void setKeyValues(ArrayList<Character> chars) {
        allowedChars = chars;
        cornerRadius = (chars.size() + 2 + innerRadius - 1) / innerRadius;
    }

    public void setKeyboardType(int type) {
        keyboardType = type;
    }

    public void setIndexLength(int length) {
        indexLength = length;
    }

    public void setRandomSeed(long seed) {
        timeout = seed;
    }

    public void setDialogWidth(float width) {
        dialogWidth = width;
    }

    public void setDialogHeight(float height) {
        dialogHeight = height;
    }

    public void useDefaultLayout() {
        labelAlignment = Alignment.CENTER;
        useWideLayout = false;
        showShadow = false;
        showFrame = true;
        showTitle = true;
        widthFactor = 1d;
        heightFactor = 1d;
    }

    public void useDefaultKeySize() {
        buttonHeight = 24;
    }

    public void useDefaultKeyBackground() {
        buttonColor = Color.BLACK;
    }

    public void useDefaultKeyPressedBackground() {
        highlightColor = Color.WHITE;
    }

    public void useDefaultKeyTextColor() {
        buttonTextColor = Color.WHITE;
    }

    public void useDefaultKeyTextSize() {
        itemHeight = 20;
    }

    public void useDefaultBackground() {
        backgroundColor = Color.WHITE;
        overlayBitmap = null;
        logoBitmap = null;
    }

    public void useDefaultTitleColor() {
        titleColor = Color.BLUE;
    }

    public void useDefaultPromptColor() {
        textColor = Color.BLACK;
        hintColor = Color.DKGRAY;
    }

    public void useDefaultInputColor() {
        highlightGray = Color.LTGRAY;
    }

    public void useDefaultButtonColor() {
        frameColor = Color.GRAY;
    }

    public void useDefaultButtonTextColor() {
        buttonTextColor = Color.WHITE;
    }

    public void useDefaultBorder() {
        dividerColor = Color.GRAY;
        lineWidth = 1;
    }

    public void useDefaultFont() {
        margin = 16;
    }

    public void useDefaultPadding() {
        scale = 1f;
    }

    public void useDefaultMargin() {
        minAlpha = 1f;
        maxAlpha = 1f;
    }
}
