/*
 * Holds the user-facing texts of the keypad as public static String fields. They are not final, so
 * any caller can reassign one at runtime, and every later read sees the new text. Most are error
 * messages describing a rejected setting or a failed display, while a few are captions or names.
 * Nothing in this class checks a value; it only stores the texts.
 */
package com.welrotec.idgo800.internal.common;

@SuppressWarnings("WeakerAccess")
public final class Messages {

    public static String dialogWidthRatioError = "Dialog width to screen ratio must be greater than 0";
    public static String dialogHeightRatioError = "Dialog height to Screen ratio must be greater than 0";
    /**
     * These two are not error texts: one is a button caption and the other is a library name.
     */
    public static String okButtonText = "OK";
    public static String libraryName = "ExampleSecureKeypadLibrary";
    public static String enterKeysPrompt = "Please enter the keys.";
    public static String tooManyCharactersError = "There are more character keys than keypad buttons. Please make sure to configure enough keypad buttons to associate with all the characters.";
    public static String maxBelowMinError = "Maximum input value should be greater than or equal to minimum input value.";
    public static String noCharactersError = "No characters to display.";
    public static String columnsZeroError = "Columns cannot be zero.";
    public static String rowsZeroError = "Rows cannot be zero.";
    public static String columnCountTooSmallError = "Number of columns. should be greater than 1.";
    /**
     * The texts from here down quote numeric limits: at most 36 keys, spacing under 10, input
     * length up to 16, seeds from 0 to 9999, and button space from 1 to 8.
     */
    public static String keysLimitError = "Keys cannot be more than 36.";
    public static String buttonSpacingError = "Button spacing should be less than 10.";
    public static String maxInputLengthError = "Maximum input length is more than 16.";
    public static String maxInputValueMinOneError = "Maximum input value should be greater than or equal to 1.";
    public static String buttonSizeError = "Button size is less than standard size.";
    public static String keypadInterruptedError = "Keypad interrupted.";
    public static String keyboardDisplayError = "Keyboard cannot be displayed.";
    public static String seedRangeError = "Seed value cannot be less than zero or greater than 9999.";
    public static String buttonSpaceRangeError = "Button space value can't be less than one or greater than eight.";
    /**
     * These texts reject a null label, zero rows or columns, and non-positive font sizes or keypad
     * dimensions.
     */
    public static String labelNullError = "Label text cannot be null.";
    public static String rowCountZeroError = "Number of rows can't be zero.";
    public static String columnCountRequiredError = "Number of columns should be greater than 1.";
    public static String minInputLengthError = "Minimum input length can't be less than zero or greater than sixteen.";
    public static String labelFontSizeError = "Label font size can't be zero  or less.";
    public static String textFontSizeError = "Text font size can't be zero  or less.";
    public static String keypadWidthError = "Keypad width can't be less than or equal to zero.";
    public static String keypadHeightError = "Keypad height can't be less than or equal to zero.";
    public static String invalidColorError = "Invalid color integer value.";
}
