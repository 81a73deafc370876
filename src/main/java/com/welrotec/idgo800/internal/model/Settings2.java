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
    public boolean randomizeKeys;
    /** Added to the SecureRandom seed of the shuffle. */
    public long randomSeed;
    /** Fill the empty cells with decoy keys. */
    public boolean decoyKeys;
    /** Leave out the OK key when the length is fixed (min == max): the PIN is sent when full. */
    public boolean autoSubmit;
    /** The OK key waits until the input has the minimum length. */
    public boolean checkMinLength = true;
    /** Highlight the pressed key. */
    public boolean highlightPressedKey = true;
    /** Two fields: the PIN and its confirmation. */
    public boolean confirmationEnabled;
    public boolean vibrate;
    public boolean useRandomSeed;

    // Lengths and grid
    /** Minimum PIN length. */
    public int minLength = 4;
    /** Maximum PIN length (at most 16). */
    public int maxLength = 16;
    /** Rows of the grid. */
    public int rows = 4;
    /** Columns of the grid. */
    public int columns = 3;
    public int keyboardType;
    public int indexLength = 1;

    // Texts
    /** Prompt of the PIN field. */
    public String hint = "";
    /** Prompt of the confirmation field. */
    public String confirmationPrompt = "";
    public Alignment labelAlignment = Alignment.CENTER;
    /** Text size (dp) of the field prompts. */
    public float promptTextSize = 16;
    /** Text size (dp) of the field contents. */
    public float inputTextSize = 20;
    /** Text size (dp) of the grid keys. */
    public float keyTextSize = 24;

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
    public float backgroundOpacity = 1f;
    public float disabledOpacity = 1f;
    public float highlightOpacity = 1f;

    // Dialog size
    /** Full-screen keypad: shown as a dialog over the frame. */
    public boolean fullScreen;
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
        rows = (chars.size() + 2 + columns - 1) / columns;
    }

    public void setKeyboardType(int type) {
        keyboardType = type;
    }

    public void setIndexLength(int length) {
        indexLength = length;
    }

    public void setRandomSeed(long seed) {
        randomSeed = seed;
    }

    public void setDialogWidth(float width) {
        dialogWidth = width;
    }

    public void setDialogHeight(float height) {
        dialogHeight = height;
    }

    public void useDefaultLayout() {
        labelAlignment = Alignment.CENTER;
        decoyKeys = false;
        autoSubmit = false;
        checkMinLength = true;
        highlightPressedKey = true;
        widthFactor = 1d;
        heightFactor = 1d;
    }

    public void useDefaultKeySize() {
        keyTextSize = 24;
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
        inputTextSize = 20;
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
        promptTextSize = 16;
    }

    public void useDefaultPadding() {
        backgroundOpacity = 1f;
    }

    public void useDefaultMargin() {
        disabledOpacity = 1f;
        highlightOpacity = 1f;
    }
}
