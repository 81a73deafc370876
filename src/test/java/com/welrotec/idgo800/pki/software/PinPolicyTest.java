/*
 * Checks the result codes of PinPolicy.CheckPinPolicy for length, character sets, repetitions,
 * sequences and history, setting one policy field at a time on a fresh policy.
 */
package com.welrotec.idgo800.pki.software;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PIN rules the software card checks a new PIN against, each rule after the default policy
 * (4 to 255 characters, anything else allowed).
 */
@RunWith(RobolectricTestRunner.class)
public class PinPolicyTest {

    /**
     * Passes false as the second argument; the history test passes true instead and sees accepted
     * PINs recorded.
     */
    private static byte check(PinPolicy policy, String pin) {
        return policy.CheckPinPolicy(pin.getBytes(), false);
    }

    @Test
    public void lengthAndCharacterClasses() {
        PinPolicy policy = new PinPolicy((byte) 1, true);
        assertEquals(PinPolicy.ERR_PIN_OK, check(policy, "0000"));
        assertEquals(PinPolicy.ERR_PIN_TOO_SHORT, check(policy, "000"));
        // 256 bytes, one more than the 255 the default policy allows.
        assertEquals(PinPolicy.ERR_PIN_TOO_LONG, policy.CheckPinPolicy(new byte[256], false));

        policy._charSet = 1; // digits only
        policy.Refresh();
        assertEquals(PinPolicy.ERR_PIN_CHARSET, check(policy, "12a4"));
        assertEquals(PinPolicy.ERR_PIN_OK, check(policy, "1294"));

        policy = new PinPolicy((byte) 1, true);
        policy._mandatoryCharSet = 0x02; // an upper-case letter
        assertEquals(PinPolicy.ERR_PIN_MANDATORY_CHARSET, check(policy, "abcd"));
        assertEquals(PinPolicy.ERR_PIN_OK, check(policy, "abCd"));
    }

    @Test
    public void repetitionsAndSequences() {
        PinPolicy policy = new PinPolicy((byte) 1, true);
        policy._maxSequence = 3;
        // With _maxSequence 3 the ascending run 1234 of four is refused, while 1235 stops the run
        // at three.
        assertEquals(PinPolicy.ERR_PIN_MAX_SEQUENCE, check(policy, "1234"));
        assertEquals(PinPolicy.ERR_PIN_OK, check(policy, "1235"));

        policy = new PinPolicy((byte) 1, true);
        policy._maxAdjacent = 2;
        // Three equal neighbours exceed _maxAdjacent 2 and two pass, until _isAdjacentAllowed is
        // false, which refuses the same aabx.
        assertEquals(PinPolicy.ERR_PIN_MAX_ADJACENT, check(policy, "aaab"));
        assertEquals(PinPolicy.ERR_PIN_OK, check(policy, "aabx"));
        policy._isAdjacentAllowed = false;
        assertEquals(PinPolicy.ERR_PIN_ADJACENT, check(policy, "aabx"));

        policy = new PinPolicy((byte) 1, true);
        policy._complexity2 = 2;
        // The two strings differ only by a third 1.
        assertEquals(PinPolicy.ERR_PIN_COMPLEXITY_2, check(policy, "1a1b1"));
        assertEquals(PinPolicy.ERR_PIN_OK, check(policy, "1a1b"));

        policy = new PinPolicy((byte) 1, true);
        policy._complexity1 = 1;
        // The two strings differ only in the last character, which in aabb repeats b.
        assertEquals(PinPolicy.ERR_PIN_COMPLEXITY_1, check(policy, "aabb"));
        assertEquals(PinPolicy.ERR_PIN_OK, check(policy, "aabc"));
    }

    @Test
    public void anAcceptedPinIsKeptInTheHistory() {
        PinPolicy policy = new PinPolicy((byte) 1, true);
        policy._historyNb = 1;
        assertEquals(PinPolicy.ERR_PIN_OK, policy.CheckPinPolicy("2468".getBytes(), true));
        assertEquals(PinPolicy.ERR_PIN_HISTORY, policy.CheckPinPolicy("2468".getBytes(), true));
        // With _historyNb 1 the history holds one PIN: 2468 repeated is refused, 1357 then
        // replaces it, and 2468 passes again.
        assertEquals(PinPolicy.ERR_PIN_OK, policy.CheckPinPolicy("1357".getBytes(), true));
        assertEquals(PinPolicy.ERR_PIN_OK, policy.CheckPinPolicy("2468".getBytes(), true));
    }
}
