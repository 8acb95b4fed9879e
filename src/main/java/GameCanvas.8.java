/*
 * Draws the in-game HUD and skill bar, turns the player's position into map tiles to fire label
 * events and camera pans, and runs a town quest chain in which walking into a building's columns
 * either advances the current stage or opens that building's menu. drawHud paints the HP/MP gauges
 * straight to the screen, then blits an offscreen strip that drawBuildBar has just repainted, so
 * drawBuildBar also advances the skill cooldowns once per HUD frame. updateTile and
 * checkZoneAction share the static player and currentStage. Quest steps flip currentStage.flags to
 * hand the next step to another building and bump unusedByte, which getTipText and checkTipState
 * use to choose tip text. addReward closes a stage by filing two reward items into free bag slots
 * and granting gold and experience.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // ---- Networking / Session ----
    private String baseUrl = "http://games.example/";
    private int menuIndex = 0;
    private String statusText = "";
    private String accessCode = "YOUR_APP_ID";
    private int selectedIndex;
    private byte phase = 1;

    // ---- Images ----
    private Image frameImage3;

    // ---- Quest data ----
    public static QuestData currentStage;

    // ===== Static/shared UI data =====
    public static Image appIcon;

    private int cooldown = 20;

    private Image buttonImage;
    /**
     * Holds two numbers shown in the HUD's first box: index 0 is read when isMale is true, index 1
     * otherwise, so the array needs at least two entries.
     */
    private int[] cellIds;
    /**
     * Same two-entry layout as cellIds, chosen by isMale, and drawn in the HUD's second box.
     */
    private int[] agilityPoints;
    public static boolean isMale;
    private Sprite[] layers;

    private Image iconBg;
    private Image backgroundImage3;
    private Image hpImage;
    private Image mpImage;
    private Image icon35Image;
    /**
     * The length of this array sets how many skill slots drawBuildBar draws; cooldowns, skillReady
     * and equipSlots are indexed by the same slot number, so each must be at least this long.
     */
    private Image[] iconImages;
    /**
     * Per-slot pixel height of the cooldown overlay; drawBuildBar counts it down and sets it back
     * to 16, the icon height, once it reaches zero.
     */
    private int[] cooldowns;
    /**
     * False while a slot's cooldown overlay is showing; drawBuildBar sets it back to true when the
     * overlay height runs out.
     */
    private boolean[] skillReady;
    /**
     * Per slot, an index into levelIndexes, giving the number printed on that skill icon.
     */
    private byte[] equipSlots;
    private Image boxImage;
    private Image fontImage;
    private Image hudImage;
    private Image iconImage;
    private Graphics g;
    /**
     * Text centred at the top of the skill strip; addReward replaces it with the level-up or
     * experience message.
     */
    private static String statusMessage = "";
    /**
     * Selects the active screen; updateTile and checkZoneAction switch it to event or
     * building-menu screens.
     */
    private static byte screenState;

    /**
     * Looked up through equipSlots, so it must cover every value stored there.
     */
    private int[] levelIndexes;
    private Font textFont;

    // ---- Resource loaders ----
    static ResourceLoader mainTextBank;
    /**
     * Set elsewhere; every full-screen clip and the strip width are taken from these.
     */
    public static int screenWidth, screenHeight;
    /**
     * updateTile replaces this with a fresh one-element array before each label event, so that
     * event's loading image is loaded anew every time.
     */
    private static Image[] loadingImages;
    private static Image redImage;
    static Image digitFont;
    private static Image countdownDigits;

    // ---- World state ----
    private static PlayerData player;
    /**
     * A tile index is row * mapCols + column, with pixel positions divided by tileHeight and
     * tileWidth, so both sizes must be nonzero before updateTile or checkZoneAction run.
     */
    private int mapCols, tileWidth, tileHeight;
    /**
     * Despite its name, updateTile stores the last tile index the player stood on here; a label
     * event fires only when the current tile differs from it.
     */
    private int hpAmount;
    /**
     * Drives cooldown pacing in drawBuildBar: slot i shrinks only on ticks divisible by i + 1.
     */
    private static int animTick;

    // ---- Menu state ----
    private int loadStep;
    /**
     * dialogLines holds menu entries wrapped to screenWidth - 35; infoLines holds quest dialogue
     * wrapped to screenWidth - 10.
     */
    private static String[] dialogLines, infoLines;
    /**
     * Reset to 0 when updateTile starts a label event.
     */
    private int eventIndex;

    // ---- Inventory / bag ----
    private static byte[] bagItems2, bagItemX, bagItemY;
    /**
     * Value 5 arms the label events in updateTile; starting an event sets it to 3, so it cannot
     * fire again until something sets it back to 5.
     */
    private static int mapIndex;

    // ---- Zone / quest actions ----
    public static ActionSlot[] actionSlots = new ActionSlot[4];
    /**
     * Parallel to labelPos: labelNames[i] names the text resource for the label at tile
     * labelPos[i], and a null name turns that label off.
     */
    private String[] labelNames;
    private int[] labelPos;
    /**
     * Offscreen strip drawn through textGraphics by drawBuildBar and blitted by drawHud; it is
     * drawn 56 pixels high.
     */
    private Image textImage;
    private Graphics textGraphics;

    // ---- Game rendering canvas ----
    private int cameraX;

    /**
     * Paints the portrait frame, the two numeric boxes and the HP/MP gauges, then the skill strip;
     * it assumes player, textImage and every image field are already loaded.
     */
    private void drawHud(Graphics g) {
        g.drawImage(frameImage3, 11, 7, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backgroundImage3, 38, 7, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backgroundImage3, 38, 16, Graphics.TOP | Graphics.LEFT);
        g.drawImage(boxImage, 39, 25, Graphics.TOP | Graphics.LEFT);
        g.drawImage(boxImage, 61, 25, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buttonImage, 42, 28, Graphics.TOP | Graphics.LEFT);
        g.drawImage(icon35Image, 64, 28, Graphics.TOP | Graphics.LEFT);
        // isMale picks entry 0 or 1; appending to an empty string only turns the int into text for
        // drawDigits.
        drawDigits(g, new StringBuffer().append("").append(cellIds[isMale ? 0 : 1]).toString(), digitFont, 43, 38);
        drawDigits(g, new StringBuffer().append("").append(agilityPoints[isMale ? 0 : 1]).toString(), digitFont, 65, 38);
        // The clip width scales the 40-pixel HP bar to the health ratio: hp 30 of maxHp 120 gives
        // 30 * 40 / 120 = 10 pixels, so only the left quarter of hpImage shows.
        g.setClip(41, 10, player.hp * 40 / player.maxHp, 16);
        g.drawImage(hpImage, 41, 10, Graphics.TOP | Graphics.LEFT);
        // Same scaling for MP; the clip cuts mpImage at the current ratio, and integer division
        // rounds the width down.
        g.setClip(41, 19, player.mp * 40 / player.maxMp, 16);
        g.drawImage(mpImage, 41, 19, Graphics.TOP | Graphics.LEFT);
        // The strip must be repainted before the blit below; otherwise drawHud would show the
        // previous frame's cooldowns and status text.
        drawBuildBar();
        g.setColor(16513030);
        // Restores a full-screen clip, or textImage would be cut to the narrow MP-bar rectangle
        // set above.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Places the strip 53 pixels above the bottom edge of the screen.
        g.drawImage(textImage, 0, screenHeight - 53, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repaints the offscreen skill strip: background, optional phase label, status text, then one
     * slot per icon with its level number, a lock hatch and a cooldown overlay. Each call also
     * advances the cooldowns, so their speed depends on how often the HUD is drawn.
     */
    private void drawBuildBar() {
        // Full clip first so the background button fills the whole strip.
        textGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawButton(textGraphics, 0, 0, screenWidth, 56);
        // The extra label at the top left appears only while phase is 2.
        if (phase == 2) {
            textGraphics.setColor(16774656);
            textGraphics.drawString("\u0110\u00f4i", 7, 3, Graphics.TOP | Graphics.LEFT);
        }
        textGraphics.setColor(16513030);
        textGraphics.drawString(statusMessage, screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
        // Bounds all slot drawing to the 56-pixel strip height.
        textGraphics.setClip(0, 0, screenWidth, 56);
        for (int index = 0; index < iconImages.length; index++) {
            // Slots sit 22 + cameraX pixels apart starting at x 22; with cameraX 0, slot 2's box
            // is at 66 and its icon, inset by 3, at 69.
            textGraphics.drawImage(boxImage, 22 + (22 + cameraX) * index, 26, Graphics.TOP | Graphics.LEFT);
            textGraphics.drawImage(iconImages[index], 25 + (22 + cameraX) * index, 29, Graphics.TOP | Graphics.LEFT);
            // The number shown on the icon is levelIndexes[equipSlots[index]], drawn 13 pixels
            // right of the box edge.
            drawDigits(textGraphics, new StringBuffer().append("").append(levelIndexes[equipSlots[index]]).toString(), digitFont, 35 + (22 + cameraX) * index, 36);
            // Sets the strip clip again so the hatch and overlay below stay inside the strip
            // whatever clip was left after the digits.
            textGraphics.setClip(0, 0, screenWidth, 56);
            // locked slots are hatched with horizontal lines
            if (player.unlocked < index) {
                textGraphics.setColor(0);
                // Eight lines at every second row (offsets 0, 2 … 14) hatch the 16-by-16 icon of a
                // slot numbered above player.unlocked.
                for (int lineOffset = 0; lineOffset < 16; lineOffset += 2) {
                    textGraphics.drawLine(25 + (22 + cameraX) * index, lineOffset + 29, 25 + (22 + cameraX) * index + 16, lineOffset + 29);
                }
            }
            // cooldown overlay shrinks until the skill is ready again
            if (!skillReady[index]) {
                textGraphics.setColor(15522522);
                // The overlay is drawn from the icon's top edge with a height equal to the
                // remaining cooldown, so it shrinks upward toward the top as the value falls.
                textGraphics.fillRect(25 + (22 + cameraX) * index, 29, 16, cooldowns[index]);
                // Higher slots recover more slowly: slot 0 loses a pixel every tick, while slot 3
                // loses one only when animTick is a multiple of 4, so its 16 pixels take 64 ticks.
                if (animTick % (index + 1) == 0) {
                    cooldowns[index]--;
                }
                // When the overlay is used up the slot becomes ready and the height is preset to
                // 16 for its next cooldown.
                if (cooldowns[index] <= 0) {
                    skillReady[index] = true;
                    cooldowns[index] = 16;
                }
            }
        }
    }

    /**
     * Works out the player's tile, may start a label event, then tries a camera pan; the heading
     * passed in is applied first and is still the player's heading when the method returns.
     */
    private void updateTile(int heading) {
        player.setHeading(heading);
        // The row comes from the player's vertical middle (posY + offsetY + height / 2) and the
        // column from posX + 3. With tileHeight 16, posY 40, offsetY 0, height 16 and mapCols 20,
        // the row is 3, and posX 37 with tileWidth 16 gives column 2, so the tile is 3 * 20 + 2 =
        // 62.
        int tile = (player.posY + player.offsetY + player.height / 2) / tileHeight * mapCols + (player.posX + 3) / tileWidth;
        int tileCopy = tile;
        int idx = 0;
        int found;

        // look up a label placed on the tile the player stands on
        while (true) {
            // Running past the end of labelPos means no label is on this tile, marked as -1.
            if (idx >= labelPos.length) {
                found = -1;
                break;
            }
            // The first matching tile with a non-null name wins; later duplicates at the same tile
            // are never reached.
            if (tileCopy == labelPos[idx] && labelNames[idx] != null) {
                found = idx;
                break;
            }
            idx++;
        }
        int foundIndex = found;
        // Fires only on a newly entered labelled tile while mapIndex is 5, and only when the
        // player is moving away from column 10: left of it moving left, or right of it moving
        // right. Standing in column 10 itself never fires.
        if (found != -1 && hpAmount != tile && mapIndex == 5 && (player.posX / tileWidth < 10 && player.speedX < 0 || player.posX / tileWidth > 10 && player.speedX > 0)) {
            int labelIndex = foundIndex;
            screenState = 42;
            // Because the array is new, the null check below always passes and image "/load0.png"
            // is loaded for this event.
            loadingImages = new Image[1];
            for (int loadIndex = 0; loadIndex < loadingImages.length; loadIndex++) {
                if (loadingImages[loadIndex] == null) {
                    loadingImages[loadIndex] = GameCanvas.loadImage(new StringBuffer().append("/load").append(loadIndex).append(".png").toString());
                }
            }
            eventIndex = 0;
            // The event text is loaded from a resource path made of "/" plus the label's name.
            loadText(mainTextBank, new StringBuffer().append("/").append(labelNames[labelIndex]).toString());
            // Switching mapIndex off 5 stops the same event from firing again on later moves.
            mapIndex = 3;
        }
        // Recording the tile afterward means a label fires once on entry, not on every frame spent
        // standing on it.
        hpAmount = tile;
        // The heading is saved because turnHeading may change it; it is restored after the pan
        // check.
        byte savedHeading = player.heading;
        player.turnHeading(player.heading);
        // The camera pans only when canMoveActor allows the move.
        if (canMoveActor(player)) {
            panCamera(player.heading);
        }
        player.setHeading(savedHeading);
    }

    /**
     * Returns the stage title picked by unusedByte, with a progress line added when the code's
     * group matches the current step: codes 2–7 when unusedByte is 1, codes 8–12 when it is 2.
     */
    private static String getTipText(byte code) {
        // unusedByte must be a valid index into title, since it is read before any check.
        String tip = currentStage.title[currentStage.unusedByte];
        if (currentStage.unusedByte > 0) {
            switch (code) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if (currentStage.unusedByte == 1) {
                        // The progress line is item name, collected count and required amount; for
                        // example itemNames[0] "Herb", extraBytes[0] 3 and itemAmounts[0] 5 give
                        // "title\nHerb3/5".
                        tip = new StringBuffer().append(currentStage.title[currentStage.unusedByte]).append("\n").append(currentStage.itemNames[0]).append(currentStage.extraBytes[0])
                                .append("/").append(currentStage.itemAmounts[0]).toString();
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    if (currentStage.unusedByte == 2) {
                        tip = new StringBuffer().append(currentStage.title[currentStage.unusedByte]).append("\n").append(currentStage.itemNames[0]).append(currentStage.extraBytes[0])
                                .append("/").append(currentStage.itemAmounts[0]).toString();
                    }
                    break;
                // Codes outside 2–12 return the plain title; this gives the same result as falling
                // out of the switch.
                default:
                    return tip;
            }
        }
        return tip;
    }

    /**
     * Returns 1 for exactly the code and unusedByte combinations for which getTipText adds a
     * progress line, and -1 otherwise.
     */
    private static byte checkTipState(byte code) {
        int state = -1;
        switch (code) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (currentStage.unusedByte == 1) {
                    state = 1;
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (currentStage.unusedByte == 2) {
                    state = 1;
                }
                break;
            default:
                break;
        }
        return (byte) state;
    }

    /**
     * Files the stage's two reward items into the first two empty bag slots, places them by the
     * code passed in, then adds gold and experience and sets the status message.
     */
    private void addReward(byte code) {
        int first = 0;
        while (true) {
            // A zero in bagItems2 marks an empty slot; if no slot is empty the item is skipped,
            // but gold and experience are still granted below.
            if (first < bagItems2.length) {
                if (bagItems2[first] != 0) {
                    first++;
                } else {
                    // This scan and the one after run one after another, so the second reward
                    // lands in the next empty slot. If rewardIndices[0] is 0, though, that slot
                    // still reads as empty and rewardIndices[1] is written into the same slot.
                    bagItems2[first] = currentStage.rewardIndices[0];
                    // Codes 3 and 7–12 set a bag position; any other code leaves the slot's
                    // previous X and Y in place, and code 3 sets only X.
                    switch (code) {
                        case 3:
                            bagItemX[first] = 10;
                            break;
                        case 7:
                            bagItemX[first] = 36;
                            bagItemY[first] = 2;
                            break;
                        case 8:
                            bagItemX[first] = 37;
                            bagItemY[first] = 3;
                            break;
                        case 9:
                            bagItemX[first] = 37;
                            bagItemY[first] = 4;
                            break;
                        case 10:
                            bagItemX[first] = 39;
                            bagItemY[first] = 5;
                            break;
                        case 11:
                            bagItemX[first] = 39;
                            bagItemY[first] = 6;
                            break;
                        case 12:
                            bagItemX[first] = 39;
                            bagItemY[first] = 8;
                            break;
                    }
                    break;
                }
            } else {
                break;
            }
        }
        // Second scan, run after the first reward has been placed.
        int second = 0;
        while (true) {
            if (second < bagItems2.length) {
                if (bagItems2[second] != 0) {
                    second++;
                } else {
                    bagItems2[second] = currentStage.rewardIndices[1];
                    switch (code) {
                        case 3:
                            bagItemX[second] = 28;
                            break;
                        case 7:
                            bagItemX[second] = 21;
                            bagItemY[second] = 2;
                            break;
                        case 8:
                            bagItemX[second] = 20;
                            bagItemY[second] = 4;
                            break;
                        case 9:
                            bagItemX[second] = 20;
                            bagItemY[second] = 5;
                            break;
                        case 10:
                            bagItemX[second] = 24;
                            bagItemY[second] = 5;
                            break;
                        case 11:
                            bagItemX[second] = 24;
                            bagItemY[second] = 7;
                            break;
                        case 12:
                            bagItemX[second] = 24;
                            bagItemY[second] = 8;
                            break;
                    }
                    break;
                }
            } else {
                break;
            }
        }
        // Gold and experience are added even if both bag scans found no free slot.
        player.gold += currentStage.goldReward;
        player.exp += currentStage.expReward;
        // A level-up replaces the experience message with a level message and applies effect 12;
        // only one of the two messages is ever set.
        if (tryLevelUp()) {
            player.applyEffect(12);
            String message;
            // The message is the fixed text followed by the new player.level; the local variable
            // only mirrors statusMessage.
            statusMessage = message = new StringBuffer().append("L\u00ean c\u00e2\u0301p").append(player.level).toString();
            return;
        }
        String message;
        // Without a level-up, the message puts the experience gained between the two fixed texts.
        statusMessage = message = new StringBuffer().append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c ").append(currentStage.expReward)
                .append("Kinh nghi\u00ea\u0323m").toString();
    }

    // Handles the player reaching an NPC/building column: advances the quest or opens its menu
    private boolean checkZoneAction(int minRow, int maxRow) {
        // Despite its name, row is the player's tile column, posX / tileWidth; nothing happens
        // unless it lies within minRow–maxRow.
        int row;
        if ((row = player.posX / tileWidth) >= minRow && row <= maxRow) {
            // actionSlots[2].state selects one of two sets of five buildings. Each building spans
            // three columns (6–8, 17–19, 29–31, 38–40, 45–47), and states other than 0 and 1 do
            // nothing.
            switch (actionSlots[2].state) {
                case 0:
                    // Every building follows the same rule: if its stage flag is set, a quest step
                    // runs and setStage is called with that building's code; otherwise its menu
                    // opens.
                    if (row >= 29 && row <= 31) {
                        // On level 1 the flags form one chain walked building by building: 4, 3,
                        // 2, 1, 0 in set 0, then 5, 6, 7, 8, 9 in set 1. Each step clears its own
                        // flag, sets the next one and bumps unusedByte; flag 9 completes the
                        // stage.
                        if (currentStage.flags[2]) {
                            if (currentStage.level == 1) {
                                // Quest dialogue is wrapped 10 pixels narrower than the screen
                                // into infoLines; menus below use 35 and dialogLines.
                                infoLines = splitText(currentStage.dialogues[2], screenWidth - 10, this.textFont, '\n');
                                currentStage.unusedByte++;
                                currentStage.flags[2] = false;
                                currentStage.flags[1] = true;
                            } else if (currentStage.level == 4) {
                                infoLines = splitText(currentStage.dialogues[2], screenWidth - 10, this.textFont, '\n');
                                currentStage.active = true;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 5) {
                                infoLines = splitText(currentStage.dialogues[2], screenWidth - 10, this.textFont, '\n');
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.marker++;
                                currentStage.flags[2] = false;
                            }
                            // setStage is called even when the level matches none of the branches
                            // above, in which case no stage field has changed.
                            setStage((byte) 83);
                            break;
                        } else {
                            // With no quest step pending the building opens its menu; loadStep is
                            // reset so the menu starts fresh, and screenState selects which menu.
                            loadStep = 0;
                            dialogLines = splitText("Ho\u0323c Ky\u0303 n\u0103ng\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 58;
                            break;
                        }
                    } else if (row >= 45 && row <= 47) {
                        if (currentStage.flags[0]) {
                            if (currentStage.level == 1) {
                                currentStage.flags[0] = false;
                                currentStage.flags[5] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                infoLines = splitText(currentStage.dialogues[0], screenWidth - 10, this.textFont, '\n');
                            } else if (currentStage.level == 5) {
                                infoLines = splitText(currentStage.dialogues[0], screenWidth - 10, this.textFont, '\n');
                                currentStage.active = true;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 6 || currentStage.level == 7) {
                                currentStage.flags[0] = false;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.marker++;
                                infoLines = splitText(currentStage.dialogues[0], screenWidth - 10, this.textFont, '\n');
                                // On levels 6 and 7 the step always advances, but the stage
                                // completes only once the collected count extraBytes[0] reaches
                                // the required itemAmounts[0].
                                if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0]) {
                                    currentStage.active = true;
                                    addReward(currentStage.level);
                                }
                            } else if (currentStage.level == 8) {
                                currentStage.flags[0] = false;
                                currentStage.flags[9] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                infoLines = splitText(currentStage.dialogues[0], screenWidth - 10, this.textFont, '\n');
                            }
                            setStage((byte) 86);
                            break;
                        } else {
                            loadStep = 0;
                            dialogLines = splitText("Mua Thu\u00f4\u0301c h\u00f4\u0300i ma\u0301u\nMua Thu\u00f4\u0301c h\u00f4\u0300i nana\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\nN\u00e2ng c\u00e2\u0301p Thu\u00f4\u0301c n\u01b0\u01a1\u0301c\n", screenWidth - 35, this.textFont, '\n');
                            // From level 6 this menu gains an extra leading entry, which moves
                            // every other entry down one position.
                            if (currentStage.level >= 6) {
                                dialogLines = splitText("\u0110\u00ea\u0301n Thi\u00ean Chi Tha\u0300nh\nMua Thu\u00f4\u0301c h\u00f4\u0300i ma\u0301u\nMua Thu\u00f4\u0301c h\u00f4\u0300i nana\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\nN\u00e2ng c\u00e2\u0301p Thu\u00f4\u0301c n\u01b0\u01a1\u0301c\n", screenWidth - 35, this.textFont, '\n');
                            }
                            screenState = 54;
                            break;
                        }
                    } else if (row >= 38 && row <= 40) {
                        if (currentStage.flags[1]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[1], screenWidth - 10, this.textFont, '\n');
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.flags[1] = false;
                                currentStage.flags[0] = true;
                            } else if (currentStage.level == 3) {
                                infoLines = splitText(currentStage.dialogues[1], screenWidth - 10, this.textFont, '\n');
                                currentStage.active = true;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 4) {
                                infoLines = splitText(currentStage.dialogues[1], screenWidth - 10, this.textFont, '\n');
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.marker++;
                                currentStage.flags[1] = false;
                            }
                            setStage((byte) 82);
                            break;
                        } else {
                            loadStep = 0;
                            dialogLines = splitText("Mua Trang bi\u0323\nBa\u0301n V\u00e2\u0323t ph\u00e2\u0309m\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 23;
                            break;
                        }
                    } else if (row >= 6 && row <= 8) {
                        if (currentStage.flags[4]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[4], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[4] = false;
                                currentStage.flags[3] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 12) {
                                infoLines = splitText(currentStage.dialogues[4], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[4] = false;
                                currentStage.marker++;
                                // Levels 9–12 share this shape: before the stage is active the
                                // visit only advances the tip index; once active it shows dialogue
                                // 8 instead and pays the reward.
                                if (!currentStage.active) {
                                    currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                } else {
                                    infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                    addReward(currentStage.level);
                                }
                            }
                            setStage((byte) 84);
                            break;
                        } else {
                            loadStep = 0;
                            dialogLines = splitText("Kho L\u01b0u tr\u01b0\u0303\nKho Thu h\u00f4\u0300i\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 56;
                            break;
                        }
                    } else if (row >= 17 && row <= 19) {
                        if (currentStage.flags[3]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[3], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[3] = false;
                                currentStage.flags[2] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 11) {
                                infoLines = splitText(currentStage.dialogues[3], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[3] = false;
                                currentStage.marker++;
                                if (!currentStage.active) {
                                    currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                } else {
                                    infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                    addReward(currentStage.level);
                                }
                            } else if (currentStage.level == 12) {
                                infoLines = splitText(currentStage.dialogues[3], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[3] = false;
                                currentStage.flags[4] = true;
                                currentStage.marker++;
                                currentStage.unusedByte++;
                            }
                            setStage((byte) 87);
                            break;
                        } else {
                            loadStep = 0;
                            dialogLines = splitText("H\u01a1\u0323p tha\u0300nh\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 61;
                            break;
                        }
                    }
                    break;
                case 1:
                    if (row >= 45 && row <= 47) {
                        if (currentStage.flags[5]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[5] = false;
                                currentStage.flags[6] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 2) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[5] = false;
                                currentStage.active = true;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 3) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[5] = false;
                                currentStage.marker++;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 8) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.active = true;
                                currentStage.flags[5] = false;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 9) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[5] = false;
                                currentStage.flags[7] = true;
                                currentStage.marker++;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            }
                            setStage((byte) 89);
                            break;
                        } else {
                            loadStep = 0;
                            // From level 9 the save menu gains an extra leading entry, which moves
                            // the other entries down one position.
                            if (currentStage.level >= 9) {
                                dialogLines = splitText("Truy\u00ea\u0300n t\u00f4\u0301ng \u0111\u00ea\u0301n Ba Mite\nL\u01b0u Tro\u0300 ch\u01a1i\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            } else {
                                dialogLines = splitText("L\u01b0u Tro\u0300 ch\u01a1i\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            }
                            screenState = 55;
                            break;
                        }
                    } else if (row >= 38 && row <= 40) {
                        if (currentStage.flags[6]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[6], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[6] = false;
                                currentStage.flags[7] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 10) {
                                infoLines = splitText(currentStage.dialogues[6], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[6] = false;
                                currentStage.marker++;
                                if (!currentStage.active) {
                                    currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                } else {
                                    infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                    addReward(currentStage.level);
                                }
                            } else if (currentStage.level == 11) {
                                infoLines = splitText(currentStage.dialogues[6], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[6] = false;
                                currentStage.flags[3] = true;
                                currentStage.marker++;
                                currentStage.unusedByte++;
                            }
                            setStage((byte) 91);
                            break;
                        } else {
                            loadStep = 0;
                            dialogLines = splitText("Ch\u01a1i B\u00e2\u0301m nhanh co\u0301 th\u01b0\u01a1\u0309ng\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 50;
                            break;
                        }
                    } else if (row >= 29 && row <= 31) {
                        if (currentStage.flags[7]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[7], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[7] = false;
                                currentStage.flags[8] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 9) {
                                infoLines = splitText(currentStage.dialogues[7], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[7] = false;
                                currentStage.marker++;
                                if (!currentStage.active) {
                                    currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                } else {
                                    infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                    addReward(currentStage.level);
                                }
                            } else if (currentStage.level == 10) {
                                infoLines = splitText(currentStage.dialogues[7], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[7] = false;
                                currentStage.flags[6] = true;
                                currentStage.marker++;
                                currentStage.unusedByte++;
                            }
                            setStage((byte) 90);
                            break;
                        } else {
                            loadStep = 0;
                            dialogLines = splitText("Ch\u01a1i \u0110ua r\u00f4\u0300ng\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 47;
                            break;
                        }
                    } else if (row >= 6 && row <= 8) {
                        if (currentStage.flags[9]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[9], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[9] = false;
                                currentStage.active = true;
                                // The last link of the level-1 chain: the stage becomes active and
                                // its rewards are paid.
                                addReward(currentStage.level);
                            } else if (currentStage.level == 2) {
                                infoLines = splitText(currentStage.dialogues[9], screenWidth - 10, this.textFont, '\n');
                                currentStage.marker++;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.flags[9] = false;
                            } else if (currentStage.level == 8) {
                                currentStage.flags[9] = false;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                infoLines = splitText(currentStage.dialogues[9], screenWidth - 10, this.textFont, '\n');
                            }
                            // This building passes -1 to setStage, where every other building
                            // passes its own code.
                            setStage((byte) -1);
                            break;
                        } else {
                            loadStep = 0;
                            dialogLines = splitText("Nhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 77;
                            break;
                        }
                    } else if (row >= 17 && row <= 19) {
                        if (currentStage.flags[8]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[8] = false;
                                currentStage.flags[9] = true;
                                // Level 1's next-to-last step sets marker to the stage's category
                                // and hands off to flag 9.
                                currentStage.marker = currentStage.category;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            }
                            setStage((byte) 85);
                            break;
                        } else {
                            loadStep = 0;
                            dialogLines = splitText("T\u00e2\u0309y \u0111i\u00ea\u0309m\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 60;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every path returns false, whether a quest step ran, a menu opened or nothing
            // matched; callers learn the outcome only through screenState and the stage fields.
            return false;
        }
        return false;
    }

}
