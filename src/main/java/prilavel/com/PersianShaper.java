/*
 * Rewrites a range of one-byte character codes in place into contextual forms, based on whether
 * the neighbouring codes join. shape walks left to right and derives two flags for each position:
 * prevJoins from the previous code, using isNeutral, and nextJoins from the following code, using
 * isSpecialChar. Those flags select one of three rewrites: joined on both sides, joined to the
 * next only, or joined to the previous only through toFinalForm. Every rewrite first maps the code
 * to a group value through formTable and switches on that value, so codes in one group share one
 * result. While shape runs, the array being shaped is held in the input field so that toFinalForm
 * can rewrite it.
 */
package prilavel.com;

public final class PersianShaper
{
    /**
     * Set by shape to the caller's own array, so shaping changes the caller's data rather than a
     * copy.
     */
    private byte[] input;
    /**
     * Holds 119 entries, one for each code from 0 to 0x76. That is why every lookup first requires
     * a code of at least 0 and below 0x77.
     */
    private byte[] formTable;

    public PersianShaper()
    {
        input = null;
        // base letter of each character code
        formTable =
                (new byte[]
                        {
                                0, 0, 35, 38, 4, 4, 4, 7, 7, 56, 10, 10, 12, 12, 65, 65, 67, 82, 93, 108, 20, 20, 20, 23, 23,
                                23, 26, 26, 28, 28, 30, 30, 30, 30, 34, 35, 35, 35, 38, 38, 38, 4, 42, 42, 42, 42, 7, 7, 48, 48, 48, 48, 52,
                                52, 52, 52, 56, 56, 56, 59, 59, 61, 61, 63, 63, 65, 65, 67, 67, 67, 70, 70, 70, 70, 74, 74, 74, 74, 78, 78,
                                78, 78, 82, 82, 82, 85, 85, 85, 85, 89, 89, 89, 89, 93, 93, 93, 96, 96, 96, 96, 100, 100, 100, 100, 104,
                                104, 104, 104, 108, 108, 108, 20, 23, 28, 28, 115, 116, 116, 116
                        });
    }

    // characters that do not join the following letter
    private static boolean isNeutral(byte c)
    {
        // shape applies this list only to the previous code, clearing prevJoins for the character
        // after it. The array is rebuilt on every call and searched linearly.
        byte[] neutrals = {
                0x22, 0x00, 0x01, 0x0a, 0x0b,
                0x3b, 0x3c, 0x0c, 0x0d, 0x3d,
                0x3e, 0x3f, 0x40, 0x1a, 0x1b,
                0x73};
        for(byte i=0; i < neutrals.length; i++)
        {
            if(neutrals[i] == c)
                return true;
        }
        return false;
    }

    // characters that do not join the preceding letter
    private static boolean isSpecialChar(byte c)
    {
        // shape applies this list only to the look-ahead code, clearing nextJoins for the
        // character before it. 0x73 is also in the neutral list, so it breaks joining on both
        // sides.
        byte[] t = {0x73};
        for(byte i = 0; i < t.length; i++)
        {
            if(t[i] == c)
                return true;
        }
        return false;
    }


    /**
     * Replaces input[pos] with the final-form code for its group. Groups with no case here, such
     * as 34, 115 or 116, leave the code unchanged. Both callers check 0 <= input[pos] < 0x77
     * first, which keeps the formTable index in range.
     */
    private void toFinalForm(int pos)
    {
        switch(formTable[input[pos]])
        {
            // Example: code 0x18 has table entry 23, so it becomes 0x70 here. In shape it becomes
            // 0x19 between joining neighbours and 0x18 when only the next code joins.
            case 23:
                input[pos] = (byte) 0x70;
                return;

            case 7:
                input[pos] = (byte) 0x2e;
                return;

            case 30:
                input[pos] = (byte) 0x1f;
                return;

            case 0:
                input[pos] = (byte) 0x1;
                return;

            case 85:
                input[pos] = (byte) 0x56;
                return;

            case 26:
                input[pos] = (byte) 0x1b;
                return;

            case 65:
                input[pos] = (byte) 0xe;
                return;

            case 108:
                input[pos] = (byte) 0x6d;
                return;

            case 20:
                input[pos] = (byte) 0x6f;
                return;

            case 61:
                input[pos] = (byte) 0x3e;
                return;

            case 63:
                input[pos] = (byte) 0x40;
                return;

            case 74:
                input[pos] = (byte) 0x4b;
                return;

            case 82:
                input[pos] = (byte) 0x53;
                return;

            case 78:
                input[pos] = (byte) 0x4f;
                return;

            case 10:
                input[pos] = (byte) 0xb;
                return;

            case 42:
                input[pos] = (byte) 0x2b;
                return;

            case 48:
                input[pos] = (byte) 0x31;
                return;

            case 52:
                input[pos] = (byte) 0x35;
                return;

            case 35:
                input[pos] = (byte) 0x24;
                return;

            case 93:
                input[pos] = (byte) 0x5e;
                return;

            case 96:
                input[pos] = (byte) 0x61;
                return;

            case 100:
                input[pos] = (byte) 0x65;
                return;

            case 104:
                input[pos] = (byte) 0x69;
                return;

            case 89:
                input[pos] = (byte) 0x5a;
                return;

            case 38:
                input[pos] = (byte) 0x27;
                return;

            case 59:
                input[pos] = (byte) 0x3c;
                return;

            case 56:
                input[pos] = (byte) 0x39;
                return;

            case 4:
                input[pos] = (byte) 0x29;
                return;

            case 67:
                input[pos] = (byte) 0x10;
                return;

            case 70:
                input[pos] = (byte) 0x47;
                return;

            case 12:
                input[pos] = (byte) 0xd;
                return;

            case 28:
                input[pos] = (byte) 0x71;
                return;

        }

    }

    /**
     * Shapes the first length codes in place. prevJoins tells whether the previous character joins
     * forward and nextJoins whether the next accepts a join. Codes at 0x77 or above, or negative,
     * are outside the table and never join or change.
     */
    public final void shape(byte[] codes, int length)
    {
        // The loop always runs at least once for length >= 2 and assigns prev, so this initial 0
        // is never read.
        int prev = 0;
        // A single code, or none, has no neighbour and stays as it is. Returning here also leaves
        // the input field unchanged.
        if(length <= 1)
            return;
        this.input = codes;

        // Example with length 3, where all three codes are in the table and none is neutral or
        // special: index 0 gets its next-only form, index 1 its both-sides form, and index 2 is
        // finished after the loop by toFinalForm.
        int i = 0;
        // The first code has no predecessor, so its previous side starts out unjoined.
        int prevJoins = 0;
        int next = 1;
        int nextJoins = 1;
        // Look-ahead for index 0: the second code blocks the join when it is outside the table or
        // is the special code.
        if(this.input[1] >= 0x77 || this.input[1] < 0 || isSpecialChar(this.input[1]))
             nextJoins = 0;
        // The look-ahead reads input[next] up to index length, so codes must hold at least one byte
        // beyond length.
        while(i < length - 1)
        {
            // Characters with no neighbour to join keep their isolated code, as do codes outside
            // the table.
            if((prevJoins != 0 || nextJoins != 0) && this.input[i] < 0x77)
            {
                // Groups 0, 10, 12, 26, 59, 61 and 63 map here to the same code that toFinalForm
                // gives them. Groups with no case, such as 34 or 115, fall to default and keep
                // their code.
                if(prevJoins == 1 && nextJoins == 1 && this.input[i] >= 0) // joined on both sides
                {
                    switch(this.formTable[this.input[i]])
                    {
                        case 116:
                            this.input[i] = (byte) 0x76;
                            break;

                        case 23:
                            this.input[i] = (byte) 0x19;
                            break;

                        case 7:
                            this.input[i] = (byte) 0x2f;
                            break;

                        case 4:
                            this.input[i] = (byte) 0x6;
                            break;

                        case 30:
                            this.input[i] = (byte) 0x21;
                            break;

                        case 65:
                            this.input[i] = 0x42;
                            break;

                        case 67:
                            this.input[i] = (byte) 0x45;
                            break;

                        case 82:
                            this.input[i] = (byte) 0x11;
                            break;

                        case 78:
                            this.input[i] = (byte) 0x51;
                            break;

                        case 10:
                            this.input[i] = (byte) 0xb;
                            break;

                        case 42:
                            this.input[i] = (byte) 0x2d;
                            break;

                        case 48:
                            this.input[i] = (byte) 0x33;
                            break;

                        case 52:
                            this.input[i] = (byte) 0x37;
                            break;

                        case 35:
                            this.input[i] = (byte) 0x25;
                            break;

                        case 93:
                            this.input[i] = (byte) 0x5f;
                            break;

                        case 96:
                            this.input[i] = (byte) 0x63;
                            break;

                        case 100:
                            this.input[i] = (byte) 0x67;
                            break;

                        case 104:
                            this.input[i] = (byte) 0x6b;
                            break;

                        case 89:
                            this.input[i] = (byte) 0x5c;
                            break;

                        case 38:
                            this.input[i] = (byte) 0x28;
                            break;

                        case 59:
                            this.input[i] = (byte) 0x3c;
                            break;

                        case 56:
                            this.input[i] = (byte) 0x3a;
                            break;

                        case 28:
                            this.input[i] = 0x72;
                            break;

                        case 108:
                            this.input[i] = 0x6e;
                            break;

                        case 74:
                            this.input[i] = (byte) 0x4d;
                            break;

                        case 12:
                            this.input[i] = (byte) 0xd;
                            break;

                        case 61:
                            this.input[i] = (byte) 0x3e;
                            break;

                        case 63:
                            this.input[i] = (byte) 0x40;
                            break;

                        case 70:
                            this.input[i] = (byte) 0x49;
                            break;

                        case 0:
                            this.input[i] = (byte) 0x1;
                            break;

                        case 85:
                            this.input[i] = (byte) 0x58;
                            break;

                        default:
                            break;

                        case 20:
                            this.input[i] = 0x16;
                            break;

                        case 26:
                            this.input[i] = (byte) 0x1b;
                            break;
                    }
                } else
                if(prevJoins == 0 && nextJoins == 1 && this.input[i] >= 0) // joined to the next letter only
                {
                    // Groups 0, 10, 12, 26, 59, 61 and 63 have no case in this table and keep
                    // their code. Group 116 has a case here and in the both-sides table but none
                    // in toFinalForm.
                    switch(this.formTable[this.input[i]])
                    {
                        case 23:
                            this.input[i] = (byte) 0x18;
                            break;

                        case 28:
                            this.input[i] = (byte) 0x1d;
                            break;

                        case 67:
                            this.input[i] = (byte) 0x44;
                            break;

                        case 4:
                            this.input[i] = (byte) 0x5;
                            break;

                        case 30:
                            this.input[i] = (byte) 0x20;
                            break;

                        case 65:
                            this.input[i] = 0x0f;
                            break;

                        case 74:
                            this.input[i] = (byte) 0x4c;
                            break;

                        case 85:
                            this.input[i] = (byte) 0x57;
                            break;

                        case 82:
                            this.input[i] = (byte) 0x54;
                            break;

                        case 78:
                            this.input[i] = (byte) 0x50;
                            break;

                        case 116:
                            this.input[i] = (byte) 117;
                            break;

                        case 108:
                            this.input[i] = (byte) 0x13;
                            break;

                        case 42:
                            this.input[i] = (byte) 0x2c;
                            break;

                        case 48:
                            this.input[i] = (byte) 0x32;
                            break;

                        case 52:
                            this.input[i] = (byte) 0x36;
                            break;

                        case 70:
                            this.input[i] = (byte) 0x48;
                            break;

                        case 89:
                            this.input[i] = (byte) 0x5b;
                            break;

                        case 93:
                            this.input[i] = (byte) 0x12;
                            break;

                        case 96:
                            this.input[i] = (byte) 0x62;
                            break;

                        case 100:
                            this.input[i] = (byte) 0x66;
                            break;

                        case 104:
                            this.input[i] = (byte) 0x6a;
                            break;

                        default:
                            break;

                        case 56:
                            this.input[i] = 0x9;
                            break;

                        case 20:
                            this.input[i] = 0x15;
                            break;

                        case 7:
                            this.input[i] = (byte) 0x8;
                            break;

                        case 38:
                            this.input[i] = (byte) 0x03;
                            break;

                        case 35:
                            this.input[i] = (byte) 0x02;
                            break;
                    }

                } else
                if(prevJoins == 1 && nextJoins == 0 && this.input[i] >= 0)
                    toFinalForm(i);
            }
            // Moves on by one: prev is the character just handled, i the current one and next the
            // look-ahead.
            prev = i;
            i = next;
            next++;

            // Both flags are recomputed from scratch for the new i. prevJoins comes from the code
            // at prev, which has already been shaped, so isNeutral sees its rewritten value.
            // nextJoins comes from the code at next, which is still unshaped.
            prevJoins = 1;
            nextJoins = 1;
            if(this.input[prev] >= 0x77 || this.input[prev] < 0 || isNeutral(this.input[prev]))
                prevJoins = 0;

            if(this.input[next] >= 0x77 || this.input[next] < 0 || isSpecialChar(this.input[next]))
               nextJoins = 0;

        }

        // After the loop, i is length - 1, the last code in the range. No successor inside the
        // range is considered, so it can only take its final form, and only when the already
        // shaped code before it is inside the table and not neutral.
        boolean joinsForward = true;
        if(this.input[prev] >= 0x77 || this.input[prev] < 0 || isNeutral(this.input[prev]))
            joinsForward = false;
        if(joinsForward && this.input[i] >= 0 && this.input[i] < 0x77)
            toFinalForm(i);
    }
}
