/*
 * Runs the equipment enhancement step of a MIDP game screen and builds the text that describes a
 * selected item. resolveAction does one of two things. It can combine an enhancement item (codes
 * 26 to 33) held in one of two equip slots with the item in the other slot, rolling nextRandom to
 * change that item's equipY value or its level code. Otherwise it moves the selected bag entry
 * into an empty equip slot. Level codes 10 to 24 and 25 to 39 form two parallel families in which
 * each code stands for a set of applied effects; isMeldable, matchesGroupA and matchesGroupB list
 * the codes that already carry a given effect. buildInfoText decodes the same level codes, from
 * arrays chosen by screenState, into dialogLines, and both methods share the equip, bag and cursor
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The fields below hold screen, cursor, equip and bag state that the two instance methods read and
 * overwrite in place; neither returns a value, and results surface through bossState,
 * menuHighlight, dialogLines and setMessage.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private String baseUrl = "http://portal.example/";
    private String accessCode = "000000000";
    private int selectedIndex;
    private byte direction;
    private int scrollY;
    private int cooldown = 20;
    private Sprite[] animators;
    private Image backgroundImage2;
    private int[] cellTypes;
    public static int musicVolume;
    private String[] menuLabels;
    /**
     * Indexed by levelTable[idx][1] in buildInfoText for item codes 1 to 25, so that column may
     * only hold 0, 1 or 2.
     */
    private static String[] categoryNames = { "Chi\u00ea\u0301n th\u00e2\u0300n", "Ma T\u00f4n",
            "Th\u00f4ng th\u01b0\u01a1\u0300ng" };
    /**
     * Indexed by levelTable[idx][2] in buildInfoText for item codes 26 and up, so that column may
     * only hold 0, 1 or 2 for those rows.
     */
    private static String[] equipmentNames = { "Vu\u0303 khi\u0301 \u0111\u0103\u0323c bi\u00ea\u0323t",
            "Pho\u0300ng cu\u0323 \u0111\u0103\u0323c bi\u00ea\u0323t", "Th\u00f4ng th\u01b0\u01a1\u0300ng" };
    /**
     * Receives screenState just before each setMessage call in resolveAction, and also on the
     * equip path, so the screen that was active when the outcome was decided stays recorded.
     */
    private byte bossState;
    /**
     * buildInfoText reads from different source arrays when this is 17, 81, 69, 57, 67 or 19; any
     * other value keeps the array the caller passed.
     */
    private static byte screenState;
    private Font textFont;
    private static String[] dialogLines;
    /**
     * Tier 0 to 4 derived from a level code; resolveAction resets it to 0 and buildInfoText
     * recomputes it before choosing effect lines.
     */
    private byte menuHighlight;
    /**
     * Bag entries are spread over three parallel arrays (item code, level code, equipY-like value)
     * addressed by bagIndex; a code of 0 or less marks an empty entry.
     */
    private static byte[] bagItems2;
    private static byte[] bagItemX;
    private static byte[] bagItemY;
    private byte[] heroTypes;
    private byte[] bonusFlags;
    private byte[] altSnapshot;
    /**
     * Parallel per-slot arrays for the two equip slots: item code (0 means empty), level code and
     * the equipY value; resolveAction clears all three together.
     */
    private byte[] equipItems;
    private byte[] equipLevels;
    private byte[] equipY;
    private byte[] saveBuf8;
    /**
     * Rows 0 and 1 address the equip slots; rows 2 and up address the bag, which changes both the
     * resolveAction path and the arrays buildInfoText reads.
     */
    private int cursorRow;
    private int bagIndex;
    private int bagOffset;
    /**
     * Four entries that stay null until assigned; buildInfoText reads actionSlots[2].count
     * whenever screenState is 19, so that entry must be set before then.
     */
    public static ActionSlot[] actionSlots = new ActionSlot[4];

    /**
     * Applies the enhancement item in one equip slot to the item in the other slot, or equips the
     * selected bag entry. Every refusal returns before anything is changed, so the enhancement
     * item is kept. Once a roll is made, the enhancement item is removed whether the roll succeeds
     * (message 10) or fails (message 9).
     */
    private void resolveAction() {
        // Kind per slot: 0 for an ordinary item, 2 for codes 26 to 29, 3 for 30 to 31, 4 for 32 to
        // 33. Its length of 2 means equipItems must hold exactly two slots.
        byte[] kinds = new byte[2];
        byte lastSlot = 0;
        for (byte slot = 0; slot < equipItems.length; slot++) {
            if (equipItems[slot] >= 26 && equipItems[slot] <= 33) {
                if (equipItems[slot] <= 29) {
                    kinds[slot] = 2;
                } else if (equipItems[slot] <= 31) {
                    kinds[slot] = 3;
                } else {
                    kinds[slot] = 4;
                }
                lastSlot = slot;
            }
        }
        // The meld path runs when the cursor is on an equip row or the selected bag entry is
        // empty; otherwise control falls through to the equip path further down.
        if (cursorRow < 2 || bagItems2[bagIndex] <= 0) { // apply the enhancement item to the other equipped item
            // Refused with message 8 unless both slots are filled and exactly one holds an
            // enhancement item. For example, codes 5 and 26 pass, while 26 with 30, or 5 with 7,
            // are refused.
            if ((equipItems[0] == 0 || equipItems[1] == 0) || ((kinds[0] > 0 && kinds[1] > 0) || (kinds[0] <= 0 && kinds[1] <= 0))) {
                bossState = screenState;
                setMessage(8);// set messages
                return;
            }
            // Column 0 of the target's levelTable row gives its family (0 or 1). Kind 4 items (32,
            // 33) are refused on family 0 and kind 3 items (30, 31) on family 1, both with message
            // 27.
            if ((levelTable[equipItems[1 - lastSlot] - 1][0] == 0 && kinds[lastSlot] == 4)
                || (levelTable[equipItems[1 - lastSlot] - 1][0] == 1 && kinds[lastSlot] == 3)) {
                bossState = screenState;
                setMessage(27);// set messages
                return;
            }
            int roll;
            // Taken from the target's current level: when true, the second success test below
            // compares the roll with 7, otherwise with 11.
            boolean meldable = isMeldable(equipLevels[1 - lastSlot]);
            int tier = 0;
            menuHighlight = 0;
            // Tier follows the level code within its family. Levels 10–13 and 25–28 are tier 1,
            // 14–19 and 29–34 tier 2, 20–23 and 35–38 tier 3, and 24 or 39 tier 4. Anything else,
            // such as 0 to 9, is tier 0; for example, level 30 gives tier 2.
            if ((equipLevels[1 - lastSlot] > 9 && equipLevels[1 - lastSlot] < 14) || (equipLevels[1 - lastSlot] > 24 && equipLevels[1 - lastSlot] < 29)) {
                tier = 1;
            }
            else if ((equipLevels[1 - lastSlot] > 13 && equipLevels[1 - lastSlot] < 20) || (equipLevels[1 - lastSlot] > 28 && equipLevels[1 - lastSlot] < 35)) {
                tier = 2;
            }
            else if ((equipLevels[1 - lastSlot] > 19 && equipLevels[1 - lastSlot] < 24) || (equipLevels[1 - lastSlot] > 34 && equipLevels[1 - lastSlot] < 39)) {
                tier = 3;
            }
            else if (equipLevels[1 - lastSlot] == 24 || equipLevels[1 - lastSlot] == 39) {
                tier = 4;
            }
            // Each case first refuses targets that already carry its effect. It then rolls once
            // and, on success, maps the target level to the code that adds the effect. A level
            // matching no mapping stays unchanged.
            switch (equipItems[lastSlot]) {
                case 26: // add 1 sao
                    // The enhancement is refused with message 27 once the target's equipY reaches
                    // 5.
                    if (equipY[1 - lastSlot] >= 5) {
                        bossState = screenState;
                        setMessage(27);// set messages
                        return;
                    }
                    // This roll succeeds more often than the others: an even roll, a multiple of
                    // 3, or the third test, which here runs isMeldable on the equipY value rather
                    // than on the level. For example, roll 4 adds one to equipY, while roll 5
                    // fails.
                    if ((roll = nextRandom(10)) % 2 == 0 || roll % 3 == 0 || ((isMeldable(equipY[1 - lastSlot]) ? roll == 7 : roll == 11))) {
                        equipY[1 - lastSlot]++;
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                // Accepted only when the target's equipY is 5, 6 or 7: 8 or more gives message 28,
                // 4 or less gives message 27.
                case 27:
                    if (equipY[1 - lastSlot] >= 8) {
                        bossState = screenState;
                        setMessage(28);// set messages
                        return;
                    }
                    if (equipY[1 - lastSlot] <= 4) {
                        bossState = screenState;
                        setMessage(27);// set messages
                        return;
                    }
                    // Unlike case 26, failure here lowers equipY. With equipY 6, roll 4 drops it
                    // to 5 with message 9, while roll 6 raises it to 7 with message 10.
                    if ((roll = nextRandom(10)) % 3 != 0 && ((meldable ? roll != 7 : roll != 11))) {
                        equipY[1 - lastSlot]--;
                        bossState = screenState;
                        setMessage(9);
                    }
                    else {
                        equipY[1 - lastSlot]++;
                        bossState = screenState;
                        setMessage(10);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                // Every level this case can produce is in the isMeldable set, so refusing those
                // levels with message 29 keeps the same effect from being added twice.
                case 28:
                    if (isMeldable(equipLevels[1 - lastSlot])) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, tier 0 goes to the family base (10 or 25); tier 1 remaps, for
                    // example 11 to 14 or 27 to 31; tier 3 jumps to the family top, 24 or 39.
                    if ((roll = nextRandom(10)) % 3 == 0 || (meldable ? roll == 7 : roll == 11)) {
                        if (tier == 0) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 10;
                            }
                            else {
                                equipLevels[1 - lastSlot] = 25;
                            }
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 11) {
                                equipLevels[1 - lastSlot] = 14;
                            }
                            else if (equipLevels[1 - lastSlot] == 12) {
                                equipLevels[1 - lastSlot] = 16;
                            }
                            else if (equipLevels[1 - lastSlot] == 13) {
                                equipLevels[1 - lastSlot] = 15;
                            }
                            else if (equipLevels[1 - lastSlot] == 26) {
                                equipLevels[1 - lastSlot] = 29;
                            }
                            else if (equipLevels[1 - lastSlot] == 27) {
                                equipLevels[1 - lastSlot] = 31;
                            }
                            if (equipLevels[1 - lastSlot] == 28) {
                                equipLevels[1 - lastSlot] = 30;
                            }
                        }
                        else if (tier == 2) {
                            // Tier 2 offsets, for example 19 + 4 = 23, 34 + 4 = 38, 17 + 3 = 20
                            // and 33 + 3 = 36.
                            if (equipLevels[1 - lastSlot] == 19 || equipLevels[1 - lastSlot] == 34) {
                                equipLevels[1 - lastSlot] += 4;
                            }
                            else if (equipLevels[1 - lastSlot] == 17 || equipLevels[1 - lastSlot] == 18 || equipLevels[1 - lastSlot] == 32
                                                                         || equipLevels[1 - lastSlot] == 33) {
                                equipLevels[1 - lastSlot] += 3;
                            }
                        }
                        else if (tier == 3) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 24;
                            }
                            else {
                                equipLevels[1 - lastSlot] = 39;
                            }
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                case 29:
                    // These are exactly the levels this case can produce, so a target that already
                    // carries this effect is refused with message 29.
                    if (equipLevels[1 - lastSlot] == 11 || equipLevels[1 - lastSlot] == 14 || equipLevels[1 - lastSlot] == 18 || equipLevels[1 - lastSlot] == 17
                        || equipLevels[1 - lastSlot] == 20 || equipLevels[1 - lastSlot] == 21 || equipLevels[1 - lastSlot] == 26 || equipLevels[1 - lastSlot] == 29
                        || equipLevels[1 - lastSlot] == 32 || equipLevels[1 - lastSlot] == 33 || equipLevels[1 - lastSlot] == 36 || equipLevels[1 - lastSlot] == 37
                        || equipLevels[1 - lastSlot] == 39||equipLevels[1 - lastSlot] == 35 ||equipLevels[1 - lastSlot] == 22||
                        equipLevels[1 - lastSlot] == 24) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, for example tier 0 family 1 goes to 26, 12 goes to 18, 15 + 5 =
                    // 20 and 34 + 3 = 37.
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 11;
                            }
                            else {
                                equipLevels[1 - lastSlot] = 26;
                            }
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 10) {
                                equipLevels[1 - lastSlot] = 14;
                            }
                            else if (equipLevels[1 - lastSlot] == 12) {
                                equipLevels[1 - lastSlot] = 18;
                            }
                            else if (equipLevels[1 - lastSlot] == 13) {
                                equipLevels[1 - lastSlot] = 17;
                            }
                            else if (equipLevels[1 - lastSlot] == 25) {
                                equipLevels[1 - lastSlot] = 29;
                            }
                            else if (equipLevels[1 - lastSlot] == 27) {
                                equipLevels[1 - lastSlot] = 33;
                            }
                            if (equipLevels[1 - lastSlot] == 28) {
                                equipLevels[1 - lastSlot] = 32;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 19 || equipLevels[1 - lastSlot] == 34) {
                                equipLevels[1 - lastSlot] += 3;
                            }
                            else if (equipLevels[1 - lastSlot] == 15 || equipLevels[1 - lastSlot] == 16 || equipLevels[1 - lastSlot] == 30
                                                                         || equipLevels[1 - lastSlot] == 31) {
                                equipLevels[1 - lastSlot] += 5;
                            }
                        }
                        else if (tier == 3) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 24;
                            }
                            else {
                                equipLevels[1 - lastSlot] = 39;
                            }
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                case 30:
                    if (equipLevels[1 - lastSlot] == 12 || equipLevels[1 - lastSlot] == 16 || equipLevels[1 - lastSlot] == 18 || equipLevels[1 - lastSlot] == 19
                        || equipLevels[1 - lastSlot] == 21 || equipLevels[1-lastSlot] == 22 || equipLevels[1 - lastSlot] == 23 || equipLevels[1 - lastSlot] == 24) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, tier 0 becomes 12. For example 10 goes to 16, 14 to 21 and 17 to
                    // 22, and tier 3 becomes 24.
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            equipLevels[1 - lastSlot] = 12;
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 10) {
                                equipLevels[1 - lastSlot] = 16;
                            }
                            else if (equipLevels[1 - lastSlot] == 11) {
                                equipLevels[1 - lastSlot] = 18;
                            }
                            else if (equipLevels[1 - lastSlot] == 13) {
                                equipLevels[1 - lastSlot] = 19;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 14) {
                                equipLevels[1 - lastSlot] = 21;
                            }
                            else if (equipLevels[1 - lastSlot] == 15) {
                                equipLevels[1 - lastSlot] = 23;
                            }
                            else if (equipLevels[1 - lastSlot] == 17) {
                                equipLevels[1 - lastSlot] = 22;
                            }
                        }
                        else if (tier == 3) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 24;
                            }
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                case 31:
                    // Family 0 only. The listed levels already carry this effect, and on success
                    // tier 0 becomes 13, 11 goes to 17, 16 to 23, and tier 3 becomes 24.
                    if (equipLevels[1 - lastSlot] == 13 || equipLevels[1 - lastSlot] == 15 || equipLevels[1 - lastSlot] == 17 || equipLevels[1 - lastSlot] == 19
                        || equipLevels[1 - lastSlot] == 20 || equipLevels[1 - lastSlot] == 22 || equipLevels[1 - lastSlot] == 23 || equipLevels[1 - lastSlot] == 24) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            equipLevels[1 - lastSlot] = 13;
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 10) {
                                equipLevels[1 - lastSlot] = 15;
                            }
                            else if (equipLevels[1 - lastSlot] == 11) {
                                equipLevels[1 - lastSlot] = 17;
                            }
                            else if (equipLevels[1 - lastSlot] == 13) {
                                equipLevels[1 - lastSlot] = 19;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 14) {
                                equipLevels[1 - lastSlot] = 20;
                            }
                            else if (equipLevels[1 - lastSlot] == 16) {
                                equipLevels[1 - lastSlot] = 23;
                            }
                            else if (equipLevels[1 - lastSlot] == 18) {
                                equipLevels[1 - lastSlot] = 22;
                            }
                        }
                        else if (tier == 3) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 24;
                            }
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                case 32:
                    if (matchesGroupA(equipLevels[1 - lastSlot])) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, tier 0 becomes 27. For example 26 goes to 33, 30 to 38, and tier
                    // 3 becomes 39.
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            equipLevels[1 - lastSlot] = 27;
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 25) {
                                equipLevels[1 - lastSlot] = 31;
                            }
                            else if (equipLevels[1 - lastSlot] == 26) {
                                equipLevels[1 - lastSlot] = 33;
                            }
                            else if (equipLevels[1 - lastSlot] == 28) {
                                equipLevels[1 - lastSlot] = 34;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 29) {
                                equipLevels[1 - lastSlot] = 36;
                            }
                            else if (equipLevels[1 - lastSlot] == 30) {
                                equipLevels[1 - lastSlot] = 38;
                            }
                            else if (equipLevels[1 - lastSlot] == 32) {
                                equipLevels[1 - lastSlot] = 37;
                            }
                        }
                        else if (tier == 3) {
                            equipLevels[1 - lastSlot] = 39;
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                
                case 33:
                    // Family 1 only; matchesGroupB lists the levels this case produces, so a
                    // repeat is refused with message 29.
                    if (matchesGroupB(equipLevels[1 - lastSlot])) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, tier 0 becomes 28. For example 27 goes to 34, 31 to 38, and tier
                    // 3 becomes 39.
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            equipLevels[1 - lastSlot] = 28;
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 25) {
                                equipLevels[1 - lastSlot] = 30;
                            }
                            else if (equipLevels[1 - lastSlot] == 26) {
                                equipLevels[1 - lastSlot] = 32;
                            }
                            else if (equipLevels[1 - lastSlot] == 27) {
                                equipLevels[1 - lastSlot] = 34;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 29) {
                                equipLevels[1 - lastSlot] = 35;
                            }
                            else if (equipLevels[1 - lastSlot] == 31) {
                                equipLevels[1 - lastSlot] = 38;
                            }
                            else if (equipLevels[1 - lastSlot] == 33) {
                                equipLevels[1 - lastSlot] = 37;
                            }
                        }
                        else if (tier == 3) {
                            equipLevels[1 - lastSlot] = 39;
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    
                    break;

                default:
                    break;
            }
            return;
        }
        // Equip path: the selected bag entry is copied into an empty equip slot, its three bag
        // fields are cleared, and copyPackedFrame(bagOffset) runs. Message 7 is shown only when no
        // slot was empty.
        boolean found = false;
        for (int index = 0; index < equipItems.length; index++) {
            if (equipItems[index] == 0) {
                found = true;
                equipItems[index] = bagItems2[bagIndex];
                equipLevels[index] = bagItemX[bagIndex];
                equipY[index] = bagItemY[bagIndex];
                bagItems2[bagIndex] = 0;
                bagItemX[bagIndex] = 0;
                bagItemY[bagIndex] = 0;
                copyPackedFrame(bagOffset);
            }
        }
        bossState = screenState;
        if (!found) {
            setMessage(7);
        }
    }

    /**
     * The sixteen codes listed are exactly the outputs of case 28 in resolveAction, so a true
     * result means that effect is already applied. For example, 14 returns true and 11 returns
     * false.
     */
    private static boolean isMeldable(byte itemLevel) {
        if (itemLevel == 10 || itemLevel == 14 || itemLevel == 15 || itemLevel == 16 || itemLevel == 20 || itemLevel == 21 || itemLevel == 23 || itemLevel == 24
            || itemLevel == 25 || itemLevel == 29 || itemLevel == 30 || itemLevel == 31 || itemLevel == 35 || itemLevel == 36 || itemLevel == 38 || itemLevel == 39) {
            return true;
        }
        return false;
    }

    /**
     * Exactly the level codes case 32 of resolveAction can produce (27, 31, 33, 34, 36, 37, 38,
     * 39).
     */
    private static boolean matchesGroupA(byte itemLevel) {
        if (itemLevel == 27 || itemLevel == 31 || itemLevel == 33 || itemLevel == 34 || itemLevel == 36 || itemLevel == 37 || itemLevel == 38 || itemLevel == 39) {
            return true;
        }
        return false;
    }

    /**
     * Exactly the level codes case 33 of resolveAction can produce (28, 30, 32, 34, 35, 37, 38,
     * 39).
     */
    private static boolean matchesGroupB(byte itemLevel) {
        if (itemLevel == 28 || itemLevel == 30 || itemLevel == 32 || itemLevel == 34 || itemLevel == 35 || itemLevel == 37 || itemLevel == 38 || itemLevel == 39) {
            return true;
        }
        return false;
    }

    /**
     * Builds the description of the item at slot: its name, a level line, a stat line with bonus,
     * one line per applied effect, another stat line and, on some screens, a value line. The text
     * is split by splitText into dialogLines. The passed array supplies only the item code; the
     * level and equipY-like values are read from arrays selected by screenState and cursorRow.
     */
    private void buildInfoText(byte[] values, int slot) {
        byte itemCode;
        // A code of 0 or less means an empty slot, which yields the split of an empty string at
        // width 100.
        if ((itemCode = values[slot]) <= 0) {
            dialogLines = splitText("", 100, textFont, '\n');
            return;
        }
        // Selects where the level code lives: equip rows use heroTypes (screen 17) or equipLevels
        // (screen 81), bag rows use bagItemX, screen 69 uses saveBuf8, and screens 57, 67 and 19
        // use bagItemX.
        if (screenState == 17 || screenState == 81) {
            if (cursorRow < 2) {
                values = heroTypes;
                if (screenState == 81) {
                    values = equipLevels;
                }
            }
            else {
                values = bagItemX;
            }
        }
        else if (screenState == 69) {
            values = saveBuf8;
        }
        else if (screenState == 57 || screenState == 67 || screenState == 19) {
            values = bagItemX;
        }
        menuHighlight = 0;
        // Uses the same tier ranges as resolveAction; a level outside 10 to 39 keeps tier 0 and
        // adds no effect lines.
        if ((values[slot] > 9 && values[slot] < 14) || (values[slot] > 24 && values[slot] < 29)) {
            menuHighlight = 1;
        }
        else if ((values[slot] > 13 && values[slot] < 20) || (values[slot] > 28 && values[slot] < 35)) {
            menuHighlight = 2;
        }
        else if ((values[slot] > 19 && values[slot] < 24) || (values[slot] > 34 && values[slot] < 39)) {
            menuHighlight = 3;
        }
        else if (values[slot] == 24 || values[slot] == 39) {
            menuHighlight = 4;
        }
        String part1 = null;
        String part2 = null;
        String part3 = null;
        String part4 = null;
        // Each level code is decoded into the effects it carries: dropRateTexts[1] to [6] match
        // the effects added by items 28 to 33 in order. For example, 14 (28 then 29) lists [1] and
        // [2], and 38 lists [1], [5] and [6].
        switch (menuHighlight) {
            case 1:
                switch (values[slot]) {
                    case 10:
                        part1 = dropRateTexts[1];
                        break;
                    case 25:
                        part1 = dropRateTexts[1];
                        break;
                    case 11:
                        part1 = dropRateTexts[2];
                        break;
                    case 26:
                        part1 = dropRateTexts[2];
                        break;
                    case 12:
                        part1 = dropRateTexts[3];
                        break;
                    case 13:
                        part1 = dropRateTexts[4];
                        break;
                    case 27:
                        part1 = dropRateTexts[5];
                        break;
                    case 28:
                        part1 = dropRateTexts[6];
                        break;
                }
                break;
            case 2:
                switch (values[slot]) {
                    case 14:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        break;
                    case 15:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[4];
                        break;
                    case 16:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[3];
                        break;
                    case 29:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        break;
                    case 17:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[4];
                        break;
                    case 18:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[3];
                        break;
                    case 19:
                        part1 = dropRateTexts[3];
                        part2 = dropRateTexts[4];
                        break;
                    case 30:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[6];
                        break;
                    case 31:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[5];
                        break;
                    case 32:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[6];
                        break;
                    case 33:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[5];
                        break;
                    case 34:
                        part1 = dropRateTexts[5];
                        part2 = dropRateTexts[6];
                        break;
                }
                break;
            case 3:
                switch (values[slot]) {
                    case 20:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[4];
                        break;
                    case 21:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[3];
                        break;
                    case 22:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[3];
                        part3 = dropRateTexts[4];
                        break;
                    case 23:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[3];
                        part3 = dropRateTexts[4];
                        break;
                    case 35:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[6];
                        break;
                    case 36:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[5];
                        break;
                    case 37:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[5];
                        part3 = dropRateTexts[6];
                        break;
                    case 38:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[5];
                        part3 = dropRateTexts[6];
                        break;
                }
                break;
            case 4:
                switch (values[slot]) {
                    case 24:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[3];
                        part4 = dropRateTexts[4];
                        break;
                    case 39:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[5];
                        part4 = dropRateTexts[6];
                        break;
                }
                break;
        }
        // Repeats the screen-based selection, now for the equipY-like value: bonusFlags or equipY
        // for equip rows, bagItemY for bag rows, altSnapshot on screen 69.
        if (screenState == 17 || screenState == 81) {
            if (cursorRow < 2) {
                values = bonusFlags;
                if (screenState == 81) {
                    values = equipY;
                }
            }
            else {
                values = bagItemY;
            }
        }
        else if (screenState == 69) {
            values = altSnapshot;
        }
        else if (screenState == 57 || screenState == 67 || screenState == 19) {
            values = bagItemY;
        }
        byte idx;
        // Codes 1 to 25 use the detailed layout; codes 26 and up, which are enhancement items in
        // resolveAction, use a name-and-hint layout.
        if ((idx = (byte) (itemCode - 1)) < 25) {
            // The level line prints value + 1. The bonus is value × 2 below 6 and value × (value −
            // 3) from 6 up, so 3 gives +6, 6 gives +18 and 7 gives +28. The value line (column 6 ×
            // 33) appears only on screen 67, or on screen 19 while actionSlots[2].count is below
            // 5.
            dialogLines = splitText(
                swordNames[idx] + "(" + categoryNames[levelTable[idx][1]] + ")" + "\n" + menuLabels[2] + "   " + (values[slot] + 1) + "\n"
                    + menuLabels[levelTable[idx][0]] + "   " + levelTable[idx][3] + (values[slot] > 0 ? "+"
                        + (values[slot] < 6 ? values[slot] << 1 : values[slot] * (2 + values[slot] - 5)) : "") + "\n"
                    + (part1 == null ? "" : part1 + "\n") + (part2 == null ? "" : part2 + "\n") + (part3 == null ? "" : part3 + "\n")
                    + (part4 == null ? "" : part4 + "\n") + menuLabels[3] + "   " + levelTable[idx][2] + "\n"
                    + (screenState != 67 && (screenState != 19 || actionSlots[2].count >= 5) ? "" : menuLabels[4] + "   " + levelTable[idx][6] * 33), 110,
                textFont, '\n');
        }
        else {
            // buildHints is offset by 25, so item code 26 (idx 25) reads buildHints[0].
            dialogLines = splitText(swordNames[idx] + "(" + equipmentNames[levelTable[idx][2]] + ")" + "\n" + buildHints[idx - 25], 110, textFont, '\n');
        }
    }
}
