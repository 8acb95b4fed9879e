/** Static data for one quest: title, objectives, NPC dialogue and rewards, chosen by quest number. */
public final class QuestData {
    /**
     * Set equal to the quest number in every case from 1 to 13. An id outside that range leaves it
     * at 0, which no handled case produces, so 0 means the constructor matched no quest.
     */
    byte level;
    /**
     * Heading text for the quest. It is assigned in all thirteen cases but stays null when the
     * constructor falls into the default branch, so any caller that draws it must handle an
     * unmatched id.
     */
    String title;
    /**
     * Ordered step texts for the quest. The array length depends on the case: 10 entries for quest
     * 1, 2 for quests 2 through 7, and 4 for quests 8 through 13. Every case fills each slot it
     * allocates, so a handled quest never leaves a null entry here.
     */
    String[] choices;
    byte unusedByte;
    byte tier;
    /**
     * Assigned in every handled case with one of 9, 3, 2, 11, 5 or 10. Quests 1 to 3 share 9 and
     * quests 10 to 13 share 10. The constructor stores it and never reads it back, so its meaning
     * lives with whoever consumes the object.
     */
    byte category;
    /**
     * Always allocated with 11 slots, but each case fills only a few of them, so most slots stay
     * null and readers must test for null before display. Quest 1 fills slots 0 through 9. Quest 7
     * is the only case that writes slot 10. Every case writes one slot that holds a reward summary
     * built from the fields below.
     */
    String[] dialogues;
    byte marker;
    /**
     * Always allocated with 10 entries. In quests 1 to 12 exactly one entry is set to true, and
     * its index is always a dialogues slot that the same case fills. For example, quest 4 sets
     * flags[1] and writes dialogues[1]. Quest 13 sets none, so all ten stay false.
     */
    boolean[] flags;
    boolean active;
    /**
     * Holds one entry in quests 2 through 13, and that entry is always 1. Quest 1 never allocates
     * this array, so it stays null there, just as for an unmatched id.
     */
    byte[] minCounts;
    /**
     * Holds one entry in quests 2 through 13: the amount paired with itemNames[0]. The values are
     * 5, 10, 1, 15, 8 or 20 depending on the case. It is null for quest 1 and for unmatched ids.
     */
    byte[] itemAmounts;
    /**
     * Allocated with a single entry in every handled case, quest 1 included. The constructor never
     * writes to it, so that entry keeps Java's default byte value of 0.
     */
    byte[] extraBytes;
    /**
     * Paired index for index with itemAmounts and minCounts. It has the same length of one and is
     * null in the same cases, quest 1 and unmatched ids.
     */
    String[] itemNames;
    /**
     * Gold amount, rising with the quest number from 100 in quest 1 to 50000 in quest 13. Each
     * case assigns it before building its reward text, because that text copies the current value.
     * Changing it after construction does not update the stored text.
     */
    int goldReward;
    /**
     * Experience amount, rising from 100 in quest 1 to 70000 in quest 13. Like goldReward, it is
     * copied into the reward text at construction time, so the assignment must come before the
     * StringBuffer that appends it.
     */
    int expReward;
    /**
     * One-based indices into GameCanvas.swordNames: the reward text reads
     * swordNames[rewardIndices[i] - 1], so a stored 28 names swordNames[27]. The array always has
     * two slots. A slot left at 0 would give index -1 and throw ArrayIndexOutOfBoundsException, so
     * only filled slots may be read. The largest value stored anywhere is 33, so swordNames needs
     * at least 33 entries.
     */
    byte[] rewardIndices;

    /**
     * Picks one of thirteen fixed data sets by questId. Each case assigns its fields and ends with
     * return, so no case runs into the next. GameCanvas.isMale and GameCanvas.swordNames are read
     * only here, so the object must be built after both are ready, and it will not follow later
     * changes to them. Any other id reaches default and leaves every field at its Java default:
     * null references, zero numbers and false booleans.
     */
    public QuestData(int questId) {
        switch (questId) {
            case 1:
                // Quest 1. The reward numbers and index are assigned before dialogues[9] is built
                // further down, because that text appends them.
                this.level = 1;
                this.category = 9;
                this.goldReward = 100;
                // Two slots are allocated but only slot 0 is set, to 28. Slot 1 stays 0, and quest
                // 1's reward text reads slot 0 only, so slot 1 is never turned into index -1.
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 28;
                this.expReward = 100;
                this.title = "Tr\u00e2\u0301n an sau chi\u00ea\u0301n \u0111\u00e2\u0301u";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // This true entry lines up with dialogues[4], which this case fills just below.
                this.flags[4] = true;
                // Only extraBytes is allocated from the item group in quest 1. minCounts,
                // itemAmounts and itemNames stay null here, so callers must not index them for
                // this quest.
                this.extraBytes = new byte[1];
                this.dialogues[0] = "Tr\u01b0\u01a1\u0301c m\u1eaft t\u00ecnh th\u1ebf \u0111ang c\u1ea5p b\u00e1ch, kh\u00f4ng co\u0300n l\u1ef1a ch\u1ecdn n\u00e0o kh\u00e1c chu\u0301ng ta pha\u0309i \u0111o\u00e0n k\u1ebft ch\u00f4\u0301ng l\u1ea1i th\u00fa nh\u00e2n c\u00f9ng t\u1eed linh. T\u00f4i co\u0301 tra\u0301ch nhi\u00ea\u0323m se\u0303 cung c\u1ea5p c\u00e1c lo\u1ea1i ph\u1ee5 tr\u1ee3 ch\u1ea5t thu\u1ed1c, hy v\u1ecdng c\u00f3 th\u1ec3 gi\u00fap ba\u0323n. Ah, ba\u0323n \u0111i v\u00ea\u0300 ph\u00eda T\u00e2y m\u1ed9t ch\u00fat \u0111i. B\u00ean kia h\u1eb3n c\u00f3 r\u1ea5t nhi\u00ea\u0300u chi\u00ea\u0301n h\u01b0\u0303u";
                this.dialogues[1] = "\u60ed\u6127\u554a\uff0c\u6211\u519b\u5982\u6b64\u6e83\u8d25\uff0c\u6211\u8981\u8d1f\u5f88\u5927\u4e00\u90e8\u5206\u8d23\u4efb\u3002\u4e0d\u8fc7\u73b0\u5728\u4e5f\u4e0d\u662f\u81ea\u8d23\u7684\u65f6\u5019\u4e86\u3002\u5982\u679c\u6709\u6b66\u5668\u548c\u88c5\u5907\u4e0a\u7684\u9700\u6c42\u53ef\u4ee5\u6765\u627e\u6211\uff01\u81f3\u4e8e\u836f\u5242\uff0c\u4f60\u53ef\u4ee5\u627e\u6211\u65c1\u8fb9\u7684\u7f8e\u5973\uff0c\u5979\u53ef\u662f\u836f\u5242\u5929\u624d\u3002";
                this.dialogues[2] = "\u6211\u9003\u4ea1\u7684\u65f6\u5019\u53ef\u771f\u662f\u591f\u4ed3\u60f6\uff0c\u8138\u4e22\u5927\u4e86\u3002\u4e0d\u884c\uff0c\u6211\u8981\u8d76\u7d27\u7814\u7a76\u5bf9\u4ed8\u90a3\u5e2e\u602a\u7269\u7684\u6700\u65b0\u9b54\u6cd5\uff0c\u9a6c\u4e0a\u5c31\u597d\u4e86\uff0c\u4f60\u53ef\u4ee5\u5148\u53bb\u627e\u6b66\u5668\u5e08\u804a\u804a\u3002";
                this.dialogues[3] = "Ng\u01b0\u01a1\u0300i da\u0323y Ky\u0303 n\u0103ng se\u0303 da\u0323y Ky\u0303 n\u0103ng cho ng\u01b0\u01a1i, cu\u0303ng co\u0301 th\u00ea\u0309 ho\u0323c Ky\u0303 n\u0103ng ta\u0323i Menu. B\u00e2y gi\u01a1\u0300 ha\u0303y \u0111i g\u0103\u0323p anh cha\u0300ng da\u0323y K\u1ef9 n\u0103ng \u0111\u1eb9p trai \u0111o\u0301 \u0111i";
                this.dialogues[4] = "\u8be5\u6b7b\u7684\u517d\u4eba\uff0c\u8054\u5408\u6b7b\u7075\u90e8\u843d\uff0c\u5984\u56fe\u541e\u706d\u7cbe\u7075\u3002\u73b0\u5df4\u7c73\u7279\u9ad8\u539f\u5931\u9677\uff0c\u6211\u4eec\u88ab\u8feb\u64a4\u79bb\u5230\u8fd9\u91cc\u79d8\u5bc6\u57fa\u5730\uff0c\u867d\u7136\u611f\u89c9\u4e0d\u592a\u5e72\u51c0\uff0c\u4f46\u662f\u654c\u4eba\u4eec\u6682\u65f6\u4e0d\u4f1a\u53d1\u73b0\u6211\u4eec\uff0c\u64a4\u9000\u7684\u65f6\u5019\u4e00\u5207\u90fd\u592a\u4e71\u4e86\uff0c\u4e0d\u77e5\u9053\u6218\u53cb\u4eec\u90fd\u600e\u4e48\u6837\u4e86\u3002\u6211\u4f5c\u4e3a\u7ec4\u7ec7\u7684\u4ed3\u5e93\u7ba1\u7406\u5458\uff0c\u8fd8\u6536\u85cf\u4e86\u4e00\u4e9b\u5e72\u7cae\uff0c\u514b\u52b3\u5fb7\uff0c\u53bb\u770b\u671b\u4e00\u4e0b\u6218\u53cb\u4eec\u5427\uff0c\u987a\u4fbf\u544a\u8bc9\u4ed6\u4eec\u6211\u8fd9\u91cc\u6709\u7cae\u98df\u3002";
                this.dialogues[5] = "\u7cbe\u7075\u7684\u529b\u91cf\u4f1a\u4fdd\u4f51\u4f60\u7684\u3002\u81ea\u7531\u5730\u98de\u7fd4\u5427\uff0c\u6211\u662f\u4e0d\u7528\u5403\u996d\u7684\u3002\u4e3a\u4ec0\u4e48\uff1f\u4f60\u770b\u770b\u6211\u7684\u6837\u5b50\u5c31\u77e5\u9053\u4e86\u3002\u4f60\u80fd\u627e\u5230\u6211\u7684\u5634\u5df4\u5417\uff1f\u4f60\u770b\u770b\u65c1\u8fb9\u7684\u8d22\u8ff7\uff0c\u5979\u53ef\u662f\u8d8a\u8001\u8d8a\u80fd\u5403\u4e86\u3002\u628a\u6211\u90a3\u4efd\u7ed9\u5979\u5427\u3002";
                this.dialogues[6] = "Truy\u1ec1n t\u1ed1ng \u0110\u1ea1i ti\u00ean c\u0169ng n\u00f3i nh\u1eefng \u0111i\u1ec1u x\u1ea5u v\u1ec1 t\u00f4i \u0111u\u0301ng kh\u00f4ng? Sau khi b\u1ecb nguy\u1ec1n r\u1ee7a h\u0103\u0301n la\u0323i t\u1ef1 phong l\u00e0m th\u1ea7n. Th\u1eadt l\u00e0 kh\u00f4ng ch\u1ecbu n\u1ed5i h\u1eafn. Ng\u01b0\u01a1i \u0111i g\u0103\u0323p h\u0103\u0301n \u0111i, h\u0103\u0301n ta c\u1ea3 ng\u00e0y l\u1eabn \u0111\u00eam c\u0169ng bi\u1ebft \u0111\u00e1nh c\u01b0\u01a1\u0323c";
                this.dialogues[7] = "\u8d22\u8ff7\u5a46\u5b50\uff0c\u8bf4\u8bdd\u4e5f\u592a\u5927\u58f0\u4e86\u3002\u5bb3\u6211\u53c8\u8f93\u4e86\u3002\u554a\uff1f\u6709\u996d\u5403\u4e86\u554a\uff0c\u54c8\u54c8\uff0c\u7b49\u6211\u5403\u9971\uff0c\u8ba9\u4ed6\u4eec\u8f93\u4e2a\u7cbe\u5149\u3002\u8fd9\u6837\u6211\u5c31\u53ef\u4ee5\u8fd8\u94b1\u7ed9\u6d17\u70b9\u5deb\u5e08\u4e86\u3002";
                this.dialogues[8] = "\u8fd8\u597d\u4f60\u4e0d\u662f\u53d7\u8d4c\u9b3c\u6240\u6258\u6765\u501f\u94b1\u7684\u3002\u6218\u4e71\u671f\u95f4\uff0c\u539f\u6750\u6599\u4ef7\u683c\u592a\u9ad8\u4e86\u3002\u6211\u8981\u5411\u8001\u536b\u5175\u7533\u8bf7\u7ecf\u8d39\u4e86\u3002\u62dc\u6258\u4f60\u5e2e\u6211\u8f6c\u544a\u4e00\u4e0b\u5427\u3002";
                // The reward summary is composed once from current field values: the text, then
                // goldReward (100), a newline, experience text with expReward (100), another
                // newline, and swordNames[28 - 1], which is swordNames[27], with a trailing
                // newline. The append calls on int write the numbers in decimal.
                this.dialogues[9] = new StringBuffer().append("\u7ecf\u8d39\u6ca1\u95ee\u9898\u3002\u53ea\u8981\u4e0d\u662f\u7ed9\u8d4c\u9b3c\u3002\u4ed3\u5e93\u7ba1\u7406\u5458\u90a3\u8fb9\u7684\u60c5\u51b5\u6765\u770b\uff0c\u6211\u4eec\u7684\u7cae\u98df\u4e5f\u4e0d\u662f\u5f88\u5145\u88d5\u554a\u3002\u4e0d\u8fc7\u8c22\u8c22\u4f60\u4f20\u8fbe\u4e86\u8fd9\u4e48\u91cd\u8981\u7684\u4fe1\u606f\u3002\n\u83b7\u5f97:\n\u91d1\u94b1").append(this.goldReward).append("\n").append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").toString();
                // Ten step texts fill indices 0 through 9. This is the largest choices array of
                // any quest.
                this.choices = new String[10];
                this.choices[0] = "Ti\u0300m \u0111\u01b0\u01a1\u0323c ng\u01b0\u01a1\u0300i qua\u0309n li\u0301 kho ha\u0300ng";
                this.choices[1] = "No\u0301i chuy\u00ea\u0323n v\u01a1\u0301i ng\u01b0\u01a1\u0300i H\u01a1\u0323p tha\u0300nh";
                this.choices[2] = "Ti\u0300m ng\u01b0\u01a1\u0300i da\u0323y Ky\u0303 n\u0103ng no\u0301i chuy\u00ea\u0323n";
                this.choices[3] = "Ti\u0300m ng\u01b0\u01a1\u0300i ba\u0301n Vu\u0303 khi\u0301 no\u0301i chuy\u00ea\u0323n";
                this.choices[4] = "Th\u00f4ng ba\u0301o ng\u01b0\u01a1\u0300i ba\u0301n Thu\u00f4\u0301c";
                this.choices[5] = "\u0110\u00ea\u0301n phi\u0301a T\u00e2y tha\u0300nh ti\u0300m Truy\u00ea\u0300n t\u00f4\u0301ng \u0110a\u0323i ti\u00ean";
                this.choices[6] = "Th\u00f4ng tha\u0301o t\u00ean Bu\u0309n xi\u0309n";
                this.choices[7] = "Ti\u0300m Quy\u0309 c\u01a1\u0300 ba\u0323c no\u0301i chuy\u00ea\u0323n";
                this.choices[8] = "No\u0301i chuy\u00ea\u0323n v\u01a1\u0301i ng\u01b0\u01a1\u0300i T\u00e2\u0309y \u0111i\u00ea\u0309m";
                this.choices[9] = "Ti\u0300m C\u01b0\u0323u Chi\u00ea\u0301n si\u0303 no\u0301i chuy\u00ea\u0323n";
                // Leaving the switch here matters: without it, control would run into case 2 and
                // overwrite every field with quest 2's data.
                return;
            case 2:
                // Quest 2 is the first case to allocate the item group. It uses one-entry arrays,
                // with an amount of 5 at index 0.
                this.level = 2;
                this.category = 9;
                this.goldReward = 500;
                this.expReward = 1000;
                this.rewardIndices = new byte[2];
                // Both reward slots are filled here, 26 and 27. This lets the summary below safely
                // read both, as swordNames[25] and swordNames[26].
                this.rewardIndices[0] = 26;
                this.rewardIndices[1] = 27;
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 5;
                this.itemNames[0] = "Thu\u0301 nh\u00e2n chi\u00ea\u0301n binh Sa Vu";
                this.title = "Pha\u0301ch l\u00f4\u0301i \u0111i\u0301ch Thu\u0301 nh\u00e2n";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag index 9 matches the dialogues[9] slot filled on the next line. The reward
                // summary for this quest goes into a different slot, dialogues[5].
                this.flags[9] = true;
                this.dialogues[9] = "Bo\u0323n Th\u00fa nh\u00e2n s\u00fac sinh v\u00ec mu\u00f4\u0301n chi\u1ebfm l\u0129nh cao nguy\u00ean Ba Mite, chu\u0301ng quy\u1ebft \u0111u\u1ed5i t\u1eadn gi\u1ebft tuy\u1ec7t chu\u0301ng ta, b\u00e2y gi\u01a1\u0309 \u00e2\u0309n n\u00e2\u0301p \u01a1\u0309 \u0111\u00e2y c\u0169ng kh\u00f4ng an to\u00e0n. C\u0103n c\u1ee9 m\u1eadt th\u00e1m b\u00e1o l\u1ea1i, b\u1ecdn chu\u0301ng \u0111\u00e3 ph\u00e1i 1 \u0111\u1ed9i ti\u00ean phong \u0111\u00ea\u0301n th\u0103m d\u00f2 ch\u00fang ta. Ha\u0303y \u0111i v\u00ea\u0300 phi\u0301a \u0110\u00f4ng va\u0300 ti\u00eau di\u1ec7t 5 t\u00ean Sa Vu cu\u0309a \u0111\u1ed9i ti\u00ean phong, cho chu\u0301ng b\u01a1\u0301t la\u0301o \u0111i. Sau khi ho\u00e0n th\u00e0nh \u0111i t\u00ecm Truy\u1ec1n t\u1ed1ng \u0111\u1ea1i ti\u00ean, h\u1eafn s\u1ebd \u0111em tin n\u00e0y tung ra ngo\u00e0i";
                this.choices = new String[2];
                this.choices[0] = "Ti\u0300m C\u01b0\u0323u Chi\u00ea\u0301n si\u0303 no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "\u0110i v\u00ea\u0300 phi\u0301a \u0110\u00f4ng tha\u0300nh ph\u00f4\u0301 va\u0300 ti\u00eau di\u00ea\u0323t 5 t\u00ean \u0111i\u0323ch ti\u00ean phong, sau \u0111o\u0301 \u0111\u00ea\u0301n g\u0103\u0323p Truy\u00ea\u0300n t\u00f4\u0301ng \u0110a\u0323i ti\u00ean.";
                // The summary appends goldReward 500 and expReward 1000, then two names,
                // swordNames[25] and swordNames[26], with a newline before each.
                this.dialogues[5] = new StringBuffer().append("\u6211\u8fd9\u5c31\u5411\u5168\u5927\u9646\u53d1\u5e03\u8fd9\u4e2a\u6d88\u606f\uff0c\u8ba9\u4ed6\u4eec\u77e5\u9053\u4fb5\u7565\u8005\u7684\u4e0b\u573a\u3002\u4f46\u662f\u8981\u77e5\u9053\uff0c\u8fd9\u4ec5\u4ec5\u662f\u91cd\u593a\u5bb6\u56ed\u7684\u5f00\u59cb\u554a\u3002\n\u83b7\u5f97:\n\u91d1\u94b1").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 3:
                // Quest 3: item amount 10, gold 1500, experience 2500.
                this.level = 3;
                this.category = 9;
                this.goldReward = 1500;
                this.expReward = 2500;
                this.rewardIndices = new byte[2];
                // The (byte) cast is required because a conditional on a non-constant boolean
                // yields an int. The value is 3 or 13, giving swordNames[2] or swordNames[12]. In
                // every isMale choice in this constructor, the second value is ten more than the
                // first.
                this.rewardIndices[0] = (byte) (GameCanvas.isMale ? 3 : 13);
                this.rewardIndices[1] = 22;
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 10;
                this.itemNames[0] = "T\u01b0\u0309 linh vi\u00ea\u0323n qu\u00e2n";
                this.title = "Tu\u00f4n ra tru\u0300ng v\u00e2y 1";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 5 matches dialogues[5], written just below. The reward summary for this
                // quest is in dialogues[1].
                this.flags[5] = true;
                this.dialogues[5] = "\u5c0f\u5175\u5c0f\u5352\u4e5f\u76f4\u63a5\u8fdb\u72af\u6211\u4eec\u6700\u540e\u7684\u85cf\u8eab\u4e4b\u5730\uff0c\u771f\u662f\u8be5\u6b7b\u3002\u6211\u4eec\u53ea\u6709\u6740\u51fa\u91cd\u56f4\u3002\u4e0d\u8fdb\u5219\u9000\u554a\u3002\u4ece\u4e1c\u95e8\u51fa\u53bb\u5230\u9634\u6e7f\u4e4b\u5730\uff0c\u51fb\u8d25\u4ed6\u4eec\u7684\u6b7b\u7075\u652f\u63f4\u90e8\u961f\u517510\u4e2a\u3002\u7136\u540e\u53bb\u627e\u6b66\u5668\u5e08\u3002";
                this.choices = new String[2];
                this.choices[0] = "Ti\u0300m Truy\u00ea\u0300n t\u00f4\u0301ng \u0110a\u0323i ti\u00ean no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "\u5230\u9634\u6e7f\u4e4b\u5730\uff0c\u6d88\u706d10\u4e2a\u654c\u4eba\u6b7b\u7075\u652f\u63f4\u90e8\u961f\uff0c\u7136\u540e\u53bb\u627e\u6b66\u5668\u5e08\u3002";
                // Reads rewardIndices[0], which is 3 or 13, and rewardIndices[1] = 22, which gives
                // swordNames[21]. Both must already be set, which the assignments above ensure.
                this.dialogues[1] = new StringBuffer().append("\u0110\u00e1nh b\u1ea1i T\u1eed linh vi\u1ec7n qu\u00e2n, 1 s\u01b0\u0323 kh\u01a1\u0309i \u0111\u1ea7u r\u00e2\u0301t t\u00f4\u0301t\nNh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c:\nVa\u0300ng").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 4:
                // Quest 4: item amount 1, gold 2000, experience 4000. Here choices is filled
                // before title, which has no effect because no assignment depends on the other.
                this.level = 4;
                this.category = 3;
                this.goldReward = 2000;
                this.expReward = 4000;
                this.rewardIndices = new byte[2];
                // 30 and 15 give swordNames[29] and swordNames[14] in the summary written to
                // dialogues[2].
                this.rewardIndices[0] = 30;
                this.rewardIndices[1] = 15;
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 1;
                this.itemNames[0] = "T\u01b0\u0309 linh phu\u0300 thu\u0309y";
                this.choices = new String[2];
                this.choices[0] = "Ti\u0300m ng\u01b0\u01a1\u0300i ba\u0301n Vu\u0303 khi\u0301 no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "\u0110\u00ea\u0301n vu\u0300ng \u0111\u00e2\u0301t nguy\u00ea\u0300n ru\u0309a, ti\u00eau di\u00ea\u0323t thao ta\u0301c T\u01b0\u0309 linh \u0111i\u0301ch d\u00e2\u0303n \u0111\u00e2\u0300u Pha\u0301p s\u01b0. Sau \u0111o\u0301 \u0111i ti\u0300m g\u0103\u0323p Ng\u01b0\u01a1\u0300i ba\u0301n Vu\u0303 khi\u0301";
                this.title = "Tu\u00f4n ra tru\u0300ng v\u00e2y 2";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 1 pairs with dialogues[1], and dialogues[2] receives the reward summary.
                this.flags[1] = true;
                this.dialogues[1] = "\u6b7b\u7075\u63f4\u519b\u5168\u90e8\u53d7\u6b7b\u7075\u5deb\u5e08\u64cd\u7eb5\uff0c\u8fd9\u6b21\u4f60\u987a\u5229\u5b8c\u6210\u4efb\u52a1\uff0c\u51fb\u7834\u6b7b\u7075\u5deb\u5e08\u4e5f\u5c31\u6709\u4e86\u7a81\u7834\u53e3\u4e86\u3002\u4ece\u9634\u6e7f\u4e4b\u5730\u5f80\u4e1c\u5230\u8fbe\u8bc5\u5492\u4e4b\u5730\uff0c\u90a3\u91cc\u662f\u654c\u4eba\u6b7b\u7075\u5deb\u5e08\u9a7b\u5730\uff0c\u6d88\u706d\u65bd\u653e\u64cd\u7eb5\u672f\u7684\u9886\u5934\u5deb\u5e08\u3002\u7136\u540e\u56de\u6765\u627e\u6211\u4eec\u7684\u6280\u80fd\u5e08\uff0c\u8fd9\u6837\u5c31\u80fd\u89e3\u9664\u64cd\u7eb5\u4e86\u3002";
                this.dialogues[2] = new StringBuffer().append("Ng\u01b0\u01a1i co\u0301 mang theo T\u1eed linh ph\u00f9 th\u1ee7y \u0111\u1ea7u l\u00e2u? V\u1eady th\u00ec t\u1ed1t qu\u00e1. C\u00f2n l\u1ea1i \u0111\u1ec3 cho ta l\u00e0m. T\u1eed linh b\u1ed9 l\u1ea1c c\u0169ng b\u1ea5t qu\u00e1 nh\u01b0 th\u1ebf sao\nNh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c:\nVa\u0300ng").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 5:
                // Quest 5: item amount 1, gold 4000, experience 5000.
                this.level = 5;
                this.category = 2;
                this.goldReward = 4000;
                this.expReward = 5000;
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 24;
                // 7 or 17 depending on GameCanvas.isMale, so swordNames[6] or swordNames[16]. Slot
                // 0 is fixed at 24, which gives swordNames[23].
                this.rewardIndices[1] = (byte) (GameCanvas.isMale ? 7 : 17);
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 1;
                this.itemNames[0] = "Thu\u0301 nh\u00e2n T\u01b0\u0309 h\u00f4\u0323 pha\u0301p";
                this.choices = new String[2];
                this.choices[0] = "Ti\u0300m ng\u01b0\u01a1\u0300i da\u0323y Ky\u0303 n\u0103ng no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "\u0110\u00ea\u0301n vu\u0300ng \u0111\u00e2\u0301t Lu\u00e2n h\u00f4\u0300i, ti\u00eau di\u00ea\u0323t Thu\u0301 nh\u00e2n T\u01b0\u0309 h\u00f4\u0323 pha\u0301p. Sau \u0111o\u0301 ti\u0300m g\u0103\u0323p C\u00f4 ba\u0301n thu\u00f4\u0301c";
                this.title = "M\u01a1\u0309 Thi\u00ean Chi c\u01b0\u0309a";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 2 pairs with dialogues[2]. The reward summary lands in dialogues[0], so
                // both slots are filled.
                this.flags[2] = true;
                this.dialogues[2] = "L\u1ed1i v\u00e0o tr\u1ef1c ti\u1ebfp \u0111\u1ec3 tr\u1edf v\u1ec1 th\u00e0nh ph\u1ed1 Tinh linh t\u1eeb th\u00e0nh ph\u1ed1 d\u01b0\u1edbi l\u00f2ng \u0111\u1ea5t \u0111\u00e3 bi\u0323 phong \u00e2\u0301n, h\u1ea1 phong \u1ea5n \u0111\u00edch th\u00fa nh\u00e2n tr\u01b0\u1edfng l\u00e3o \u0111\u00e3 b\u00ed \u00e2\u0309n bi\u1ebfn m\u1ea5t. Tr\u01b0\u1edbc m\u0103\u0301t bi\u1ec7n ph\u00e1p gi\u1ea3i quy\u1ebft l\u00e0 ti\u00eau di\u1ec7t d\u01b0\u1edbi \u0111\u1ea5t lu\u00e2n h\u1ed3i \u0111\u00edch th\u00fa nh\u00e2n t\u1eed h\u1ed9 ph\u00e1p, sau \u0111\u00f3 \u0111i t\u00ecm Ch\u1ea5t thu\u1ed1c s\u01b0. C\u00f4 ta s\u1ebd c\u00f3 bi\u1ec7n ph\u00e1p m\u1edf c\u1eeda \u0111\u00ea\u0301n Thi\u00ean Chi tha\u0300nh. Nh\u01b0 v\u1eady ch\u00fang ta c\u00f3 th\u1ec3 t\u1edbi tr\u01b0\u1edbc Thi\u00ean chi th\u00e0nh. Sau \u0111\u00f3 s\u1ebd ngh\u0129 bi\u1ec7n ph\u00e1p \u0111\u00e1nh t\u1edbi Tinh linh tha\u0300nh";
                // The same composition pattern as the earlier quests, using the values set above:
                // 4000, 5000 and the two resolved sword names.
                this.dialogues[0] = new StringBuffer().append("\u6211\u5df2\u7ecf\u7528\u517d\u4eba\u7d2b\u62a4\u6cd5\u7684\u8eab\u8eaf\u89e3\u5f00\u4e86\u901a\u5f80\u5929\u7a7a\u4e4b\u95e8\u7684\u901a\u9053\u3002\u4ece\u4eca\u5f80\u540e\uff0c\u8981\u60f3\u53bb\u5929\u7a7a\u4e4b\u57ce\u53ef\u4ee5\u7531\u6211\u5e2e\u4f60\u4f20\u9001\u3002\n\u83b7\u5f97:\n\u91d1\u94b1").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 6:
                // Quest 6: item amount 10, gold 5000, experience 10000.
                this.level = 6;
                this.category = 2;
                this.goldReward = 5000;
                this.expReward = 10000;
                this.rewardIndices = new byte[2];
                // 32 and 33 resolve to swordNames[31] and swordNames[32]. 33 is the highest index
                // used in this constructor, so a swordNames array shorter than 33 entries would
                // throw here.
                this.rewardIndices[0] = 32;
                this.rewardIndices[1] = 33;
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 10;
                this.itemNames[0] = "Pho\u0300ng thu\u0309 Tha\u0301nh thu\u0309y";
                this.title = "Thu\u0301 nh\u00e2n Pho\u0300ng thu\u0309";
                this.choices = new String[2];
                this.choices[0] = "Ti\u0300m ng\u01b0\u01a1\u0300i ba\u0301n thu\u00f4\u0301c no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "\u0110\u00ea\u0301n Thi\u00ean Chi Tha\u0300nh, t\u01b0\u0300 tr\u00ean ng\u01b0\u01a1\u0300i Vu Long l\u00e2\u0301y \u0111\u01b0\u01a1\u0323c 10 bi\u0300nh ha\u0323 Pho\u0300ng thu\u0309 Tha\u0301nh thu\u0309y, sau \u0111o\u0301 \u0111em \u0111\u00ea\u0301n cho C\u00f4 ba\u0301n Thu\u00f4\u0301c";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 0 pairs with dialogues[0]. The reward summary is in dialogues[7].
                this.flags[0] = true;
                this.dialogues[0] = "\u7531\u4e8e\u517d\u4eba\u4eec\u5f97\u5230\u6b7b\u7075\u63f4\u52a9\uff0c\u4ed6\u4eec\u7684\u9632\u5fa1\u529b\u91cf\u548c\u653b\u51fb\u529b\u91cf\u90fd\u5f97\u5230\u6781\u5927\u7684\u63d0\u5347\u3002\u517d\u4eba\u518d\u6b21\u53d1\u52a8\u653b\u51fb\uff0c\u6211\u4eec\u5c06\u5f88\u96be\u62b5\u5fa1\u3002\u6211\u60f3\u8bf7\u6c42\u4f60\u7684\u5e2e\u52a9\uff0c\u53bb\u5929\u7a7a\u4e4b\u57ce\u6d88\u706d\u5deb\u9f99\u6536\u96c610\u7ec4\u53bb\u9632\u5fa1\u5723\u6c34\u56de\u6765\u4ea4\u7ed9\u6211\u3002\u6211\u53ef\u4ee5\u7528\u5723\u6c34\u6d12\u5411\u5929\u7a7a\u4e4b\u57ce\uff0c\u51cf\u5c11\u4ed6\u4eec\u7684\u9632\u5fa1\uff0c\u8fd9\u6837\u7684\u8bdd\u6211\u4eec\u653b\u57ce\u5c31\u597d\u529e\u591a\u4e86";
                this.dialogues[7] = new StringBuffer().append("D\u01b0\u01a1\u0323c li\u00ea\u0323u ng\u01b0\u01a1i mang \u0111\u00ea\u0301n r\u00e2\u0301t ki\u0323p th\u01a1\u0300i, thank nhi\u0300u nhe\u0301! B\u00e2y gi\u01a1\u0300 co\u0301 th\u00ea\u0309 du\u0300ng Tha\u0301nh Thu\u0309y \u0111\u00ea\u0309 gia\u0309m pho\u0300ng thu\u0309 cu\u0309a chu\u0301ng r\u00f4\u0300i\nNh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c:\nVa\u0300ng").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 7:
                // Quest 7: item amount 15, the largest per-quest amount except quest 11's 20. Gold
                // is 8000 and experience is 15000.
                this.level = 7;
                this.category = 3;
                this.goldReward = 8000;
                this.expReward = 15000;
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 22;
                // 4 or 14 depending on GameCanvas.isMale. Slot 0 is 22, so the summary reads
                // swordNames[21] and swordNames[3] or swordNames[13].
                this.rewardIndices[1] = (byte) (GameCanvas.isMale ? 4 : 14);
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 15;
                this.itemNames[0] = "C\u00f4ng ki\u0301ch Tha\u0301nh thu\u0309y";
                this.choices = new String[2];
                this.choices[0] = "Ti\u0300m ng\u01b0\u01a1\u0300i ba\u0301n thu\u00f4\u0301c no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "\u5230\u6b32\u671b\u4e4b\u57ce\uff0c\u5929\u7a7a\u4e4b\u57ce\u7684\u897f\u8fb9\uff0c\u4ece\u7ffc\u9f99\u8eab\u4e0a\u83b7\u53d615\u74f6\u53bb\u653b\u51fb\u5723\u6c34\uff0c\u7136\u540e\u53bb\u627e\u836f\u5242\u5e08\u3002";
                this.title = "Thu\u0301 nh\u00e2n T\u00e2\u0301n c\u00f4ng";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                this.flags[0] = true;
                this.dialogues[0] = "\u73b0\u5728\u517d\u4eba\u4eec\u7684\u9632\u5fa1\u5df2\u7ecf\u88ab\u6211\u4eec\u51cf\u5230\u6700\u4f4e\u4e86\u3002\u4e0b\u4e00\u6b65\u6211\u4eec\u9700\u8981\u505a\u7684\u662f\u53bb\u4ed6\u4eec\u653b\u51fb\u3002\u5230\u6b32\u671b\u4e4b\u57ce\uff0c\u5929\u7a7a\u4e4b\u57ce\u7684\u897f\u8fb9\uff0c\u6d88\u706d\u7ffc\u9f99\uff0c\u6536\u96c615\u7ec4\u53bb\u653b\u51fb\u5723\u6c34\u56de\u6765\u4ea4\u7ed9\u6211\u3002\u6211\u53ef\u4ee5\u7528\u5723\u6c34\u6d12\u5411\u5929\u7a7a\uff0c\u51cf\u5c11\u4ed6\u4eec\u7684\u653b\u51fb\uff0c\u8fd9\u6837\u7684\u8bdd\u4ed6\u4eec\u5c31\u6b7b\u5b9a\u4e86\u3002";
                this.dialogues[7] = new StringBuffer().append("Tha\u0301nh Thu\u0309y la\u0300m gia\u0309m s\u01b0\u0301c t\u00e2\u0301n c\u00f4ng cu\u0309a Thu\u0301 Nh\u00e2n\nNh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c:\nVa\u0300ng").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                // Quest 7 is the only case that writes index 10, the last of the eleven dialogues
                // slots.
                this.dialogues[10] = "\u6682\u65f6\u6ca1\u6709\u76f8\u5173\u4efb\u52a1\uff0c\u4f60\u627e\u5176\u4ed6\u4eba\u770b\u770b\u5462\uff1f";
                return;
            case 8:
                // Quest 8: item amount 1, gold 10000, experience 20000. It is the first quest with
                // four choices.
                this.level = 8;
                this.category = 11;
                this.goldReward = 10000;
                this.expReward = 20000;
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 32;
                // Slot 0 reuses 32, the same value as quest 6, and slot 1 is 5 or 15. The summary
                // therefore reads swordNames[31] and swordNames[4] or swordNames[14].
                this.rewardIndices[1] = (byte) (GameCanvas.isMale ? 5 : 15);
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 1;
                this.itemNames[0] = "Thu\u0301 nh\u00e2n Lu\u0323c h\u00f4\u0323 pha\u0301p";
                this.title = "Ba\u0309o v\u00ea\u0323 k\u00ea\u0301 hoa\u0323ch vinh quang";
                this.choices = new String[4];
                this.choices[0] = "Ti\u0300m ng\u01b0\u01a1\u0300i ba\u0301n thu\u00f4\u0301c no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "Ti\u0300m C\u01b0\u0323u Chi\u00ea\u0301n si\u0303 no\u0301i chuy\u00ea\u0323n";
                this.choices[2] = "\u0110\u1ebfn c\u1ef1c k\u1ef3 th\u1eddi kh\u00f4ng l\u0129nh v\u1ef1c, d\u1ee5c v\u1ecdng chi th\u00e0nh \u01a1\u0309 ph\u00eda t\u00e2y, h\u00e0ng ph\u1ee5c Th\u00fa nh\u00e2n Lu\u0323c h\u1ed9 ph\u00e1p";
                this.choices[3] = "Ti\u0300m Truy\u00ea\u0300n t\u00f4\u0301ng \u0110a\u0323i ti\u00ean no\u0301i chuy\u00ea\u0323n";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 0 pairs with dialogues[0]. This case also fills dialogues[9] and places its
                // reward summary in dialogues[5], three slots in all.
                this.flags[0] = true;
                this.dialogues[0] = "M\u1ecdi th\u1ee9 \u0111\u1ec1u \u0111\u00e3 s\u1eb5n s\u00e0ng. La\u0300 th\u01a1\u0300i \u0111i\u00ea\u0309m l\u1eadp k\u1ebf ho\u1ea1ch \u0111\u1ec3 ph\u1ea3n c\u00f4ng. B\u1ea1n ha\u0303y \u0111i ti\u0300m c\u1ef1u chi\u1ebfn binh \u0111\u1ec3 th\u01b0\u01a1ng lu\u01a1\u0323ng c\u1ee5 th\u1ec3 \u0111i.";
                this.dialogues[9] = "\u625e\u536b\u8363\u8000\u8ba1\u5212\u6b63\u5f0f\u5f00\u59cb!\u9996\u5148\u4f60\u5fc5\u987b\u5230\u201c\u8d85\u65f6\u7a7a\u9886\u57df\u201d\u964d\u4f0f\u517d\u4eba\u7eff\u62a4\u6cd5\uff0c\u51fb\u8d25\u4ed6\u4e4b\u540e\uff0c\u53bb\u627e\u4f20\u9001\u5927\u4ed9\u3002\u8fd9\u6837\u6211\u4eec\u5c31\u80fd\u901a\u8fc7\u4f20\u9001\u5927\u4ed9\u987a\u5229\u8fdb\u5165\u5df4\u7c73\u7279\u9ad8\u539f\u7684\u5165\u53e3\u3002\u201c\u8d85\u65f6\u7a7a\u9886\u57df\u201d\u5165\u53e3\u5728\u6b32\u671b\u4e4b\u57ce\u7684\u897f\u8fb9";
                // The append of an empty string between goldReward and the experience text adds no
                // characters. The output is the same as the other summaries built this way.
                this.dialogues[5] = new StringBuffer().append("Ng\u01b0\u01a1i ha\u0303y \u0111\u00e1nh b\u1ea1i tr\u00f4ng coi c\u1ef1c k\u1ef3 th\u1eddi kh\u00f4ng l\u0129nh v\u1ef1c \u0111\u00edch Th\u00fa nh\u00e2n Lu\u0323c h\u1ed9 ph\u00e1p, b\u00e2y gi\u1edd b\u1eaft \u0111\u1ea7u, ng\u01b0\u01a1i c\u00f3 th\u1ec3 th\u00f4ng qua ta tr\u1ef1c ti\u1ebfp truy\u00ea\u0300n t\u00f4\u0301ng \u0111\u00ea\u0301n cao nguy\u00ean Ba Mite\nNh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c:\nVa\u0300ng").append(this.goldReward).append("").append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 9:
                // Quest 9: item amount 8, gold 12000, experience 25000.
                this.level = 9;
                this.category = 5;
                this.goldReward = 12000;
                this.expReward = 25000;
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 23;
                // 6 or 16 depending on GameCanvas.isMale. With slot 0 at 23, the summary reads
                // swordNames[22] and swordNames[5] or swordNames[15].
                this.rewardIndices[1] = (byte) (GameCanvas.isMale ? 6 : 16);
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 8;
                this.itemNames[0] = "Phi long chi d\u01b0\u0323c";
                this.title = "\u0110\u01b0\u01a1\u0300ng Ha\u0300nh tri\u0300nh";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 5 pairs with dialogues[5]. dialogues[7] is also filled, and the reward
                // summary goes to dialogues[8].
                this.flags[5] = true;
                this.choices = new String[4];
                this.choices[0] = "Ti\u0300m Truy\u00ea\u0300n t\u00f4\u0301ng \u0110a\u0323i ti\u00ean no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "Ti\u0300m Quy\u0309 c\u01a1\u0300 ba\u0323c no\u0301i chuy\u00ea\u0323n";
                this.choices[2] = "\u5230\u5df4\u7c73\u7279\u9ad8\u539f\u5165\u53e3\uff0c\u53ef\u4ee5\u901a\u8fc7\u4f20\u9001\u5927\u4ed9\u4f20\u9001\u8fdb\u5165\uff0c\u4ece\u98de\u9f99\u8eab\u4e0a\u83b7\u53d68\u7ec4\u98de\u9f99\u4e4b\u7ffc";
                this.choices[3] = "Ti\u0300m Quy\u0309 c\u01a1\u0300 ba\u0323c no\u0301i chuy\u00ea\u0323n";
                this.dialogues[5] = "Ng\u01b0\u01a1i \u0111\u1eebng xem th\u01b0\u01a1\u0300ng \u0110\u00e1nh c\u01b0\u01a1\u0323c qu\u1ef7, th\u1eadt ra th\u00ec h\u1eafn \u0111\u00e3 v\u00ec ch\u00fang ta thu ph\u1ee5c \u0111\u01b0\u1eddng l\u00e0m xong c\u1eb7n k\u1ebd va\u0323ch k\u1ebf ho\u1ea1ch. \u0110i t\u00ecm h\u1eafn \u0111i";
                this.dialogues[7] = "Tr\u1edf l\u1ea1i nh\u00e0 v\u01b0\u1eddn \u0111\u00edch ng\u00e0y s\u1ebd ph\u1ea3i t\u1edbi g\u1ea7n. ha ha, nh\u01b0ng l\u00e0 ch\u00fang ta c\u0169ng kh\u00f4ng c\u00f3 th\u1ec3 khinh th\u01b0\u1eddng. ng\u01b0\u01a1i \u0111i tr\u01b0\u1edbc ba Mite cao nguy\u00ean nh\u1eadp kh\u1ea9u, t\u1eeb \u0111\u00f3ng \u1edf \u0111\u00edch \u0111\u1ecbch qu\u00e2n phi long tr\u00ean ng\u01b0\u1eddi \u0111\u1ea1t \u0111\u01b0\u1ee3c 8 t\u1ed5 phi long chi d\u1ef1c giao cho ta \u0111i, ta c\u00f3 th\u1ec3 th\u00f4ng qua phi long chi d\u1ef1c t\u0103ng l\u00ean qu\u00e2n ta \u0111\u00edch ph\u00f2ng ng\u1ef1 n\u0103ng l\u1ef1c. ba mite cao nguy\u00ean nh\u1eadp kh\u1ea9u b\u00e2y gi\u1edd c\u00f3 th\u1ec3 t\u1eeb truy\u1ec1n t\u1ed1ng \u0111\u1ea1i ti\u00ean n\u01a1i \u0111\u00f3 tr\u1ef1c ti\u1ebfp truy\u1ec1n t\u1ed1ng qua\u0301 kh\u01b0\u0301";
                // Four spaces are appended between the gold number and the experience text, so
                // 12000 is followed by four spaces in the stored summary.
                this.dialogues[8] = new StringBuffer().append("\u8d4c\u9b3c\u4e5f\u4f1a\u6709\u7528\u5904\u7684\u65f6\u5019\u3002\u6211\u4e5f\u53ef\u4ee5\u4e3a\u6211\u519b\u51fa\u70b9\u529b\u4e86\u3002\n\u83b7\u5f97:\n\u91d1\u94b1").append(this.goldReward).append("    ").append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 10:
                // Quest 10: item amount 10, gold 18000, experience 30000. From here to quest 13,
                // category stays at 10.
                this.level = 10;
                this.category = 10;
                this.goldReward = 18000;
                this.expReward = 30000;
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 24;
                // These are the same indices as quest 5: 24 and 7 or 17.
                this.rewardIndices[1] = (byte) (GameCanvas.isMale ? 7 : 17);
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 10;
                this.itemNames[0] = "L\u01b0\u01a1\u0303i ha\u0301i t\u01b0\u0309 th\u00e2\u0300n";
                this.title = "Tr\u01b0\u01a1\u0301c \u0111\u00eam quy\u00ea\u0301t chi\u00ea\u0301n 1";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 7 pairs with dialogues[7]. dialogues[6] is also filled, and the summary
                // goes to dialogues[8].
                this.flags[7] = true;
                this.choices = new String[4];
                this.choices[0] = "Ti\u0300m Quy\u0309 c\u01a1\u0300 ba\u0323c no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "Ti\u0300m ke\u0309 bu\u0309n xi\u0309n no\u0301i chuy\u00ea\u0323n";
                this.choices[2] = "\u5230\u5bc2\u5bde\u5e9f\u589f\u4e00\u5e26\uff0c\u5bc2\u5bde\u5e9f\u589f\u7531\u5df4\u7c73\u7279\u9ad8\u539f\u5165\u53e3\u5f80\u897f\u8fdb\u5165\uff0c\u51fb\u8d2510\u4e2a\u6b7b\u7075\u7cbe\u9510\u6b7b\u4ea1\u9570\u5200\u624b\u3002";
                this.choices[3] = "Ti\u0300m ke\u0309 bu\u0309n xi\u0309n no\u0301i chuy\u00ea\u0323n";
                this.dialogues[7] = "K\u00ea\u0301 hoa\u0323ch ti\u00ea\u0301p theo la\u0300 ke\u0309 bu\u0309n xi\u0309n, ti\u0300m g\u0103\u0323p \u0111i";
                this.dialogues[6] = "\u7ec8\u4e8e\u8981\u8f6e\u5230\u6211\u51fa\u573a\u4e86\u3002\u5df2\u7ecf\u5fcd\u4e86\u90a3\u4e9b\u53ef\u6076\u7684\u517d\u4eba\u6b7b\u7075\u6709\u4e00\u9635\u5b50\u4e86\u3002\u6b7b\u7075\u7684\u7cbe\u9510\u90e8\u961f\u6b7b\u4ea1\u9570\u5200\u624b\u9a7b\u5b88\u5728\u6bc1\u706d\u4e4b\u6797\u4e00\u5e26\uff0c\u628a\u4ed6\u4eec\u51fb\u9000\uff0c\u7136\u540e\u6211\u4eec\u90a3\u5c31\u53ef\u4ee5\u4e00\u8def\u5f80\u897f\u76f4\u62b5\u7cbe\u7075\u57ce\uff0c\u91cd\u593a\u5bb6\u56ed\u3002";
                // This summary begins with a newline before the reward heading. It resolves the
                // same indices as quest 5: swordNames[23] and swordNames[6] or swordNames[16].
                this.dialogues[8] = new StringBuffer().append("\nNh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c:\nVa\u0300ng").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 11:
                // Quest 11: item amount 20, the largest per-quest amount. Gold is 20000 and
                // experience is 40000.
                this.level = 11;
                this.category = 10;
                this.goldReward = 20000;
                this.expReward = 40000;
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 25;
                // Slot 0 is 25, giving swordNames[24]. Slot 1 is 8 or 18, giving swordNames[7] or
                // swordNames[17].
                this.rewardIndices[1] = (byte) (GameCanvas.isMale ? 8 : 18);
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 20;
                this.itemNames[0] = "Cao c\u00e2\u0301p thu\u0301 c\u00f4n tru\u0300ng";
                this.title = "Tr\u01b0\u01a1\u0301c \u0111\u00eam quy\u00ea\u0301t chi\u00ea\u0301n 2";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 6 pairs with dialogues[6]. dialogues[3] and the summary in dialogues[8] are
                // also filled.
                this.flags[6] = true;
                this.choices = new String[4];
                this.choices[0] = "Ti\u0300m ke\u0309 bu\u0309n xi\u0309n no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "Ti\u0300m ng\u01b0\u01a1\u0300i H\u01a1\u0323p tha\u0300nh no\u0301i chuy\u00ea\u0323n";
                this.choices[2] = "\u5230\u5e7d\u5f71\u6811\u6797\u4ee5\u897f\u4e00\u5e26\uff0c\u5bc2\u5bde\u5e9f\u589f\u518d\u5f80\u897f\u8d70\u7a7f\u8fc7\u5deb\u7075\u9a7b\u5730\u548c\u9b54\u5e7b\u6d77\u6751\u5c31\u662f\u5e7d\u5f71\u6811\u6797\u3002\u51fb\u8d2520\u4e2a\u9ad8\u7ea7\u517d\u6606\u866b\u3002";
                this.choices[3] = "Ti\u0300m ng\u01b0\u01a1\u0300i H\u01a1\u0323p tha\u0300nh no\u0301i chuy\u00ea\u0323n";
                this.dialogues[6] = "Ng\u01b0\u01a1\u0300i h\u01a1\u0323p tha\u0300nh \u0111ang n\u00f4n mu\u00f4\u0301n th\u01b0\u0309 \u0111\u00e2y, ti\u0300m g\u0103\u0323p \u0111i";
                this.dialogues[3] = "T\u00e2\u0301t ca\u0309 \u0111a\u0303 s\u0103\u0303n sa\u0300ng, chi\u0309 co\u0300n thi\u00ea\u0301u C\u00f4n tru\u0300ng. \u0110\u00ea\u0301n pha\u0301 hu\u0309y khu r\u01b0\u0300ng \u01a1\u0309 phi\u0301a T\u00e2y, \u0111a\u0301nh ba\u0323i 20 Thu\u0301 nh\u00e2n cao c\u00e2\u0301p tru\u0300ng. Ca\u0309 bo\u0323n Thu\u0301 nh\u00e2n Chu h\u00f4\u0323 pha\u0301p gh\u00ea t\u01a1\u0309m, chu\u0301ng g\u00e2y \u00f4 nhi\u00ea\u0303m ca\u0309 tha\u0300nh ph\u00f4\u0301";
                this.dialogues[8] = new StringBuffer().append("\u01af\u0300k. T\u00f4\u0301t \u0111\u00e2y la\u0300 ph\u00e2\u0300n th\u01b0\u01a1\u0309ng\nNh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c:\nTi\u00ea\u0300n").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 12:
                // Quest 12: item amount 1, gold 25000, experience 50000. Title, choices and
                // dialogues follow the same four-choice layout as quests 8 through 11.
                this.level = 12;
                this.category = 10;
                this.goldReward = 25000;
                this.expReward = 50000;
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 25;
                // Slot 1 is 9 or 19, giving swordNames[8] or swordNames[18]. Slot 0 stays at 25,
                // the same as quest 11.
                this.rewardIndices[1] = (byte) (GameCanvas.isMale ? 9 : 19);
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 1;
                this.itemNames[0] = "Thu\u0301 nh\u00e2n Chu h\u00f4\u0323 pha\u0301p";
                this.title = "\u6545\u571f\u91cd\u56de";
                this.dialogues = new String[11];
                this.flags = new boolean[10];
                // Flag 3 pairs with dialogues[3]. dialogues[4] and the summary in dialogues[8] are
                // also filled.
                this.flags[3] = true;
                this.choices = new String[4];
                this.choices[0] = "Ti\u0300m ng\u01b0\u01a1\u0300i H\u01a1\u0323p tha\u0300nh no\u0301i chuy\u00ea\u0323n";
                this.choices[1] = "Ti\u0300m ng\u01b0\u01a1\u0300i qua\u0309n li\u0301 kho ha\u0300ng no\u0301 chuy\u00ea\u0323n";
                this.choices[2] = "\u5230\u6211\u4eec\u66fe\u7ecf\u7684\u5bb6\u56ed\u201c\u7cbe\u7075\u57ce\u201d\uff0c\u6b7c\u706d\u517d\u4eba\u6700\u9ad8\u62a4\u6cd5\u6731\u62a4\u6cd5";
                this.choices[3] = "Ti\u0300m ng\u01b0\u01a1\u0300i qua\u0309n li\u0301 kho ha\u0300ng no\u0301 chuy\u00ea\u0323n";
                this.dialogues[3] = "\u6700\u540e\u7684\u51b3\u6597\uff0c\u6211\u4eec\u8981\u91cd\u56de\u5bb6\u56ed\u3002\u5148\u53bb\u627e\u4ed3\u5e93\u7ba1\u7406\u5458\u5427\u3002\u4ed6\u4f1a\u544a\u8bc9\u4f60\u8be6\u7ec6\u7684\u8ba1\u5212\u7684\u3002";
                this.dialogues[4] = "\u6700\u540e\u7684\u51b3\u6597\uff0c\u6211\u4eec\u8981\u89e3\u653e\u7cbe\u7075\u57ce,\u5c06\u8981\u91cd\u8fd4\u5bb6\u56ed\u7684\u5fc3\u60c5\u771f\u662f\u65e0\u4e0e\u4f26\u6bd4\u3002\u53bb\u6218\u6597\u5427\u3002\u6b7c\u706d\u9a7b\u5b88\u5728\u7cbe\u7075\u57ce\u7684\u517d\u4eba\u6700\u9ad8\u62a4\u6cd5\u6731\u62a4\u6cd5";
                this.dialogues[8] = new StringBuffer().append("\u6211\u4eec\u89e3\u653e\u4e86\u3002\u8be5\u6b7b\u7684\u517d\u4eba\uff0c\u611a\u7b28\u7684\u6b7b\u7075\uff0c\u4fb5\u7565\u8005\u7ec8\u5f52\u5f97\u5230\u4e86\u8be5\u5f97\u7684\u4e0b\u573a\u3002\u6211\u4eec\u7684\u751f\u6d3b\u53c8\u5c06\u56de\u5230\u5e73\u9759\u3002\u5f81\u6218\u81f3\u6b64\uff0c\u867d\u4eba\u5df2\u75b2\u4e4f\uff0c\u4f46\u7ec8\u7a76\u80dc\u5229\u3002\u597d\u597d\u4fee\u517b\u5427\u3002\u611f\u8c22\u4f60\u62ef\u6551\u7cbe\u7075\u56fd\u3002\u8c22\u8c22\u4f60\u54c1\u73a9\u6211\u4eec\u7684\u6e38\u620f\u3002\n\u83b7\u5f97:\n\u91d1\u94b1").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            case 13:
                // Quest 13 copies quest 12's item name, item amount, reward indices and dialogue
                // slots 3, 4 and 8. It differs in title, in some text, and in rewards of 50000
                // gold and 70000 experience.
                this.level = 13;
                this.category = 10;
                this.goldReward = 50000;
                this.expReward = 70000;
                this.rewardIndices = new byte[2];
                this.rewardIndices[0] = 25;
                this.rewardIndices[1] = (byte) (GameCanvas.isMale ? 9 : 19);
                this.minCounts = new byte[1];
                this.itemAmounts = new byte[1];
                this.extraBytes = new byte[1];
                this.itemNames = new String[1];
                this.minCounts[0] = 1;
                this.itemAmounts[0] = 1;
                this.itemNames[0] = "Thu\u0301 nh\u00e2n Chu h\u00f4\u0323 pha\u0301p";
                this.title = "\u6625\u5149\u660e\u5a9a";
                this.dialogues = new String[11];
                // flags is allocated but no entry is set to true. Quest 13 is the only handled
                // case whose ten flags all stay false, so any lookup of a true flag finds nothing.
                this.flags = new boolean[10];
                this.choices = new String[4];
                this.choices[0] = "Vi\u00ea\u0323t ho\u0301a b\u01a1\u0309i T.E.A.M [localizer.example]";
                this.choices[1] = "Ti\u0300m ng\u01b0\u01a1\u0300i qua\u0309n li\u0301 kho ha\u0300ng no\u0301 chuy\u00ea\u0323n";
                this.choices[2] = "\u5230\u6211\u4eec\u66fe\u7ecf\u7684\u5bb6\u56ed\u201c\u7cbe\u7075\u57ce\u201d\uff0c\u6b7c\u706d\u517d\u4eba\u6700\u9ad8\u62a4\u6cd5\u6731\u62a4\u6cd5";
                this.choices[3] = "Ti\u0300m ng\u01b0\u01a1\u0300i qua\u0309n li\u0301 kho ha\u0300ng no\u0301 chuy\u00ea\u0323n";
                this.dialogues[3] = "\u6700\u540e\u7684\u51b3\u6597\uff0c\u6211\u4eec\u8981\u91cd\u56de\u5bb6\u56ed\u3002\u5148\u53bb\u627e\u4ed3\u5e93\u7ba1\u7406\u5458\u5427\u3002\u4ed6\u4f1a\u544a\u8bc9\u4f60\u8be6\u7ec6\u7684\u8ba1\u5212\u7684\u3002";
                this.dialogues[4] = "\u6700\u540e\u7684\u51b3\u6597\uff0c\u6211\u4eec\u8981\u89e3\u653e\u7cbe\u7075\u57ce,\u5c06\u8981\u91cd\u8fd4\u5bb6\u56ed\u7684\u5fc3\u60c5\u771f\u662f\u65e0\u4e0e\u4f26\u6bd4\u3002\u53bb\u6218\u6597\u5427\u3002\u6b7c\u706d\u9a7b\u5b88\u5728\u7cbe\u7075\u57ce\u7684\u517d\u4eba\u6700\u9ad8\u62a4\u6cd5\u6731\u62a4\u6cd5";
                // Built the same way as quest 12's summary. It appends 50000 and 70000, then
                // swordNames[24] and swordNames[8] or swordNames[18].
                this.dialogues[8] = new StringBuffer().append("\u6211\u4eec\u89e3\u653e\u4e86\u3002\u8be5\u6b7b\u7684\u517d\u4eba\uff0c\u611a\u7b28\u7684\u6b7b\u7075\uff0c\u4fb5\u7565\u8005\u7ec8\u5f52\u5f97\u5230\u4e86\u8be5\u5f97\u7684\u4e0b\u573a\u3002\u6211\u4eec\u7684\u751f\u6d3b\u53c8\u5c06\u56de\u5230\u5e73\u9759\u3002\u5f81\u6218\u81f3\u6b64\uff0c\u4eba\u5df2\u75b2\u4e4f\u3002\u597d\u597d\u4fee\u517b\u5427\u3002\u611f\u8c22\u4f60\u62ef\u6551\u7cbe\u7075\u56fd\u3002\u8c22\u8c22\u4f60\u54c1\u73a9\u6211\u4eec\u7684\u6e38\u620f\u3002\n\u83b7\u5f97:\n\u91d1\u94b1").append(this.goldReward).append("Kinh nghi\u00ea\u0323m").append(this.expReward).append("\n").append(GameCanvas.swordNames[this.rewardIndices[0] - 1]).append("\n").append(GameCanvas.swordNames[this.rewardIndices[1] - 1]).toString();
                return;
            default:
                // An unmatched questId, such as 0, a negative number or 14, returns without
                // assigning anything. Every array and string stays null and every number stays 0,
                // so callers must check before using the object.
                return;
        }
    }
}
