/*
 * A game screen built on the MIDP Canvas that turns key events into actions for the shared static
 * player and draws number readouts from a digit strip. keyReleased clears the held-key flags and
 * follows two-key sequences through the four combo tables, raising one-shot flags that handleInput
 * reads on its next pass. handleInput turns or moves the player, spends per-character potion
 * counters, or casts a skill through castSkill once hasSkillSlot and findSkillSlot have found its
 * equipped slot. The static screenState records the current screen, and setMessage, loadAssets and
 * loadProImage each move it to a new value. isMale picks index 0 or 1 in the counter arrays and
 * which movement rules apply.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private String baseUrl = "http://portal.example/";
	private Image frameImage;
	private static int activeTimer;
	private int menuIndex = 0;
	private String statusText = "";
	private String accessCode = "102011033";
	private int selectedIndex;
	public static Image keyImage;
	private final byte[] advanceIds = { (byte) 26, (byte) 27, (byte) 34 };
	private int cooldown = 20;
	private Image buttonImage;
	/**
	 * Per-character counters indexed 0 when isMale and 1 otherwise; handleInput takes one away
	 * each time key2 restores through addEnergy(80).
	 */
	private int[] cellIds;
	/**
	 * Per-character counters indexed like cellIds; handleInput takes one away each time key3
	 * restores through addHealth(50).
	 */
	private int[] agilityPoints;
	private int frameIndex;
	private Image backgroundImage;
	private Image barImage2;
	private Image arrowImage;
	public static boolean isMale;
	private CursorSprite cursorSprite;
	/**
	 * Parallel to equipSlots and skillLevels by slot index; castSkill sets an entry to false after
	 * a cast.
	 */
	private boolean[] skillReady;
	private byte[] equipSlots;
	private byte[] skillLevels;
	private int animFrame;
	private Image barImage;
	private String promptText = "V\u00e2\u0323t ph\u00e2\u0309m kh\u00f4ng thay \u0111\u00f4\u0309i";
	private String hintText = "Thu\u00f4\u0323c ti\u0301nh v\u00e2\u0323t ph\u00e2\u0309m gia t\u0103ng";
	private String doneText = "V\u00e2\u0323t ph\u00e2\u0309m \u0111a\u0303 \u0111\u00e2\u0300y";
	private static String statusMessage = "";
	/**
	 * A byte holds every value setMessage assigns, from -2 up to 99.
	 */
	private static byte screenState;
	private boolean fireKeyDown, backPressed, upHeld, downHeld, fireHeld,
			jumpHeld;
	private boolean potionKeyDown, potionKeyPressed, key1Pressed, key2Pressed,
			key3Pressed, key4Pressed;
	private boolean key7Pressed, key8Pressed, key9Pressed;
	/**
	 * animStep indexes the combo tables and only ever holds 0 or 1 at the time of lookup, so each
	 * table needs at least two entries.
	 */
	private byte animStep, animTick2;
	private final int[] comboA;
	private final int[] comboB;
	private final int[] comboC;
	private final int[] comboD;
	private Font largeFont, textFont;
	public static int screenWidth, screenHeight;
	private static PlayerData player;
	private static int animTick;
	private int loadStep;
	private static String[] dialogLines;
	private boolean keyHeld;
	private Image[] iconImages2;
	private int bonusDamage;

	// Picks the screen state that goes with the given message id.
	private void setMessage(int id)
	{
		// Ids outside the listed cases, such as 5 and 6, leave screenState unchanged; only ids 0
		// and -1 also reset animTick.
		switch(id){
			case 0:
				animTick = 0;
				largeFont.stringWidth("Nhi\u00ea\u0323m vu\u0323 th\u00e2\u0301t ba\u0323i");
				screenState = 13;
			break;
			case 1:
				largeFont.stringWidth("Thi\u00ea\u0301u ti\u00ea\u0300n");
				screenState = 26;
			break;
			case 2:
				largeFont.stringWidth("Kh\u00f4ng \u0111u\u0309 c\u00e2\u0301p");
				screenState = 27;
			break;
			case 3:
				largeFont.stringWidth("Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y");
				screenState = 28;
			break;
			case 4:
				largeFont.stringWidth("L\u01b0u d\u01b0\u0303 li\u00ea\u0323u...");
				screenState = 29;
			break;
			case 7:
				largeFont.stringWidth(doneText);
				screenState = 35;
			break;
			case 8:
				largeFont.stringWidth("Ch\u01b0a \u0111u\u0309");
				screenState = 32;
			break;
			case 9:
				largeFont.stringWidth(promptText);
				screenState = 36;
			break;
			case 10:
				largeFont.stringWidth(hintText);
				screenState = 37;
			break;
			case 11:
				largeFont.stringWidth("Thi\u00ea\u0301u ti\u00ea\u0300n");
				screenState = 41;
			break;
			case 12:
				largeFont.stringWidth("\u0110a\u0303 co\u0301 Ky\u0303 n\u0103ng na\u0300y");
				screenState = 12;
			break;
			case 13:
				largeFont.stringWidth("C\u00e2\u0301p ma\u0300 kh\u00f4ng c\u00e2\u0300n pha\u0309i co\u0301 Ky\u0303 n\u0103ng");
				screenState = 14;
			break;
			case 14:
				largeFont.stringWidth("Ho\u0323c Ky\u0303 n\u0103ng tha\u0300nh c\u00f4ng!");
				screenState = 7;
			break;
			case 15:
				largeFont.stringWidth("Tha\u0300nh c\u00f4ng");
				screenState = 68;
			break;
			case 16:
				largeFont.stringWidth("Ba\u0301n xong");
				screenState = 18;
			break;
			case 17:
				largeFont.stringWidth("Kh\u00f4ng th\u00ea\u0309 Trang bi\u0323");
				screenState = 45;
			break;
			case 18:
				largeFont.stringWidth("L\u01b0u Tha\u0300nh c\u00f4ng");
				screenState = 71;
			break;
			case 19:
				largeFont.stringWidth("Kho \u0111a\u0303 \u0111\u00e2\u0300y");
				screenState = 70;
			break;
			case 20:
				largeFont.stringWidth("L\u00e2\u0301y tha\u0300nh c\u00f4ng");
				screenState = 72;
			break;
			case 21:
				largeFont.stringWidth("Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y");
				screenState = 73;
			break;
			case 22:
				largeFont.stringWidth("T\u00e2\u0309y \u0111i\u00ea\u0309m tha\u0300nh c\u00f4ng");
				screenState = 76;
			break;
			case 23:
				largeFont.stringWidth("Thi\u00ea\u0301u ti\u00ea\u0300n");
				screenState = 75;
			break;
			case 24:
				largeFont.stringWidth("Kh\u00f4ng kh\u01a1\u0301p");
				screenState = 79;
			break;
			case 25:
				largeFont.stringWidth("Kh\u00f4ng \u0111u\u0309 c\u00e2\u0301p");
				screenState = 78;
			break;
			case 26:
				largeFont.stringWidth("Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y");
				screenState = 80;
			break;
			case 27:
				largeFont.stringWidth("Kh\u00f4ng kh\u01a1\u0301p");
				screenState = 33;
			break;
			case 28:
				largeFont.stringWidth("C\u00e2\u0301p \u0111\u00f4\u0323 V\u00e2\u0323t ph\u00e2\u0309m \u0111a\u0303 \u0111a\u0323t m\u01b0\u0301c t\u00f4\u0301i \u0111a");
				screenState = 34;
			break;
			case 29:
				largeFont.stringWidth("\u0110a\u0303 co\u0301 Thu\u00f4\u0323c ti\u0301nh na\u0300y");
				screenState = 31;
			break;
			case 30:
				largeFont.stringWidth("Thi\u00ea\u0301t l\u00e2\u0323p tha\u0300nh c\u00f4ng");
				screenState = 4;
			break;
			case 31:
				largeFont.stringWidth("L\u01b0u Tha\u0300nh c\u00f4ng");
				screenState = 96;
			break;
			case 32:
				largeFont.stringWidth("Thi\u00ea\u0301u ti\u00ea\u0300n");
				screenState = 98;
			break;
			case 33:
				largeFont.stringWidth("Kh\u00f4ng \u0111u\u0309 c\u00e2\u0301p");
				screenState = 99;
			break;
			case 34:
				largeFont.stringWidth("Ha\u0303y tha\u0301o bo\u0309 trang bi\u0323");
				// Id 34 is the only case that gives screenState a negative value.
				screenState = -2;
			break;
			case -1:
				animTick = 0;
				largeFont.stringWidth("Nhi\u1ec7m v\u1ee5 ho\u00e0n th\u00e0nh");
				screenState = 30;
			break;
		}
	}

	// Draws each digit by clipping its cell out of a strip of ten digit images.
	public static void drawDigits(Graphics graphics,
			String numberString, Image lcdImage, int x, int y) {
		int numberHeight = lcdImage.getHeight();
		// The strip must be ten cells of equal width, since integer division drops any remainder.
		int digitWidth = lcdImage.getWidth() / 10;

		for (int i = 0; i < numberString.length(); i++) {
			// The character's offset from '0' picks the cell; for example '7' gives 7.
			int currentDigit = numberString.charAt(i) - '0';
			graphics.setClip(x + i * digitWidth, y, digitWidth, numberHeight);
			// The whole strip is shifted left so that the wanted cell falls inside the clip: with
			// digitWidth 8, i = 2 and digit 7, the clip starts at x+16 and the strip at x-40, so
			// cell 7 begins at x-40+56 = x+16. The clip stays on the last cell afterwards, so the
			// caller has to reset it before drawing anything else.
			graphics.drawImage(lcdImage, x + (i - currentDigit) * digitWidth, y,
					0);
		}
	}

	private void loadAssets() {
		loadStep = 0;
		iconImages2 = new Image[5];
		iconImages2[0] = loadImage("/m9.png");
		iconImages2[1] = loadImage("/m3.png");
		iconImages2[2] = loadImage("/m4.png");
		iconImages2[3] = loadImage("/m7.png");
		iconImages2[4] = loadImage("/m8.png");
		// Splits the newline-separated menu labels for text that fits in screenWidth - 35 with
		// textFont.
		dialogLines = splitText(
				"Tr\u01a1\u0309 v\u00ea\u0300 Game\nCa\u0300i \u0111\u0103\u0323t \u00c2m\nTr\u01a1\u0323 giu\u0301p\nCa\u0300i \u0111\u0103\u0323t phi\u0301m t\u0103\u0301t\nV\u00ea\u0300 Menu chi\u0301nh\n",
				screenWidth - 35, textFont, '\n');
		// Switches to state 11 and restarts animTick so the new screen animates from zero.
		screenState = 11;
		animTick = 0;
	}

	private void loadProImage() {
		// The image is loaded only on the first call and kept for later calls.
		if (barImage == null)
			barImage = loadImage("/pro.png");
		screenState = 15;
		loadStep = animTick = 0;
	}

	protected final void keyReleased(int keyCode) {
		// The key is translated first, so the combo tables have to hold translated codes.
		keyCode = translateKeyCode(keyCode);
		// Releasing any key clears every held flag, not just the one for that key.
		keyHeld = jumpHeld = fireHeld = downHeld = upHeld = backPressed = fireKeyDown = false;
		// Two keys pressed in sequence from the combo tables raise a one-shot flag.
		if (comboA[animStep] == keyCode || comboB[animStep] == keyCode) {
			animStep++;
			if (animStep > 1) {
				potionKeyPressed = true;
				animStep = 0;
			}
		} else if (comboC[animStep] == keyCode || comboD[animStep] == keyCode) {
			animStep++;
			if (animStep > 1) {
				potionKeyDown = true;
				animStep = 0;
			}
		} else {
			animStep = 0;
		}
		animTick2 = 0;
	}

	private void handleInput() {
		// Holding down acts in this order: turn if the player faces away while idle or walking
		// (action 0 or 1), else start walking, else step toward direction 4.
		if (downHeld) {
			if (player.direction < 0
					&& (player.action == 0 || player.action == 1)) {
				player.turn();
			} else if (player.action == 0) {
				player.setAction(1);
			} else if (player.action == 2
					&& isMale
					|| player.action == 1) {
				updateTile(4);
			}
			// The one-shot flag from keyReleased is consumed here and switches the player to
			// action 2.
			if (potionKeyPressed) {
				potionKeyPressed = false;
				player.setAction(2);
			} else if (player.action == 2 && isMale
					&& player.direction > 0) {
				updateTile(4);
				// animFrame cycles through 0 to 10.
				animFrame++;
				if (animFrame > 10) {
					animFrame = 0;
				}
			}
			player.facing = 4;
			// downHeld stays set, so the move repeats on the next call, only while walking or, for
			// the male character, in action 2 with a non-negative direction.
			if (player.action != 2 && player.action != 1
					|| player.action == 2 && !isMale) {
				downHeld = false;
				return;
			}
			if (player.action == 2 && isMale
					&& player.direction < 0) {
				downHeld = false;
				return;
			}
		} else if (upHeld) {
			// Mirrors the down branch with opposite direction checks, tile 3 and potionKeyDown.
			if (player.direction > 0
					&& (player.action == 0 || player.action == 1)) {
				player.turn();
			} else if (player.action == 0) {
				player.setAction(1);
			} else if (player.action == 2
					&& isMale
					|| player.action == 1) {
				updateTile(3);
			}
			if (potionKeyDown) {
				potionKeyDown = false;
				player.setAction(2);
			} else if (player.action == 2 && isMale
					&& player.direction < 0) {
				updateTile(3);
				animFrame++;
				if (animFrame > 10) {
					animFrame = 0;
				}
			}
			player.facing = 3;
			if (player.action != 2 && player.action != 1
					|| player.action == 2 && !isMale) {
				upHeld = false;
				return;
			}
			if (player.action == 2 && isMale
					&& player.direction > 0) {
				upHeld = false;
				return;
			}
		} else {
			// Potion and skill keys are read only when neither up nor down is held, and only one
			// of them per call, in this order.
			if (key3Pressed) {
				key3Pressed = false;
				// Restores only when a counter is left and mana is below maxMana; otherwise
				// statusMessage is set and the counter is kept.
				if (agilityPoints[isMale ? 0 : 1] > 0) {
					if (player.mana < player.maxMana) {
						agilityPoints[isMale ? 0 : 1]--;
						addHealth(50);
					} else {
						statusMessage = "Mana \u0111a\u0303 \u0111\u00e2\u0300y";
					}
				} else {
					statusMessage = "Kh\u00f4ng co\u0301 Thu\u00f4\u0301c t\u0103ng mana";
				}
			} else if (key2Pressed) {
				key2Pressed = false;
				if (cellIds[isMale ? 0 : 1] > 0) {
					if (player.health < player.maxHealth) {
						cellIds[isMale ? 0 : 1]--;
						addEnergy(80);
					} else {
						statusMessage = "Ma\u0301u \u0111a\u0303 \u0111\u00e2\u0300y";
					}
				} else {
					statusMessage = "Kh\u00f4ng co\u0301 Thu\u00f4\u0301c t\u0103ng ma\u0301u";
				}
			} else if (key4Pressed) {
				key4Pressed = false;
				// key4 casts skill 1; its flag is cleared before the checks, unlike keys 1, 7, 8,
				// 9 and jump, which clear it on every exit.
				if (hasSkillSlot(1)) {
					int slot = findSkillSlot(1);
					if (skillReady[slot]) {
						// A ready skill is not cast unless the player is idle (action 0).
						if (player.action != 0) {
							return;
						}
						castSkill(slot);
					}
				}
			} else if (jumpHeld) {
				// Skills map to keys as follows: jump 2, key1 0, key4 1, key7 3, key8 4, key9 5.
				if (hasSkillSlot(2)) {
					int slot = findSkillSlot(2);
					if (skillReady[slot]) {
						if (player.action != 0) {
							jumpHeld = false;
							return;
						}
						castSkill(slot);
					}
				}
				jumpHeld = false;
				return;
			} else if (key1Pressed) {
				if (hasSkillSlot(0)) {
					int slot = findSkillSlot(0);
					if (skillReady[slot]) {
						if (player.action != 0) {
							key1Pressed = false;
							return;
						}
						castSkill(slot);
					}
				}
				key1Pressed = false;
				return;
			} else if (key7Pressed) {
				if (hasSkillSlot(3)) {
					int slot = findSkillSlot(3);
					if (skillReady[slot]) {
						if (player.action != 0) {
							key7Pressed = false;
							return;
						}
						castSkill(slot);
					}
				}
				key7Pressed = false;
				return;
			} else if (key8Pressed) {
				if (hasSkillSlot(4)) {
					int slot = findSkillSlot(4);
					if (skillReady[slot]) {
						if (player.action != 0) {
							key8Pressed = false;
							return;
						}
						castSkill(slot);
					}
				}
				key8Pressed = false;
				return;
			} else if (key9Pressed) {
				if (hasSkillSlot(5)) {
					int slot = findSkillSlot(5);
					if (skillReady[slot]) {
						if (player.action != 0) {
							key9Pressed = false;
							return;
						}
						castSkill(slot);
					}
				}
				key9Pressed = false;
				return;
			} else if (player.releasePending) {
				// For the non-male character in action 2, the release carries the player ten steps
				// of 2 pixels in direction 3 or 4, with a redraw after each step, then sets action
				// 13.
				if (player.action == 2 && !isMale) {
					for (int i = 0; i < 10; i++) {
						// At a screen edge the camera scrolls first; the player steps only if the
						// scroll worked, otherwise moves within the screen bounds.
						if (isPlayerBeyondEdge(player.direction == 1 ? 3 : 4)) {
							if (scrollCamera(player.direction == 1 ? 3 : 4,
									2)) {
								player.step(player.direction == 1 ? 3 : 4);
							} else {
								player.moveWithin(player.direction == 1 ? 3 : 4,
										0, 0,
										screenWidth, screenHeight,
										2);
							}
						} else if (canMoveActor(player)) {
							player.moveWithin(player.direction == 1 ? 3 : 4,
									0, 0,
									screenWidth, screenHeight,
									2);
						}
						redraw();
					}
					player.setAction(13);
				} else {
					player.setAction(0);
					player.moving = false;
				}
				// Facing is reset to match direction (1 gives 4, anything else gives 3) so the
				// next press continues the same way.
				player.facing = player.direction == 1 ? (byte) 4
						: (byte) 3;
				player.releasePending = false;
			}
		}
	}

	private void castSkill(int slot) {
		// Skill level 3 costs no mana and gives no bonus damage.
		if (skillLevels[slot] == 3) {
			player.setAction(skillLevels[slot]);
			skillReady[slot] = false;
			bonusDamage = 0;
		} else {
			// The player must reach skill level - 3; for example, level 2 can use skills up to
			// level 5.
			if (player.level + 3 < skillLevels[slot]) {
				statusMessage = "Ky\u0303 n\u0103ng ch\u01b0a ho\u0323c";
				return;
			}
			// Cost is (skill level - 3) * 3 + 5 mana: level 5 costs 11 and sets bonusDamage to 20.
			// When mana falls short, nothing is spent and the slot stays ready.
			if (player.mana >= (skillLevels[slot] - 3) * 3 + 5) {
				player.setAction(skillLevels[slot]);
				player.mana -= (skillLevels[slot] - 3) * 3 + 5;
				skillReady[slot] = false;
				bonusDamage = 10 * (skillLevels[slot] - 3);
			} else {
				statusMessage = "Thi\u00ea\u0301u Mana";
				return;
			}
		}
	}

	/**
	 * Callers check this before findSkillSlot, so its -1 result never reaches an index into
	 * skillReady.
	 */
	private boolean hasSkillSlot(int skill) {
		for (int i = 0; i < equipSlots.length; i++) {
			if (equipSlots[i] == skill) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear scan that returns the first slot holding the skill, or -1 when no slot holds it.
	 */
	private int findSkillSlot(int skill) {
		for (int i = 0; i < equipSlots.length; i++) {
			if (equipSlots[i] == skill) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the hero's level to the given value and starts its experience again from zero.
	 */
	private static void setHeroState(PlayerData hero, int state) {
		hero.level = state;
		hero.experience = 0;
	}
}
