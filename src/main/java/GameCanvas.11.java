/*
 * Manages equipment and player stats. Equipped items sit in three parallel per-slot arrays, and
 * the shared backpack sits in three parallel static arrays; moving an item either way adds or
 * removes the item's table bonuses, its upgrade bonus and its energy or health capacity on the
 * static player. Every change ends with copyPackedFrame(bagOffset) so the display follows the new
 * arrays. The rest advances sprite animations, sends an SMS, adds difficulty-scaled energy and
 * health, and checks cumulative experience against a cubic level curve.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable {
    private String baseUrl = "http://wap.example/";
    private Image frameImage;
    private String accessCode = "000000000";
    private int selectedIndex;
    private byte phase = 1;
    private int scrollY;
    public static Image iconImage2;
    private byte difficulty;
    private int cooldown = 20;
    private int frameIndex;
    private Sprite cursorSprite;
    private Sprite[] animators;
    private Image rightImage;
    private int[] cellTypes;
    private Image[] iconImages;
    private Image[] frameImages;
    private Graphics currentGraphics;
    private static PlayerData player;
    /**
     * Equipped state indexed by slot. bagSlots holds a 1-based item id, where 0 means empty and
     * id-1 is the levelTable row; heroTypes and bonusFlags hold that item's type and upgrade
     * level.
     */
    private byte[] bagSlots;
    private byte[] bagItems;
    /**
     * Backpack entries, kept index-aligned with bagItemX (type) and bagItemY (upgrade level);
     * every move copies or clears all three together.
     */
    private static byte[] bagItems2;
    private static byte[] bagItemX;
    private static byte[] bagItemY;
    private byte[] heroTypes;
    private byte[] bonusFlags;
    private int bagIndex;
    private int bagOffset;

    /**
     * Closes gaps in the backpack by sliding later positive entries left. For example, [0,5,0,7]
     * becomes [5,0,7,0] on the first pass and [5,7,0,0] on the second.
     */
    private void compactBoard() {
        int i;

        for (int n = 0; n < GameCanvas.bagItems2.length; n++) {
            if (GameCanvas.bagItems2[n] <= 0) {
                i = n;

                // Each positive successor moves one place left and its old place is zeroed, so a
                // run of gaps needs later outer passes to collapse fully.
                for (int m = i; m < GameCanvas.bagItems2.length - 1; m++) {
                    if (GameCanvas.bagItems2[m + 1] > 0) {
                        GameCanvas.bagItems2[m] = GameCanvas.bagItems2[m + 1];
                        GameCanvas.bagItemX[m] = GameCanvas.bagItemX[m + 1];
                        GameCanvas.bagItemY[m] = GameCanvas.bagItemY[m + 1];
                        GameCanvas.bagItems2[m + 1] = 0;
                        GameCanvas.bagItemX[m + 1] = 0;
                        GameCanvas.bagItemY[m + 1] = 0;
                    }
                }
            }
        }

        copyPackedFrame(bagOffset);
    }

    /**
     * Unequips slot sel into the first backpack entry equal to 0 and reverses every stat the item
     * gave. It returns false with nothing changed when no entry is 0.
     */
    private boolean sendToBoard(int sel) {
        int found = 0;

        for (int slot = 0; slot < GameCanvas.bagItems2.length; slot++) {
            if (GameCanvas.bagItems2[slot] == 0) {
                found = 1;
                GameCanvas.bagItems2[slot] = this.bagSlots[sel];
                GameCanvas.bagItemX[slot] = this.heroTypes[sel];
                GameCanvas.bagItemY[slot] = this.bonusFlags[sel];
                break;
            }
        }

        if (found != 0) {
            // The -1 converts the 1-based id to a table row, and the sign -1 subtracts the item's
            // attack or defense.
            applyStatBonus(this.bagSlots[sel] - 1, -1);
            // upgrade bonus: 2 per level up to 5, growing faster above
            if (this.bonusFlags[sel] > 0) {
                // Slot 0 carries attack and the other slot carries defense. For example, bonus 3
                // gives 3<<1 = 6, and bonus 7 gives 7*(2+7-5) = 28.
                if (sel == 0) {
                    GameCanvas.player.attack -=
                            this.bonusFlags[sel] < 6
                                    ? this.bonusFlags[sel] << 1
                                    : this.bonusFlags[sel] * (2 + this.bonusFlags[sel] - 5);
                } else {
                    GameCanvas.player.defense -=
                            this.bonusFlags[sel] < 6
                                    ? this.bonusFlags[sel] << 1
                                    : this.bonusFlags[sel] * (2 + this.bonusFlags[sel] - 5);
                }
            }

            if (matchesGroupA(this.heroTypes[sel])) {
                GameCanvas.player.maxEnergy -= 100;
                // Current energy is clamped so it never exceeds the lowered capacity.
                if (GameCanvas.player.energy > GameCanvas.player.maxEnergy) {
                    GameCanvas.player.energy = GameCanvas.player.maxEnergy;
                }
            }

            if (matchesGroupB(this.heroTypes[sel])) {
                GameCanvas.player.maxHealth -= 100;
                if (GameCanvas.player.health > GameCanvas.player.maxHealth) {
                    GameCanvas.player.health = GameCanvas.player.maxHealth;
                }
            }

            this.bagSlots[sel] = 0;
            this.heroTypes[sel] = 0;
            this.bonusFlags[sel] = 0;
            copyPackedFrame(this.bagOffset);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Equips the backpack entry at bagIndex. The target slot and required level are read from the
     * levelTable row of bagItems[index]. Returns false, leaving everything unchanged, when the
     * player's level is below column 2 of that row.
     */
    private boolean swapWithBoard(int index) {
        int slot = levelTable[this.bagItems[index] - 1][0];
        if (GameCanvas.player.level >= levelTable[this.bagItems[index] - 1][2]) {
            // An empty slot only gains bonuses. The occupied branch below swaps the two items and
            // must remove the old bonuses first.
            if (this.bagSlots[slot] == 0) {
                this.bagSlots[slot] = GameCanvas.bagItems2[this.bagIndex];
                this.heroTypes[slot] = GameCanvas.bagItemX[this.bagIndex];
                this.bonusFlags[slot] = GameCanvas.bagItemY[this.bagIndex];
                GameCanvas.bagItems2[this.bagIndex] = 0;
                GameCanvas.bagItemX[this.bagIndex] = 0;
                GameCanvas.bagItemY[this.bagIndex] = 0;
                applyStatBonus(this.bagSlots[slot] - 1, 1);
                if (this.bonusFlags[slot] > 0) {
                    if (slot == 0) {
                        GameCanvas.player.attack +=
                                this.bonusFlags[slot] < 6
                                        ? this.bonusFlags[slot] << 1
                                        : this.bonusFlags[slot] * (2 + this.bonusFlags[slot] - 5);
                    } else {
                        GameCanvas.player.defense +=
                                this.bonusFlags[slot] < 6
                                        ? this.bonusFlags[slot] << 1
                                        : this.bonusFlags[slot] * (2 + this.bonusFlags[slot] - 5);
                    }
                }

                if (matchesGroupA(this.heroTypes[slot])) {
                    GameCanvas.player.maxEnergy += 100;
                }

                if (matchesGroupB(this.heroTypes[slot])) {
                    GameCanvas.player.maxHealth += 100;
                }
            } else {
                // The old item is captured before the slot is overwritten so it can be written
                // back into the backpack entry.
                byte oldItem = this.bagSlots[slot];
                byte oldType = this.heroTypes[slot];
                byte oldBonus = this.bonusFlags[slot];
                if (oldBonus > 0) {
                    if (slot == 0) {
                        // This uses bonusFlags[slot] while it still holds the old item's level, so
                        // it runs before the overwrite on the lines below.
                        GameCanvas.player.attack -=
                                this.bonusFlags[slot] < 6
                                        ? this.bonusFlags[slot] << 1
                                        : this.bonusFlags[slot] * (2 + this.bonusFlags[slot] - 5);
                    } else {
                        GameCanvas.player.defense -=
                                this.bonusFlags[slot] < 6
                                        ? this.bonusFlags[slot] << 1
                                        : this.bonusFlags[slot] * (2 + this.bonusFlags[slot] - 5);
                    }
                }

                // keep current values so a swap does not refill or drain them
                int savedEnergy = GameCanvas.player.energy;
                int savedHealth = GameCanvas.player.health;
                // Capacity drops by 100 for the outgoing item, and current values are clamped to
                // the lower capacity.
                if (matchesGroupA(oldType)) {
                    GameCanvas.player.maxEnergy -= 100;
                    if (GameCanvas.player.energy > GameCanvas.player.maxEnergy) {
                        GameCanvas.player.energy = GameCanvas.player.maxEnergy;
                    }
                }

                if (matchesGroupB(oldType)) {
                    GameCanvas.player.maxHealth -= 100;
                    if (GameCanvas.player.health > GameCanvas.player.maxHealth) {
                        GameCanvas.player.health = GameCanvas.player.maxHealth;
                    }
                }

                this.heroTypes[slot] = GameCanvas.bagItemX[this.bagIndex];
                this.bonusFlags[slot] = GameCanvas.bagItemY[this.bagIndex];
                // This must run while bagSlots[slot] still holds the old id, so the old item's
                // table bonus is removed and not the new one's.
                applyStatBonus(this.bagSlots[slot] - 1, -1);
                this.bagSlots[slot] = this.bagItems[index];
                GameCanvas.bagItems2[this.bagIndex] = oldItem;
                GameCanvas.bagItemX[this.bagIndex] = oldType;
                GameCanvas.bagItemY[this.bagIndex] = oldBonus;
                applyStatBonus(this.bagSlots[slot] - 1, 1);
                if (this.bonusFlags[slot] > 0) {
                    if (slot == 0) {
                        GameCanvas.player.attack +=
                                this.bonusFlags[slot] < 6
                                        ? this.bonusFlags[slot] << 1
                                        : this.bonusFlags[slot] * (2 + this.bonusFlags[slot] - 5);
                    } else {
                        GameCanvas.player.defense +=
                                this.bonusFlags[slot] < 6
                                        ? this.bonusFlags[slot] << 1
                                        : this.bonusFlags[slot] * (2 + this.bonusFlags[slot] - 5);
                    }
                }

                // Energy and health are restored only when the incoming item also raises that
                // capacity. Otherwise the clamped value from above is kept.
                if (matchesGroupA(this.heroTypes[slot])) {
                    GameCanvas.player.maxEnergy += 100;
                    GameCanvas.player.energy = savedEnergy;
                }

                if (matchesGroupB(this.heroTypes[slot])) {
                    GameCanvas.player.maxHealth += 100;
                    GameCanvas.player.health = savedHealth;
                }
            }

            copyPackedFrame(this.bagOffset);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Column 0 of the row selects the stat: 0 adds column 3 to attack and 1 adds column 4 to
     * defense. Any other value changes nothing. A sign of 1 applies the bonus and -1 removes it.
     */
    private static void applyStatBonus(int item, int sign) {
        switch (levelTable[item][0]) {
            case 0:
                GameCanvas.player.attack += sign * levelTable[item][3];
                break;
            case 1:
                GameCanvas.player.defense += sign * levelTable[item][4];
        }
    }

    /**
     * Restarts a sprite at the first frame of animIndex and clears finished.
     */
    private static void resetAnimator(Sprite sprite, int animIndex) {
        sprite.animation = animIndex;
        sprite.tick = 0;
        sprite.frame = 0;
        sprite.finished = false;
    }

    /**
     * Moves a sprite one tick forward. A frame with duration d lasts d+1 calls; for example, d=2
     * gives tick 0, 1, 2 and then the next frame.
     */
    private void advanceAnimator(Sprite sprite) {
        // frame data holds (frame, duration) pairs
        if (sprite.tick < sprite.frameData[sprite.animation][(sprite.frame << 1) + 1]) {
            sprite.tick++;
        } else {
            sprite.tick = 0;
            sprite.frame++;
            // After the last frame the animation loops to frame 0. finished stays true until
            // resetAnimator clears it.
            if (sprite.frame >= sprite.frameCounts[sprite.animation]) {
                sprite.frame = 0;
                sprite.finished = true;
            }
        }

        // Only the cursor sprite falls back to animation 0 after a non-zero animation completes.
        // Other sprites keep looping.
        if (sprite.animation != 0 && sprite.finished && sprite == this.cursorSprite) {
            resetAnimator(this.cursorSprite, 0);
        }
    }

    /**
     * Sends text to number as an SMS. Any Throwable while opening or sending makes the result
     * false.
     */
    private static boolean sendSms(String number, String text) {
        boolean success = true;
        MessageConnection msgConn = null;

        try {
            msgConn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage msg = (TextMessage) msgConn.newMessage("text");
            msg.setAddress("sms://" + number);
            msg.setPayloadText(text);
            msgConn.send(msg);
        } catch (Throwable e) {
            success = false;
        }

        // The connection is closed whenever it was opened, even after a failed send, and a failure
        // to close also counts as failure.
        if (msgConn != null) {
            try {
                msgConn.close();
            } catch (Exception e) {
                success = false;
            }
        }

        return success;
    }

    /**
     * The gain is multiplied by difficulty and capped at maxEnergy.
     */
    private void addEnergy(int amount) {
        player.energy += amount * difficulty;
        if (player.energy >= player.maxEnergy) {
            player.energy = player.maxEnergy;
        }

        // The effect plays only for raw amounts above 2, whether or not the cap was reached.
        if (amount > 2) {
            player.playEffect(12);
        }
    }

    /**
     * Works like addEnergy but for health, with no effect.
     */
    private void addHealth(int amount) {
        player.health += amount * difficulty;
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
    }

    /**
     * Total experience needed to leave a level. Level 1 needs 30*(1+5)-80 = 100, level 2 needs
     * 30*(8+10)-80 = 460, and level 3 needs 1170.
     */
    private static int levelThreshold(int level) {
        return 30 * (level * level * level + level * 5) - 80;
    }

    /**
     * Experience is compared against a cumulative threshold and never spent, so one call raises
     * the level by at most one even when experience covers several.
     */
    private boolean tryLevelUp() {
        // nextLevelExperience is refreshed from the pre-increment level, so after a level-up it
        // still shows the threshold that was just passed.
        player.nextLevelExperience = levelThreshold(player.level);
        if (player.experience < player.nextLevelExperience) {
            return false;
        } else {
            player.level++;
            // A level-up refills energy and health and grants 5 stat points.
            player.energy = player.maxEnergy;
            player.health = player.maxHealth;
            player.statPoints += 5;
            return true;
        }
    }
}
