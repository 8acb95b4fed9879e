/*
 * Drives the game as one endless loop on a Canvas: each pass takes a start time, advances the
 * shared tick counter, runs the script and key handlers, then does the work for the current
 * screenState. The intro states load music and splash images a few at a time. The gameplay states
 * (6 and 30) run these steps in order: bag pickups, per-sprite reactions, enemy AI, bullet upkeep,
 * player movement and camera scrolling, then regeneration. Almost all game state lives in static
 * fields shared by these steps. Every pass ends with a repaint, a wait until frameReady turns
 * nonzero, and a wait that pads the pass to frameDelay milliseconds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run loops forever and never returns, so whichever thread calls it is taken over by the game
 * loop.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	private String baseUrl = "http://portal.example/";
	private Image frameImage;


	private static int frameTicks;


	private int menuIndex = 0;


	private String channelId;


	private boolean needsRedraw;


	private String statusText ="";


	private String accessCode = "YOUR_APP_ID";


	private static byte actionCode;


	private byte lastAction;


	/**
	 * Counted down by one on each gameplay pass while positive, so a value set elsewhere runs out
	 * after that many passes.
	 */
	private int selectedIndex;


	private byte direction;


	/**
	 * Starts at 1. While it is 2, the gameplay pass compares the frame start time with
	 * lastTickTime to decide when to drop back to 1.
	 */
	private byte phase = 1;


	/**
	 * Millisecond timestamp that is checked only while phase is 2, and set to 0 when phase returns
	 * to 1.
	 */
	private long lastTickTime;


	private Image bossImage;

	/**
	 * Must be non-null whenever an enemy of kind 12 to 20 finishes in state 4, because the quest
	 * counter checks read it without a null test.
	 */
	public static QuestData currentStage;


	public static Image appIcon;


	private final byte[][] mapData =
	{
		{
			1, 2, 3, 4, 5, 6
		}, 
		{
			11, 12, 13, 14, 15, 16
		}
	};


	private int cooldown = 20;


	private int[] agilityPoints;


	private int frameIndex;


	private Image backgroundImage;


	private Image barImage2;


	private Image arrowImage;


	private Image tileImage;


	/**
	 * Actors of kinds 2, 7, 8 and 9 with aggro set walk only while this is true and the player is
	 * in state 10 with subState 6 to 14.
	 */
	private boolean alertActive;


	private Image cursorImage;


	private Image dialogImage;


	private Image fontImage;


	private Image yesImage;


	private Image noImage;


	private RecordStore recordStore;


	private Image hudImage;


	private Image iconImage;


	/**
	 * Replaced by each pickup and by each quest counter update, so only the last such event in a
	 * pass survives.
	 */
	private static String statusMessage ="";


	/**
	 * Picks the branch of run. 1 runs the first splash and moves to 101. 101 runs the second
	 * splash, loads the menu images and moves to 102. 6 and 30 run gameplay, which can move to 13.
	 * 9 advances eventIndex. Any other value only repaints and paces.
	 */
	private static byte screenState;


	private byte animStep;


	/**
	 * Incremented on each gameplay pass. When it reaches 8, it and animStep are both reset to 0,
	 * so animStep is cleared on every eighth pass.
	 */
	private byte animTick2;


	/**
	 * Minimum length of one loop pass in milliseconds, measured from the start time of that pass.
	 */
	private int frameDelay;


	/**
	 * Together with screenHeight, this bounds the area passed to player.startAttack. In state 11
	 * the width passed is 40 less than this.
	 */
	public static int screenWidth;


	public static int screenHeight;


	private Image effectImage;


	/**
	 * Holds one splash image at a time. It is set to null and followed by System.gc() before the
	 * next splash loads, so the two are never held together.
	 */
	private static Image introImage;


	private static Image backgroundTop;


	private static Image redImage;


	/**
	 * Passed to loadMusic on the fourth tick of the intro state.
	 */
	static int activeMenu;


	private Image extraImage;


	/**
	 * The loop reads its state, subState, facing and positions to steer actors and enemies, and
	 * adds gold to its money.
	 */
	private static PlayerData player;


	/**
	 * Number of leading activeSprites entries the loops visit. Each of those entries must be
	 * non-null, because the loops read dead without a null check.
	 */
	private static int spriteCount;


	/**
	 * Number of leading bullets slots scanned. Slots in that range may be null and are skipped.
	 */
	private static int bulletCount;
	private static PlayerData[] activeSprites = new PlayerData[30];
	/**
	 * Capacity 20. Finished bullets are removed by setting their slot to null, without compacting
	 * the array.
	 */
	private static Bullet[] bullets = new Bullet[20];


	private int mapCols;


	private int mapRows;


	private int tileWidth;


	private int tileHeight;


	private static int animTick;


	private int eventIndex;

	/**
	 * Parallel arrays indexed by bag slot. A 0 in bagItems2 marks a free slot, so a pickup fills
	 * the first zero slot and resets the X and Y entries at that same index to 0.
	 */
	private static byte[] bagItems2;
	private static byte[] bagItemX;
	private static byte[] bagItemY;


	/**
	 * Handshake flag: after repaint, run spins until this becomes nonzero, then clears it. Updates
	 * therefore never get more than one pass ahead of painting.
	 */
	private int frameReady;


	private static int mapIndex;


	private int spareIndex;


	private int cursorIndex;


	/**
	 * Slot 2's state picks the quest step, the gold rate per pickup and the loot drop height, so
	 * slot 2 must be non-null in gameplay.
	 */
	public static ActionSlot[] actionSlots = new ActionSlot[4];


	/**
	 * Ends each splash: the first moves on once this exceeds 160 and the second once it exceeds
	 * 140. It is reset to 0 when the first splash ends.
	 */
	private int sceneTimer;

	public final void run()
	{
		while (true)
		{
			// Used twice: for the phase timeout and for padding this pass to frameDelay.
			long currentTimeMillis = System.currentTimeMillis();
			// Counts passes in every state. The intro tests exact values 4 and 5, gameplay uses
			// multiples of 2, 17 and 31 to throttle actions, and the end of state 11 resets it to
			// 0.
			++animTick;
			// Script and key handling run before the state switch, so a screenState change they
			// make takes effect in this same pass.
			this.runScript();
			this.dispatchKeyAction();
			switch (screenState)
			{
			case 1:
				// Ticks 4 and 5 each do one load on separate passes, spreading the work out. Each
				// breaks early, so the timeout test is skipped on those passes.
				if (animTick == 4)
				{
					loadMusic(activeMenu);
					break;
				}

				if (animTick == 5)
				{
					introImage = loadImage("/net.png");
					break;
				}

				if (sceneTimer > 160)
				{
					screenState = 101;
					introImage = null;
					sceneTimer = 0;
					System.gc();
				}
				break;
			case 6:
			case 30:
				{
					// sprites touching a bullet's hitbox collect its item or gold
					for (int si = 0; si < spriteCount; ++si)
					{
						// Bullets that are done are skipped here, and a dead sprite collects
						// nothing.
						if (!activeSprites[si].dead)
						{
							for (int bi = 0; bi < bulletCount; ++bi)
							{
								if (bullets[bi] != null)
								{
									Bullet bullet = bullets[bi];
									PlayerData target = activeSprites[si];
									if (!bullet.done)
									{
										int hi = 0;
										while (hi < bullet.hitboxes.length)
										{
											// A hitbox matches when the target's range holds
											// either its x or its x plus the bullet's offset. Only
											// the first matching hitbox is used, because of the
											// break after it is marked.
											int hraw = bullet.hitboxes[hi].x;
											if (!target.inRange(hraw) && !target.inRange(hraw + bullet.offset))
											{
												++hi;
												continue;
											}

											byte itemId;
											// The low byte of damageType is the item id. Nonzero
											// stores an item in the bag; zero pays gold instead.
											if ((itemId = (byte)bullet.damageType) != 0)
											{
												int found = 0;
												int slot = 0;
												// Looks for the first empty slot. If every slot is
												// filled, found stays 0 and the full-bag message is
												// set instead.
												while (slot < bagItems2.length)
												{
													if (bagItems2[slot] != 0)
													{
														++slot;
														continue;
													}

													bagItems2[slot] = itemId;
													bagItemX[slot] = 0;
													bagItemY[slot] = 0;
													// Item ids start at 1, so id 1 looks up
													// swordNames[0].
													statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c ").append(swordNames[itemId - 1]).toString();
													found = 1;
													break;
												}

												if (found == 0)
												{
													statusMessage = "Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y";
												}
											}
											else
											{
												// Gold scales with slot 2's state; for example,
												// state 3 gives 3 * 20 = 60 added to player.money.
												int reward = actionSlots[2].state * 20;
												statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c Va\u0300ng").append(reward).toString();
												player.money += reward;
											}

											// Set whether or not the bag had room, so a full bag
											// still uses up the pickup.
											bullet.hitboxes[hi].hit = true;
											break;
										}
									}
								}
							}
						}
					}

					// Input is handled after pickups and before the sprites react, so the
					// reactions below see this pass's player state.
					this.handleInput();
					// phase 2 expires after 30 minutes
					if (phase == 2 && currentTimeMillis - lastTickTime > 1800000L)
					{
						phase = 1;
						lastTickTime = 0L;
					}

					for (int si = 0; si < spriteCount; ++si)
					{
						if (!activeSprites[si].dead)
						{
							// handleAttack can kill the actor, which is why dead is tested again
							// just below.
							this.handleAttack(activeSprites[si]);
							PlayerData actor = activeSprites[si];
							if (!actor.dead && actor.active)
							{
								// Walking actors set nextAnim to 2, or to 4 when facing is -1 and
								// 3 otherwise. Most moves also need posX and posY non-negative,
								// posX plus half the width inside mapCols*tileWidth, and posY plus
								// height inside mapRows*tileHeight. Example: with 10 columns of 16
								// px, posX + width/2 must stay below 160.
								switch (actor.kind)
								{
								case 2:
									// A kind 2 actor in state 9 switches to state 10 when the
									// player is in state 7.
									if (actor.state == 9 && player.state == 7)
									{
										actor.setState(10);
									}

									if (!actor.busy && (actor.state != 4 || actor.subState <= 0 || actor.busy))
									{
										if (actor.state != 7 && actor.state != 8 && actor.state != 11 || actor.subState <= 0 || actor.subState >= 5 || actor.busy)
										{
											// In state 11 with subState 1 to 4, the actor walks
											// using animation 2.
											if (actor.state == 11 && actor.subState > 0 && actor.subState < 5 && !actor.busy)
											{
												actor.nextAnim = 2;
												if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
												{
													this.moveActor(actor);
												}
												break;
											}

											if (player.state == 10 && player.subState > 5 && player.subState < 15 && this.alertActive && actor.aggro)
											{
												actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
												if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
												{
													this.moveActor(actor);
												}
											}
											break;
										}

										// Reached in states 7, 8 or 11 with subState 1 to 4 when
										// not busy.
										actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
										if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
										{
											this.moveActor(actor);
										}
									}
									break;
								case 7:
									// A busy actor's state is settled here. State 8 kills it;
									// state 7 moves it to state 4 and activates activeSprites[2],
									// which must therefore exist. Any other state returns to 0 and
									// clears aggro. After that, nextAnim uses the reverse of the
									// walking mapping (facing 1 gives 4) and busy is cleared.
									if (actor.busy)
									{
										if (actor.state == 8)
										{
											actor.dead = true;
										}
										else if (actor.state == 7)
										{
											actor.setState(4);
											if (!activeSprites[2].active)
											{
												activeSprites[2].active = true;
											}
										}
										else
										{
											actor.setState(0);
											actor.aggro = false;
										}
										actor.nextAnim = actor.facing == 1 ? (byte)4 : (byte)3;
										actor.busy = false;
										break;
									}

									if (actor.state != 7 && actor.state != 8 || actor.subState <= 0 || actor.subState >= 5 || actor.busy)
									{
										if (actor.state == 11 && actor.subState > 0 && actor.subState < 7)
										{
											actor.nextAnim = 2;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
											break;
										}

										if (player.state == 10 && player.subState > 5 && player.subState < 15 && this.alertActive && actor.aggro)
										{
											actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
										}
										break;
									}

									actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
									// This move uses a different bound: posX must be at least
									// twice the width, and posX plus width must lie inside the map
									// width. The y position is not checked.
									if (actor.posX >= 2 * actor.width && actor.posX + actor.width < this.mapCols * this.tileWidth)
									{
										this.moveActor(actor);
									}
									break;
								case 8:
									if (actor.busy)
									{
										if (actor.state == 8)
										{
											actor.dead = true;
										}
										else if (actor.state == 7)
										{
											actor.setState(4);
											if (!activeSprites[2].active)
											{
												activeSprites[2].active = true;
											}
										}
										else
										{
											// Unlike kind 7, kind 8 keeps state 2 when settling,
											// though aggro is still cleared.
											if (actor.state != 2)
											{
												actor.setState(0);
											}

											actor.aggro = false;
										}
										actor.nextAnim = actor.facing == 1 ? (byte)4 : (byte)3;
										actor.busy = false;
										break;
									}

									if (actor.state != 7 && actor.state != 8 || actor.subState <= 0 || actor.subState >= 5 || actor.busy)
									{
										// Kind 8 walks with animation 2 in state 9, not 11, with
										// subState 1 to 6.
										if (actor.state == 9 && actor.subState > 0 && actor.subState < 7)
										{
											actor.nextAnim = 2;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
											break;
										}

										if (player.state == 10 && this.alertActive && player.subState > 5 && player.subState < 15 && actor.aggro)
										{
											actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
										}
										break;
									}

									actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
									if (actor.posX >= 2 * actor.width && actor.posX + actor.width < this.mapCols * this.tileWidth)
									{
										this.moveActor(actor);
									}
									break;
								case 9:
									if (actor.busy)
									{
										if (actor.state == 8)
										{
											actor.dead = true;
										}
										else if (actor.state == 7)
										{
											// Kind 9 goes to state 3 after state 7. A busy kind 9
											// in state 9 keeps both its state and its aggro.
											actor.setState(3);
										}
										else if (actor.state != 9)
										{
											actor.setState(0);
											actor.aggro = false;
										}
										actor.nextAnim = actor.facing == 1 ? (byte)4 : (byte)3;
										actor.busy = false;
										break;
									}

									if (actor.state != 7 && actor.state != 8 || actor.subState <= 0 || actor.subState >= 5)
									{
										if (actor.state == 11 && actor.subState > 0 && actor.subState < 5)
										{
											actor.nextAnim = 2;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
											break;
										}

										if (player.state == 10 && this.alertActive && player.subState > 5 && player.subState < 15 && actor.aggro)
										{
											actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
										}
										break;
									}

									actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
									if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
									{
										this.moveActor(actor);
									}
									break;
								case 12:
								case 13:
								case 14:
								case 15:
								case 16:
								case 17:
								case 18:
								case 19:
								case 20:
									// Kinds 12 to 20 act in this switch only while busy. Their
									// movement is handled by the AI block below.
									if (actor.busy)
									{
										actor.aggro = false;
										// State 4 here means defeat: the enemy is marked dead,
										// then its kill is credited and it may drop loot.
										if (actor.state == 4)
										{
											actor.dead = true;
											// quest kill counters
											if (actionSlots[2].state != 2 && actionSlots[2].state != 3 || actor.kind != 12 || currentStage.level != 2 || currentStage.marker <= 0 || currentStage.marker >= currentStage.category)
											{
												if (currentStage.marker > 0 && actionSlots[2].state > 3 && actionSlots[2].state < 7 && actor.kind == 19 && currentStage.level == 3 && currentStage.marker < currentStage.category)
												{
													// Every branch has the same shape: add 1 to
													// extraBytes[0], report count/target, and when the
													// count reaches itemAmounts[0], set marker to
													// category. That makes marker < category false,
													// which stops further counting. Example: with a
													// target of 5, the fifth kill closes the step.
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i T\u01b0\u0309 linh Vi\u00ean qu\u00e2n").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[1] = true;
													}
												}
												else if (currentStage.marker > 0 && actionSlots[2].state == 9 && actor.kind == 14 && currentStage.level == 4 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Nguy\u00ea\u0300n ru\u0309a Pha\u0301p s\u01b0").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[2] = true;
													}
												}
												else if (currentStage.marker > 0 && actionSlots[2].state == 12 && actor.kind == 20 && currentStage.level == 5 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Thu\u0301 nh\u00e2n T\u01b0\u0309 h\u00f4\u0323 pha\u0301p").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[0] = true;
													}
												}
												else if (currentStage.marker > 0 && actionSlots[2].state >= 13 && actionSlots[2].state <= 16 && actor.kind == 13 && currentStage.level == 6 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c N\u01b0\u01a1\u0301c Tha\u0301nh Pho\u0300ng ng\u01b0\u0323").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														// On completion the first dialogue is replaced with
														// entry 7, as well as the flag being set.
														currentStage.dialogues[0] = currentStage.dialogues[7];
														currentStage.flags[0] = true;
													}
												}
												else if (currentStage.marker > 0 && actionSlots[2].state >= 17 && actionSlots[2].state <= 20 && actor.kind == 17 && currentStage.level == 7 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c N\u01b0\u01a1\u0301c Tha\u0301nh C\u00f4ng ki\u0301ch").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.dialogues[0] = currentStage.dialogues[7];
														currentStage.flags[0] = true;
													}
												}
												else if (currentStage.unusedByte == 2 && actionSlots[2].state == 24 && actor.kind == 20 && currentStage.level == 8 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Thu\u0301 nh\u00e2n Lu\u0323c h\u00f4\u0323 pha\u0301p").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[5] = true;
														currentStage.unusedByte++;
													}
												}
												else if (currentStage.unusedByte == 2 && currentStage.level == 9 && actionSlots[2].state >= 25 && actionSlots[2].state <= 28 && actor.kind == 17 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c Phi Long Chi D\u01b0\u0323c").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[7] = true;
														currentStage.active = true;
														currentStage.unusedByte++;
													}
												}
												else if (currentStage.unusedByte == 2 && currentStage.level == 10 && actionSlots[2].state >= 29 && actionSlots[2].state <= 32 && actor.kind == 15 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i T\u01b0\u0309 vong \u0110ao thu\u0309").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[6] = true;
														currentStage.active = true;
														currentStage.unusedByte++;
													}
												}
												else if (currentStage.unusedByte == 2 && currentStage.level == 11 && actionSlots[2].state >= 35 && actionSlots[2].state <= 38 && actor.kind == 12 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Cao c\u00e2\u0301p Thu\u0301 tru\u0300ng").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[3] = true;
														currentStage.active = true;
														currentStage.unusedByte++;
													}
												}
												else if (currentStage.unusedByte == 2 && actionSlots[2].state == 41 && actor.kind == 20 && currentStage.level == 12 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Thu\u0301 nh\u00e2n Chu h\u00f4\u0323 pha\u0301p").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[4] = true;
														currentStage.active = true;
														currentStage.unusedByte++;
													}
												}
											}
											else
											{
												currentStage.extraBytes[0]++;
												statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Sa Vu").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
												if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
												{
													currentStage.marker = currentStage.category;
													currentStage.flags[5] = true;
												}
											}

											// sometimes drop the defeated enemy's loot
											if (actor.targetIndex >= 0 && this.nextRandom(4) == 0)
											{
												int dropY;
												// Slot states 4 to 34 and 39 to 41 place the drop 35
												// below the enemy's posY; every other state drops it
												// at posY.
												switch (actionSlots[2].state)
												{
												case 2:
												case 3:
												case 35:
												case 36:
												case 37:
												case 38:
												case 42:
												case 43:
												case 44:
												case 45:
													dropY = actor.posY;
													break;
												case 4:
												case 5:
												case 6:
												case 7:
												case 8:
												case 9:
												case 10:
												case 11:
												case 12:
												case 13:
												case 14:
												case 15:
												case 16:
												case 17:
												case 18:
												case 19:
												case 20:
												case 21:
												case 22:
												case 23:
												case 24:
												case 25:
												case 26:
												case 27:
												case 28:
												case 29:
												case 30:
												case 31:
												case 32:
												case 33:
												case 34:
												case 39:
												case 40:
												case 41:
													dropY = actor.posY + 35;
													break;
												default:
													dropY = actor.posY;
													break;
												}

												// The drop goes through addItem at the enemy's posX
												// and the chosen y.
												this.addItem(new Bullet(actor.posX, dropY, 0, actor.targetIndex, actor.damage));
											}
										}
										else if (actor.state == 3)
										{
											// A state 3 enemy goes to state 2 only when the
											// player's state is below 3, the player is within 30
											// world units horizontally and nextRandom(4) returns
											// 1. Otherwise it resets to state 0 without aggro.
											if (player.state < 3 && Math.abs(player.worldX - actor.worldX) < 30 && this.nextRandom(4) == 1)
											{
												actor.setState(2);
											}
											else
											{
												actor.aggro = false;
												actor.setState(0);
											}
										}

										actor.nextAnim = actor.facing == 1 ? (byte)4 : (byte)3;
										actor.busy = false;
									}
									break;
								default:
									break;
								}
							}

							// enemy AI, every second frame
							if (activeSprites[si].kind > 11 && animTick % 2 == 0)
							{
								PlayerData enemy = activeSprites[si];
								if (!enemy.dead && enemy.hp > 0 && enemy.active)
								{
									// The outer test already requires an even tick, so this runs
									// only on multiples of 34. A non-aggro enemy then calls
									// advance() based on its facing and the sign of the vertical
									// offset between its half-width edge and the player's.
									if (animTick % 17 == 0 && !enemy.aggro)
									{
										if (player.facing > 0)
										{
											if (enemy.facing < 0 && enemy.worldY + (enemy.width >> 1) - player.worldY - (player.width >> 1) > 0)
											{
												enemy.advance();
											}
											else if (enemy.facing > 0 && enemy.worldY - (enemy.width >> 1) - player.worldY - (player.width >> 1) < 0)
											{
												enemy.advance();
											}
										}
										else if (enemy.facing < 0 && enemy.worldY + (enemy.width >> 1) - player.worldY + (player.width >> 1) > 0)
										{
											enemy.advance();
										}
										else if (enemy.facing > 0 && enemy.worldY - (enemy.width >> 1) - player.worldY + (player.width >> 1) < 0)
										{
											enemy.advance();
										}
									}

									// advance() is called whenever the enemy faces toward the
									// player on the x axis, meaning it faces left while to the
									// player's right, or faces right while to the player's left.
									if (player.facing > 0)
									{
										if (enemy.facing < 0 && enemy.worldX - player.worldX > 0)
										{
											enemy.advance();
										}
										else if (enemy.facing > 0 && enemy.worldX - player.worldX < 0)
										{
											enemy.advance();
										}
									}
									else if (enemy.facing < 0 && enemy.worldX - player.worldX > 0)
									{
										enemy.advance();
									}
									else if (enemy.facing > 0 && enemy.worldX - player.worldX < 0)
									{
										enemy.advance();
									}

									switch (enemy.kind)
									{
									case 12:
									case 13:
									case 14:
									case 15:
									case 16:
									case 17:
									case 18:
									case 19:
									case 20:
										// The aiMode machine runs only in states 0 to 3, and state
										// 3 first chooses setHeroState 8 or 7.
										if (enemy.state <= 3)
										{
											if (enemy.state == 3)
											{
												// Mode 8 is chosen when the even-result check on
												// nextRandom passes and either the player is in
												// state 0 or the kind is above 15; otherwise mode 7.
												if (this.nextRandom(4) % 2 == 0 && (player.state == 0 || enemy.kind > 15))
												{
													setHeroState(enemy, 8);
													break;
												}

												setHeroState(enemy, 7);
												break;
											}

											// aiTimer counts AI passes, which happen only on even
											// ticks. Mode 0 goes to mode 1 once aiTimer exceeds
											// 40. Mode 1 goes to 2 after 20, mode 2 to 3 after 20,
											// mode 3 to 6, mode 4 to 5, mode 5 to 6, mode 6 to 0,
											// mode 7 to 1 and mode 8 to 1. In modes 0, 2 and 3,
											// being within 30 units of the player sends the enemy
											// to mode 8.
											switch (enemy.aiMode)
											{
											case 0:
												if (Math.abs(enemy.worldX - player.worldX) < 30)
												{
													setHeroState(enemy, 8);
													break;
												}
												if (++enemy.aiTimer > 40)
												{
													setHeroState(enemy, 1);
												}
												break;
											case 1:
												if (enemy.state != 0)
												{
													enemy.setState(0);
												}
												if (++enemy.aiTimer > 20)
												{
													setHeroState(enemy, 2);
												}
												break;
											case 2:
												if (++enemy.aiTimer < 20)
												{
													if (Math.abs(enemy.worldX - player.worldX) < 30)
													{
														setHeroState(enemy, 8);
														break;
													}

													this.turnRight(enemy);
													break;
												}

												setHeroState(enemy, 3);
												break;
											case 3:
												if (Math.abs(enemy.worldX - player.worldX) < 30)
												{
													setHeroState(enemy, 8);
													break;
												}

												// On a pass that fails the first test, aiTimer is
												// incremented a second time by the next test.
												if (++enemy.aiTimer < 10)
												{
													this.turnRight(enemy);
													break;
												}

												if (++enemy.aiTimer < 17)
												{
													this.turnLeft(enemy);
													break;
												}

												if (Math.abs(enemy.worldX - player.worldX) < 30)
												{
													setHeroState(enemy, 8);
													break;
												}

												setHeroState(enemy, 6);
												break;
											case 4:
												if (++enemy.aiTimer < 10)
												{
													this.turnLeft(enemy);
													break;
												}

												setHeroState(enemy, 5);
												break;
											case 5:
												if (++enemy.aiTimer > 14)
												{
													setHeroState(enemy, 6);
												}
												break;
											case 6:
												// While the player is in states 3 to 8 and faces the
												// same way as the enemy, mode 6 turns left and then
												// falls back to mode 5.
												if (player.state > 2 && player.state < 9 && player.facing == enemy.facing)
												{
													if (++enemy.aiTimer < 10)
													{
														this.turnLeft(enemy);
														break;
													}

													setHeroState(enemy, 5);
													break;
												}

												if (++enemy.aiTimer < 44)
												{
													this.turnRight(enemy);
													break;
												}

												setHeroState(enemy, 0);
												break;
											case 7:
												if (++enemy.aiTimer < 10)
												{
													this.turnLeft(enemy);
													break;
												}

												setHeroState(enemy, 1);
												break;
											case 8:
												if (enemy.state != 2)
												{
													enemy.setState(2);
												}

												// Kinds 18 to 20 hold mode 8 until aiTimer exceeds
												// 11; lower kinds leave once it exceeds 7.
												if (enemy.kind < 18)
												{
													if (++enemy.aiTimer > 7)
													{
														setHeroState(enemy, 1);
													}
													break;
												}

												if (++enemy.aiTimer > 11)
												{
													setHeroState(enemy, 1);
												}
												break;
											default:
												break;
											}
										}
										break;
									default:
										break;
									}
								}
							}
						}
					}

					// Done bullets are removed from their slots, and triggered bullets step once
					// per pass.
					for (int bi = 0; bi < bulletCount; ++bi)
					{
						if (bullets[bi] != null)
						{
							if (bullets[bi].done)
							{
								bullets[bi] = null;
							}
							else
							{
								if (bullets[bi].triggered)
								{
									bullets[bi].step();
								}

								// A bullet with damageType of 100 or more is triggered once it
								// comes within 30 horizontally and 100 vertically of the player's
								// posX or posY plus its offset. It stays triggered afterwards.
								if (bullets[bi].damageType >= 100 && Math.abs(bullets[bi].x - player.posX - player.offsetX) < 30 && Math.abs(bullets[bi].y - player.posY - player.offsetY) < 100)
								{
									bullets[bi].triggered = true;
								}
							}
						}
					}

					// State 11 moves toward 3 when facing is -1 and toward 4 otherwise. At the
					// screen edge it first tries to scroll the camera by 2; if that succeeds the
					// player only turns, and if it fails the player moves inside a width 40 less
					// than the screen.
					if (player.state == 11 && player.subState > 0 && player.subState < 5 && !player.busy)
					{
						if (isPlayerBeyondEdge(player.facing == -1 ? 3 : 4))
						{
							if (this.scrollCamera(player.facing == -1 ? 3 : 4, 2))
							{
								player.turnTo(player.facing == -1 ? 3 : 4);
							}
							else
							{
								player.startAttack(player.facing == -1 ? 3 : 4, 0, 0, screenWidth - 40, screenHeight, 2);
							}
						}
						else if (this.canMoveActor(player))
						{
							player.startAttack(player.facing == -1 ? 3 : 4, 0, 0, screenWidth - 40, screenHeight, 2);
						}
					}
					else if (player.state == 11 && player.subState > 6)
					{
						// animTick is reset together with the switch to state 13, so that state
						// counts ticks from zero.
						animTick = 0;
						screenState = 13;
					}
					else if (player.state == 10 && (player.subState > 7 && player.subState < 18 || player.subState > 20) && !player.busy)
					{
						// State 10 uses the reverse direction mapping of state 11: facing 1 goes
						// toward 3.
						player.nextAnim = player.facing == 1 ? (byte)3 : (byte)4;
						if (this.canMoveActor(player))
						{
							if (isPlayerBeyondEdge(player.facing == 1 ? 3 : 4))
							{
								if (this.scrollCamera(player.facing == 1 ? 3 : 4, 2))
								{
									player.turnTo(player.facing == 1 ? 3 : 4);
								}
								else
								{
									player.startAttack(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
								}
							}
							else
							{
								player.startAttack(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
							}
						}
					}
					else if (player.state != 14 || player.subState <= 0 || player.subState >= 6 || player.busy)
					{
						if (player.state == 16)
						{
							if (player.subState == 4)
							{
							}
						}
						else if (player.state == 20)
						{
							// While the player is in state 20, updateTile(4) runs on every
							// gameplay pass.
							this.updateTile(4);
						}
					}

					++this.animTick2;
					if (this.animTick2 > 7)
					{
						this.animStep = 0;
						this.animTick2 = 0;
					}

					// Because && binds tighter than ||, regeneration happens when slot 2's state
					// is 1 and the player is in tile columns 45 to 47, or on every multiple of 31
					// ticks. With 16 px tiles, those columns cover posX 720 to 767.
					if (actionSlots[2].state == 1 && player.posX / this.tileWidth >= 45 && player.posX / this.tileWidth <= 47 || animTick % 31 == 0)
					{
						this.addEnergy(1);
						this.addHealth(1);
					}

					if (this.selectedIndex > 0)
					{
						--this.selectedIndex;
					}
					break;
				}
			case 9:
				++this.eventIndex;
				break;
			case 101:
				// The first pass only loads the image and breaks. Later passes wait for sceneTimer
				// to pass 140.
				if (introImage == null)
				{
					introImage = loadImage("/sp.png");
					break;
				}

				if (sceneTimer > 140)
				{
					introImage = null;
					System.gc();
					// Each menu image loads only if it is still null, so entering this state again
					// does not reload images already held.
					if (dialogImage == null)
					{
						dialogImage = loadImage("/music_1.png");
					}

					if (fontImage == null)
					{
						fontImage = loadImage("/music_2.png");
					}

					if (yesImage == null)
					{
						yesImage = loadImage("/yes.png");
					}

					if (noImage == null)
					{
						noImage = loadImage("/no.png");
					}

					screenState = 102;
				}
				break;
			default:
				break;
			}

			((Canvas)this).repaint();

			// wait until the frame has been painted
			while (this.frameReady == 0)
			{
				// Until frameReady becomes nonzero, this thread gives up its slice on every spin.
				Thread.yield();
			}

			// Cleared so the next pass waits for another frame.
			this.frameReady = 0;

			// Pads the pass to frameDelay. For example, with a frameDelay of 50 and 30 ms already
			// spent on update and paint, the loop yields for about 20 ms more.
			while (System.currentTimeMillis() - currentTimeMillis < this.frameDelay)
			{
				Thread.yield();
			}
		}
	}

}
