/*
 * Turns an MFLAG number and its new state into a numeric event code. Flags 0–3 and 6 count up from
 * baseMFLAG1, flags 4, 5 and 7 count up from baseMFLAG2. A cleared flag adds that group's offset
 * to the code. Any other flag number gives -1.
 */
package ru.melnonor.bin2.history.mflag;

public class Codes {

    public final static int objectConnected = 6553;
    public final static int objectDisconnected = 6563;

    public final static int baseMFLAG1 = 999037;
    public final static int baseMFLAG2 = 999048;
    public final static int baseMFLAG1_ADD = 5;
    public final static int baseMFLAG2_ADD = 4;

    /**
     * For example, flag 5 set gives 999048 + 1 = 999049, and flag 5 cleared gives 999049 + 4 =
     * 999053. Flag 6 set gives 999037 + 4 = 999041, and cleared gives 999046.
     */
    public static final int getFlagCodeByNum(int flagNumber, boolean on) {
        int base = -1;
        int add = 0;

        switch (flagNumber) {
            case 0:
                base = baseMFLAG1;
                add = baseMFLAG1_ADD;
                break;

            case 1:
                base = baseMFLAG1 + 1;
                add = baseMFLAG1_ADD;
                break;

            case 2:
                base = baseMFLAG1 + 2;
                add = baseMFLAG1_ADD;
                break;

            case 3:
                base = baseMFLAG1 + 3;
                add = baseMFLAG1_ADD;
                break;

            case 4:
                base = baseMFLAG2;
                add = baseMFLAG2_ADD;
                break;

            case 5:
                base = baseMFLAG2 + 1;
                add = baseMFLAG2_ADD;
                break;

            case 6:
                base = baseMFLAG1 + 4;
                add = baseMFLAG1_ADD;
                break;

            case 7:
                base = baseMFLAG2 + 2;
                add = baseMFLAG2_ADD;
                break;

            // An unknown flag number returns here, before the offset is added, so -1 comes back
            // whether the flag is on or off.
            default:
                return -1;
        }

        // codes for a cleared flag follow the "set" codes at a fixed offset
        if (!on)
            base += add;

        return base;
    }

}
