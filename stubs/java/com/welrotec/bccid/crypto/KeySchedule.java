// Stand-in for a piece of the Bccid library that is not in this repository: the key schedule
// BlowfishCipher reads. Its hidden tables are not here and are not rebuilt; nothing sets current.
package com.welrotec.bccid.crypto;

final class KeySchedule
{
    static KeySchedule current;
    int[][] sBoxes;
}
