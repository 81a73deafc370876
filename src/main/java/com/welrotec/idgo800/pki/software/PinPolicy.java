/*
 * Holds one PIN policy's settings, checks candidate PINs against them, and stores both the
 * settings and a history of accepted PINs. The settings are saved as tag-length-value records in
 * PublicSecureStorage under a key built from the policy id. The constructors either write
 * defaults, copy another policy, or read an existing record back. CheckPinPolicy runs its checks
 * in a fixed order and returns the first failing ERR_PIN code; when asked, it also records an
 * accepted PIN and rewrites the record. Refresh reconciles conflicting settings and builds the
 * forbidden-byte list from the charset bits, so a changed _charSet only takes effect after
 * Refresh.
 */
package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The fields are public and callers change them directly, but they are persisted only when
 * saveToStorage runs: from a constructor, from Refresh, or when CheckPinPolicy records history.
 */
public class PinPolicy {

    /**
     * Results of CheckPinPolicy: ERR_PIN_OK means every check passed, and each other value names
     * the first check that failed.
     */
    public static final byte ERR_PIN_OK = 0;
    public static final byte ERR_PIN_TOO_SHORT = 1;
    public static final byte ERR_PIN_TOO_LONG = 2;
    public static final byte ERR_PIN_CHARSET = 3;
    public static final byte ERR_PIN_MANDATORY_CHARSET = 4;
    public static final byte ERR_PIN_COMPLEXITY_1 = 5;
    public static final byte ERR_PIN_COMPLEXITY_2 = 6;
    public static final byte ERR_PIN_ADJACENT = 7;
    public static final byte ERR_PIN_HISTORY = 8;
    public static final byte ERR_PIN_MAX_SEQUENCE = 9;
    public static final byte ERR_PIN_MAX_ADJACENT = 10;

    /**
     * Identifies the stored record: it is written as tag 1 and forms the storage key, so id 3 is
     * kept under "_pp_3".
     */
    private byte policyId = 0;

    /**
     * Integer settings are stored as 4-byte values; on load a stored -1 is replaced by the default
     * that UpdateFromDefault also uses.
     */
    public int _maxAttempts;
    public int _minLen;
    public int _maxLen;
    /**
     * Bit masks of character classes as tested in CheckPinPolicy and Refresh: 0x01 digits, 0x02
     * upper case, 0x04 lower case, 0x08 ASCII space and punctuation, 0x10 bytes 0x80 and above,
     * 0x20 letters of either case.
     */
    public byte _charSet;
    public boolean _oneOfEachCharSet;
    public byte _mandatoryCharSet;
    /**
     * _complexity1 limits how many distinct characters may repeat; _complexity2 limits how often
     * any one character may occur, at most _complexity2 times.
     */
    public int _complexity1;
    public int _complexity2;
    public boolean _isAdjacentAllowed;
    /**
     * _maxSequence rejects runs of _maxSequence + 1 ascending byte values; _maxAdjacent limits the
     * run of repeats right after a character's first occurrence.
     */
    public int _maxSequence;
    public int _maxAdjacent;
    /**
     * Number of past PINs kept for reuse checks; 0 turns history off entirely.
     */
    public byte _historyNb;
    public boolean _isUnblock;
    public boolean _isSSO;
    /**
     * Byte values that CheckPinPolicy rejects outright; Refresh rebuilds the list from _charSet,
     * and null means nothing is forbidden.
     */
    public byte[] _forbiddenChars;
    /**
     * Past accepted PINs, oldest first; saved as records with tags starting at 0x20.
     */
    private ArrayList<byte[]> history = new ArrayList<>();

    /**
     * On the load path, a missing or malformed record is not reported: loadFromStorage catches the
     * error, so unread fields stay at zero, false or null and only policyId is set.
     */
    public PinPolicy(byte policyId, boolean useDefault) {
        // With useDefault the default values are applied and stored,
        // otherwise the policy is loaded from storage
        if (useDefault) {
            this.policyId = policyId;
            UpdateFromDefault();
            saveToStorage();
        } else {
            loadFromStorage(policyId);
        }
    }

    /**
     * The copy gets its own forbidden-byte array but starts with an empty history. It is saved at
     * once under the new id, replacing any record already stored there.
     */
    public PinPolicy(byte policyId, PinPolicy pinPolicy) {
        this.policyId = policyId;
        this._maxAttempts = pinPolicy._maxAttempts;
        this._minLen = pinPolicy._minLen;
        this._maxLen = pinPolicy._maxLen;
        this._charSet = pinPolicy._charSet;
        this._oneOfEachCharSet = pinPolicy._oneOfEachCharSet;
        this._mandatoryCharSet = pinPolicy._mandatoryCharSet;
        this._complexity1 = pinPolicy._complexity1;
        this._complexity2 = pinPolicy._complexity2;
        this._isAdjacentAllowed = pinPolicy._isAdjacentAllowed;
        this._maxSequence = pinPolicy._maxSequence;
        this._maxAdjacent = pinPolicy._maxAdjacent;
        this._historyNb = pinPolicy._historyNb;
        this._isUnblock = pinPolicy._isUnblock;
        this._isSSO = pinPolicy._isSSO;
        if (pinPolicy._forbiddenChars != null) {
            this._forbiddenChars = new byte[pinPolicy._forbiddenChars.length];
            ByteUtils.copy(pinPolicy._forbiddenChars, 0, this._forbiddenChars, 0, this._forbiddenChars.length);
        }
        saveToStorage();
    }

    /**
     * Each record is one tag byte, one length byte and the value; flags are written as 1 or 0. Any
     * exception is logged and swallowed, so callers cannot tell that a save failed.
     */
    private void saveToStorage() {
        try {
            ByteArrayOutputStream out;
            byte[] data;

            out = new java.io.ByteArrayOutputStream();

            // loadFromStorage matches each tag number written below to its own case, so a tag or
            // length changed here must be changed there too.
            out.write(1);
            out.write(1);
            out.write(policyId);

            out.write(2);
            out.write(4);
            out.write(ByteUtils.intToBytes(_maxAttempts));

            out.write(3);
            out.write(4);
            out.write(ByteUtils.intToBytes(_minLen));

            out.write(4);
            out.write(4);
            out.write(ByteUtils.intToBytes(_maxLen));

            out.write(5);
            out.write(1);
            out.write(_charSet);

            out.write(6);
            out.write(1);
            out.write(_oneOfEachCharSet ? 1 : 0);

            out.write(7);
            out.write(1);
            out.write(_mandatoryCharSet);

            out.write(8);
            out.write(4);
            out.write(ByteUtils.intToBytes(_complexity1));

            out.write(9);
            out.write(4);
            out.write(ByteUtils.intToBytes(_complexity2));

            out.write(10);
            out.write(1);
            out.write(_isAdjacentAllowed ? 1 : 0);

            out.write(11);
            out.write(4);
            out.write(ByteUtils.intToBytes(_maxSequence));

            out.write(12);
            out.write(4);
            out.write(ByteUtils.intToBytes(_maxAdjacent));

            out.write(13);
            out.write(1);
            out.write(_historyNb);

            out.write(14);
            out.write(1);
            out.write(_isUnblock ? 1 : 0);

            out.write(15);
            out.write(1);
            out.write(_isSSO ? 1 : 0);

            // The record is omitted when the list is null, which the loader leaves null.
            // write(int) keeps only the low 8 bits of the length; Refresh builds at most 224
            // bytes, so the length fits.
            if (_forbiddenChars != null) {
                out.write(16);
                out.write(_forbiddenChars.length);
                out.write(_forbiddenChars);
            }

            // Null entries are skipped without using up a tag, so tags stay consecutive. The
            // loader accepts tags 0x20 to 0x29.
            if (_historyNb > 0) {
                // History entries use consecutive tags starting at 0x20
                int historyTag = 32;
                byte historyCount = (byte) history.size();
                byte _idx_history;
                for (_idx_history = 0; _idx_history < historyCount; _idx_history++) {
                    if (history.get(_idx_history) != null) {
                        out.write(historyTag);
                        out.write(history.get(_idx_history).length);
                        out.write(history.get(_idx_history));
                        historyTag = (byte) (historyTag + 1);
                    }
                }
            }

            // End marker. When read back it becomes byte -1, so the loader reads no length for it.
            out.write(255);
            data = out.toByteArray();
            out.flush();
            out.close();
            // The key is "_pp_" followed by the id in decimal, matching the key used in
            // loadFromStorage.
            PublicSecureStorage.SetData("_pp_" + String.valueOf(this.policyId), data);
        } catch (Exception e) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PP", e.toString());
        }
    }

    /**
     * Reads records until the stream is empty; fields missing from the record keep their current
     * values. Any error (no data, short read, unknown tag) stops parsing, and fields already read
     * stay set.
     */
    private void loadFromStorage(byte policyId) {
        try {
            ByteArrayInputStream in;
            int nb;
            byte Tag;
            int len;
            byte[] data;
            byte[] buffer;

            buffer = PublicSecureStorage.GetData("_pp_" + String.valueOf(policyId));
            if (buffer == null)
                throw new NullPointerException("No data!");
            in = new java.io.ByteArrayInputStream(buffer);

            do {
                // read() gives -1 at end of stream, and the 255 end marker also casts to -1, so
                // both cases skip the length read.
                Tag = (byte) in.read();
                nb = 0;
                if (Tag != -1)
                    len = SystemUtils.absoluteValue(in.read());
                else
                    len = 0;
                // A zero-length record consumes nothing more and is skipped.
                if (len > 0) {
                    switch (Tag) {
                        // Single-byte cases read one byte and set nb to 1, so a stored length
                        // above 1 fails the check after the switch.
                        case 1: // policyid
                            this.policyId = (byte) in.read();
                            nb = 1;
                            break;
                        case 2: // max_attempts
                            data = new byte[len];
                            nb = in.read(data, 0, len);
                            _maxAttempts = ByteUtils.readInt(data, 0);
                            // A stored -1 stands for the default, here 5 attempts; the other
                            // 4-byte cases do the same with their own defaults.
                            if (this._maxAttempts == -1)
                                this._maxAttempts = 5;
                            break;
                        case 3: // min_len
                            data = new byte[len];
                            nb = in.read(data, 0, len);
                            _minLen = ByteUtils.readInt(data, 0);
                            if (this._minLen == -1)
                                this._minLen = 4;
                            break;
                        case 4: // max_len
                            data = new byte[len];
                            nb = in.read(data, 0, len);
                            _maxLen = ByteUtils.readInt(data, 0);
                            if (this._maxLen == -1)
                                this._maxLen = 255;
                            break;
                        case 5: // charSet
                            _charSet = (byte) in.read();
                            nb = 1;
                            break;
                        case 6: // oneOfEachCharSet
                            _oneOfEachCharSet = ByteUtils.toBoolean(in.read());
                            nb = 1;
                            break;
                        case 7: // mandatoryCharSet
                            _mandatoryCharSet = (byte) in.read();
                            nb = 1;
                            break;
                        case 8: // complexity_1
                            data = new byte[len];
                            nb = in.read(data, 0, len);
                            _complexity1 = ByteUtils.readInt(data, 0);
                            if (this._complexity1 == -1)
                                this._complexity1 = 255;
                            break;
                        case 9: // complexity_2
                            data = new byte[len];
                            nb = in.read(data, 0, len);
                            _complexity2 = ByteUtils.readInt(data, 0);
                            if (this._complexity2 == -1)
                                this._complexity2 = 255;
                            break;
                        case 10: // adjacent
                            _isAdjacentAllowed = ByteUtils.toBoolean(in.read());
                            nb = 1;
                            break;
                        case 11: // maxSequence
                            data = new byte[len];
                            nb = in.read(data, 0, len);
                            _maxSequence = ByteUtils.readInt(data, 0);
                            if (this._maxSequence == -1)
                                this._maxSequence = 255;
                            break;
                        case 12: // maxAdjacent
                            data = new byte[len];
                            nb = in.read(data, 0, len);
                            _maxAdjacent = ByteUtils.readInt(data, 0);
                            if (this._maxAdjacent == -1)
                                this._maxAdjacent = 255;
                            break;
                        case 13: // historyNb
                            _historyNb = (byte) in.read();
                            nb = 1;
                            break;
                        case 14: // isUnblock
                            _isUnblock = ByteUtils.toBoolean(in.read());
                            nb = 1;
                            break;
                        case 15: // isSSO
                            _isSSO = ByteUtils.toBoolean(in.read());
                            nb = 1;
                            break;
                        case 16: // forbidden_char
                            // The array is sized from the stored length, so it holds exactly the
                            // saved bytes.
                            _forbiddenChars = new byte[len];
                            nb = in.read(_forbiddenChars, 0, len);
                            break;
                        default:
                            // History entries are accepted for tags 0x20 to 0x29. Any other
                            // unknown tag leaves nb at 0, which aborts the load just below.
                            if (Tag >= 0x20 && Tag <= 0x29) {
                                buffer = new byte[len];
                                nb = in.read(buffer, 0, len);
                                history.add(buffer);
                            }
                            break;
                    }

                    // A read returning -1, 0 or fewer bytes than the length aborts the load. For
                    // example, a length of 4 with only 2 bytes left gives nb 2 and throws.
                    if (-1 == nb) throw new IOException("No more data to read for " + Tag + " : " + nb + " returned");
                    else {
                        if (nb == 0 || len > nb)
                            throw new IOException("Insufficient data read for " + Tag + " : " + nb + " returned");
                    }
                }
            }
            while ((in.available() > 0) && (Tag != 0xFF));
            in.close();
        } catch (Exception e) {
            // Restores the requested id, since tag 1 may not have been read before the failure.
            this.policyId = policyId;
        }
    }

    /**
     * Check order: length, history, forbidden bytes, then per character adjacency, ascending runs,
     * repeat counts and adjacent runs, then mandatory classes, then complexity1. When isHistory is
     * true, the PIN is both checked against history and recorded once accepted.
     */
    public byte CheckPinPolicy(byte[] pin, boolean isHistory) {
        boolean use_diffcase;
        boolean[] hasCharTypes = new boolean[6];
        int similarCharsCounter;
        // Number of distinct characters occurring more than once
        int repeatedCharsCounter;
        boolean similar;
        int sequenceCounter;
        int maxHasSequence;
        // Adjacent repetitions are only counted in the run directly following the character
        boolean inFirstRun;
        byte mandatoryCharSet;

        use_diffcase = false;

        // Both bounds are inclusive: with the defaults 4 and 255, lengths 4 through 255 pass.
        if (pin.length < this._minLen)
            return ERR_PIN_TOO_SHORT;

        if (pin.length > this._maxLen)
            return ERR_PIN_TOO_LONG;

        // Check history
        if (this._historyNb > 0 && isHistory) {
            // Exact byte comparison, made only with stored PINs of the same length.
            for (int i = 0; i < history.size(); i++) {
                if (pin.length == history.get(i).length) {
                    if (ByteUtils.equalRange(history.get(i), 0, pin, 0, pin.length))
                        return ERR_PIN_HISTORY;
                }
            }
        }

        // Check for forbidden char
        if (this._forbiddenChars != null) {
            // With the list Refresh builds, any byte outside the allowed classes returns
            // ERR_PIN_CHARSET before any later check runs.
            for (int j = 0; j < pin.length; j++) {
                for (int i = 0; i < _forbiddenChars.length; i++) {
                    if (pin[j] == _forbiddenChars[i])
                        return ERR_PIN_CHARSET;
                }
            }
        }

        // Three modes: oneOfEach requires every class in _charSet, otherwise _mandatoryCharSet
        // lists the required classes, and 0 turns the requirement off.
        if (this._oneOfEachCharSet) {
            use_diffcase = true;
            mandatoryCharSet = this._charSet;
        } else if (this._mandatoryCharSet == 0) {
            mandatoryCharSet = 0;
        } else {
            use_diffcase = true;
            mandatoryCharSet = this._mandatoryCharSet;
        }

        // Initialize hasCharTypes[]
        for (int i = 0; i < 6; i++){
            hasCharTypes[i] = false;
            // Classes that are not required start as found, so only required ones must be seen;
            // for example, mask 0x03 leaves only digits and upper case to find.
            if (((1 << i) != (mandatoryCharSet & (1 << i))) || (use_diffcase == false))
                hasCharTypes[i] = true;
        }

        similarCharsCounter = 0;
        repeatedCharsCounter = 0;
        for (int i = 0; i < pin.length; i++) {
            if (use_diffcase) {
                // Each required class is marked found at its first matching character and not
                // tested again.
                if (((mandatoryCharSet & 0x01) == 0x01) && (hasCharTypes[0] == false)) {
                    if ((pin[i] >= 0x30) && (pin[i] <= 0x39)) {
                        hasCharTypes[0] = true;
                    }
                }
                if (((mandatoryCharSet & 0x20) == 0x20) && (hasCharTypes[5] == false)) {
                    if (((pin[i] >= 0x41) && (pin[i] <= 0x5A)) || ((pin[i] >= 0x61) && (pin[i] <= 0x7A))) {
                        hasCharTypes[5] = true;
                    }
                }
                if (((mandatoryCharSet & 0x02) == 0x02) && (hasCharTypes[1] == false)) {
                    if ((pin[i] >= 0x41) && (pin[i] <= 0x5A)) {
                        hasCharTypes[1] = true;
                    }
                }
                if (((mandatoryCharSet & 0x04) == 0x04) && (hasCharTypes[2] == false)) {
                    if ((pin[i] >= 0x61) && (pin[i] <= 0x7A)) {
                        hasCharTypes[2] = true;
                    }
                }
                // These four ranges cover every printable ASCII byte that is neither digit nor
                // letter, plus space and 0x7F.
                if (((mandatoryCharSet & 0x08) == 0x08) && (hasCharTypes[3] == false)) {
                    if (((pin[i] >= 0x20) && (pin[i] <= 0x2F))
                            || ((pin[i] >= 0x3A) && (pin[i] <= 0x40))
                            || ((pin[i] >= 0x5B) && (pin[i] <= 0x60))
                            || ((pin[i] >= 0x7B) && (pin[i] <= 0x7F)))
                        hasCharTypes[3] = true;
                }
                if (((mandatoryCharSet & 0x10) == 0x10) && (hasCharTypes[4] == false)) {
                    // Java bytes are signed, so the mask is needed for 0x80 and above to compare
                    // as large.
                    if ((pin[i] & 0xFF) >= 0x80) {
                        hasCharTypes[4] = true;
                    }
                }
            }

            // When adjacency is not allowed, any two equal neighbours fail at once.
            if (this._isAdjacentAllowed == false && i > 0) {
                if (pin[i] == pin[i - 1])
                    return ERR_PIN_ADJACENT;
            }

            // CHECK sequence MAX
            sequenceCounter = 0;
            // Counts ascending steps starting at i, only when enough characters remain. With
            // _maxSequence 3, "1234" gives 3 steps and fails, while "123" passes; the default 255
            // with the length limit of 255 never triggers.
            if (((pin.length - i) > this._maxSequence)) {
                for (int sCnt = i + 1; sCnt <= (this._maxSequence + i); sCnt++) {
                    if (pin[sCnt] == pin[sCnt - 1] + 1)
                        sequenceCounter++;
                    else
                        break;
                }

                if (sequenceCounter >= this._maxSequence)
                    return ERR_PIN_MAX_SEQUENCE;
            }

            // Set when pin[i] appeared earlier, so each distinct value is counted only from its
            // first occurrence.
            similar = false;
            // Search similar
            for (int j = 0; j < i; j++) {
                if (pin[j] == pin[i]) {
                    similar = true;
                    break;
                }
            }

            if (similar == false) {
                // Search for same numbers
                similarCharsCounter = 0;
                maxHasSequence = 0;
                inFirstRun = true;
                // Counts later occurrences of the same byte. With _complexity2 2, "1x1y1" fails at
                // the third '1'.
                for (int j = i + 1; j < (pin.length); j++) {
                    if (pin[i] == pin[j]) {
                        similarCharsCounter++;
                        maxHasSequence++;
                        if (similarCharsCounter >= this._complexity2)
                            return ERR_PIN_COMPLEXITY_2;

                        // maxHasSequence counts only repeats in the run right after the first
                        // occurrence. With _maxAdjacent 2, "aaa" fails and "aab" passes, while in
                        // "abaaa" the later run is not checked.
                        if (this._isAdjacentAllowed == true && inFirstRun) {
                            if (maxHasSequence >= this._maxAdjacent)
                                return ERR_PIN_MAX_ADJACENT;
                        }
                    } else {
                        maxHasSequence = 0;
                        inFirstRun = false;
                    }
                }

                // Counts distinct characters that occur more than once.
                if (similarCharsCounter > 0)
                    repeatedCharsCounter++;

            }
        }

        // Checked only after the loop, so every per-character failure is reported before a missing
        // class.
        if (use_diffcase)
            if (!hasCharTypes[0] || !hasCharTypes[1] || !hasCharTypes[2] || !hasCharTypes[3] || !hasCharTypes[4] || !hasCharTypes[5])
                return ERR_PIN_MANDATORY_CHARSET;

        // With _complexity1 1 and adjacency allowed, "1212" repeats both '1' and '2', so 2 > 1
        // fails.
        if (repeatedCharsCounter > this._complexity1)
            return ERR_PIN_COMPLEXITY_1;

        if (isHistory) {
            if (this._historyNb > 0) {
                // When the history is full the oldest entry is dropped; the record is then
                // rewritten with the new PIN array appended.
                if (history.size() >= this._historyNb) {
                    history.remove(0);
                }
                history.add(pin);
                saveToStorage();
            }
        }

        return ERR_PIN_OK;
    }

    /**
     * Normalises the policy settings, clears the history and rebuilds the forbidden characters
     */
    public boolean Refresh() {
        byte[] temp;
        int idx;

        // 224 = 10 digits + 26 upper + 26 lower + 34 symbols + 128 high bytes, the largest list
        // the code below can build.
        temp = new byte[224];

        // Reset history
        try {
            // Only the in-memory list is cleared; the stored history is replaced when
            // saveToStorage runs at the end.
            history.clear();
        } catch (Exception e) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PP", e.toString());
        }

        // Filter CharSet
        if ((this._charSet & 0x20) == 0x20)
            this._charSet &= (~0x06);

        // Filter oneofeach
        if (this._oneOfEachCharSet)
            if (this._mandatoryCharSet != 0) this._mandatoryCharSet = 0;

        // Filter mandatorycharSet
        if ((this._mandatoryCharSet & 0x20) == 0x20)
            this._mandatoryCharSet &= (~0x06);

        // Filter charSet & mandatorycharSet
        if ((this._mandatoryCharSet & this._charSet) != this._mandatoryCharSet)
            this._mandatoryCharSet &= this._charSet;

        // Filter adjacent & maxadjacent
        if (!this._isAdjacentAllowed)
            this._maxAdjacent = 255;

        // With adjacency off, _maxAdjacent was just set to 255; otherwise it is capped at
        // _complexity2, so 10 and 3 give 3.
        if ((this._maxAdjacent > this._complexity2) && this._isAdjacentAllowed == true)
            this._maxAdjacent = this._complexity2;

        // Build forbidden char
        idx = 0;
        // Each class bit missing from _charSet, after the 0x20 filtering above, adds that class's
        // bytes. The default 31 adds none, so the list becomes null.
        if ((this._charSet & 0x01) != 0x01) {
            for (int i = 0, j = 0x30; i < 10; i++, j++)
                temp[i + idx] = (byte) j;
            idx += 10;
        } else
            idx = 0;

        // Upper-case letters are forbidden only when neither bit 0x02 nor bit 0x20 allows them;
        // lower case below follows the same rule with 0x04.
        if ((((this._charSet & 0x02) != 0x02) && ((this._charSet & 0x20) != 0x20))) {
            for (int i = 0, j = 0x41; i < 26; i++, j++)
                temp[idx + i] = (byte) j;
            idx += 26;
        }

        if ((((this._charSet & 0x04) != 0x04) && ((this._charSet & 0x20) != 0x20))) {
            for (int i = 0, j = 0x61; i < 26; i++, j++)
                temp[idx + i] = (byte) j;
            idx += 26;
        }

        // The same 34 symbol bytes that CheckPinPolicy counts as class 0x08, written in four
        // ranges.
        if ((this._charSet & 0x08) != 0x08) {
            for (int i = 0, j = 0x20; i < 16; i++, j++)
                temp[idx + i] = (byte) j;
            idx += 16;

            for (int i = 0, j = 0x3A; i < 7; i++, j++)
                temp[idx + i] = (byte) j;
            idx += 7;

            for (int i = 0, j = 0x5B; i < 6; i++, j++)
                temp[idx + i] = (byte) j;
            idx += 6;

            for (int i = 0, j = 0x7B; i < 5; i++, j++)
                temp[idx + i] = (byte) j;
            idx += 5;
        }

        // Bytes 0x80 through 0xFF; the int-to-byte cast turns them into negative Java bytes.
        if ((this._charSet & 0x10) != 0x10) {
            for (int i = 0, j = 0x80; i < 128; i++, j++)
                temp[idx + i] = (byte) j;
            idx += 128;
        }

        // For _charSet 0x01 the list holds 26 + 26 + 34 + 128 = 214 bytes.
        if (idx > 0) {
            _forbiddenChars = new byte[idx];
            ByteUtils.copy(temp, 0, _forbiddenChars, 0, _forbiddenChars.length);
        } else
            _forbiddenChars = null;

        // The normalised settings and the emptied history are saved; the method has no failing
        // path that returns false.
        saveToStorage();
        return true;
    }

    /**
     * Update Pin policy from default values
     */
    public void UpdateFromDefault() {
        // Defaults: lengths 4 to 255, charset 31 (all classes except 0x20), complexity and run
        // limits 255, history off and an empty history list.
        _maxAttempts = 5;
        _minLen = 4;
        _maxLen = SystemUtils.absoluteValue(255);
        _charSet = 31;
        _oneOfEachCharSet = false;
        _mandatoryCharSet = 0;
        _complexity1 = SystemUtils.absoluteValue(255);
        _complexity2 = SystemUtils.absoluteValue(255);
        _isAdjacentAllowed = true;
        _maxSequence = SystemUtils.absoluteValue(255);
        _maxAdjacent = SystemUtils.absoluteValue(255);
        _historyNb = 0;
        _isUnblock = true;
        _isSSO = false;
        _forbiddenChars = null;
        history = new ArrayList<>();
    }

}
