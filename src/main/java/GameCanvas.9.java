import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas
 *
 */
public final class GameCanvas extends Canvas
	implements Runnable {
    // field : 
    
    private String baseUrl = "http://portal.example/";

    /**
     * Fields from here on hold the canvas state; the static ones are shared by the static helpers,
     * such as the on-screen tests and addItem, which can't reach instance fields.
     */
    private Image mpImage;
    private static int gameAction;

    private String statusText = "";
    private Image backgroundImage2;
    private int scrollY;	
    
    private Image hudImage;
    private Image frameImage2;
    private Graphics currentGraphics;
    private Image boxImage;
    private int selectedIndex;
   
	private boolean alertActive;
	public static QuestData currentStage;
    private Image iconImage;
    private static String statusMessage = "";
  
    private Image dialogImage;
	private Player musicPlayer;
	private VolumeControl volumeControl;
    
    /**
     * Selects the current screen; drawButton shows the soft keys only for the listed states,
     * drawSplash tests for 101, drawTextBlock tests for 3 and 44, and showMessage sets 9.
     */
    private static byte screenState;
    private Font textFont;
    /** Height of one line */
    private int lineHeight;
    /** Width of one character */
    private int charWidth;
    private Random random;
    private Image tileImage;
    public static int screenWidth;
    public static int screenHeight;
    private Image backgroundImage3;
    private Image cursorImage;
    private String pendingMessage;
    private int dialogTimer;
    
    
    private Image bossImage;	
	/**
	 * The stage currently entering
	 */
    private int eventIndex;
    /**
     * Tile grid indexed [column][row]; isWalkable treats a value of zero or less as blocked.
     */
    private byte[][] baseTiles;	
    /**
     * Second grid with the same indexing; any negative value blocks the cell even when the base
     * tile is walkable.
     */
    private byte[][] overlayTiles;
    private Image imageP2;
    private static PlayerData player;

    private int eventCount;	
    private static int spriteCount;
    private static int bulletCount;	
    private static int effectCount2;	
    /**
     * Fixed pool; only slots below spriteCount are live. handleAttack expects index 0 to be taken
     * and monsters of type 10 or more to follow it in one unbroken run.
     */
    private static PlayerData[] activeSprites = new PlayerData[30];	
    private static Effect[] effects = new Effect[20];	
    /**
     * Slots below bulletCount are live or null; addItem refills null holes before it appends.
     */
    private static Bullet[] bullets = new Bullet[20];

    private RecordStore recordStore;
    /**
     * Map scroll offset in pixels; scrollCamera keeps it between screen size minus map size and 0,
     * so it never goes above zero, and the on-screen tests use its absolute value.
     */
    private static int cameraX2;
    private static int cameraY2;

    private int mapCols;	
    private int mapRows;	
    private int tileWidth;
    private int tileHeight;
    static ResourceLoader commonPack;

    /**
     * Set to 20 here; the hit delays in handleAttack use the same count.
     */
    private int cooldown = 20;
    private static int animTick;
	private String accessCode = "YOUR_APP_ID";
    private String channelId;	
    private static String[] dialogLines;
    private byte menuHighlight;
    private byte[] bagItems;
    /**
	 * A temporary array for the received items
	 */
    private static byte[] bagItems2;
    /**
     * phase and direction scale experience in awardExperience: the gain is multiplied by 1 +
     * (direction + 1) * phase.
     */
    private byte phase = 1;
    private byte direction;
    private byte[] packedSprites;
    /**
     * Added to the player's attack for each hit on a monster.
     */
    private int bonusDamage;
    private Image fontImage;	

    private int sceneTimer;	

    /**
     * cursorX/cursorY and cameraX/cameraY also serve as the fade grid's cell offset and size in
     * drawFadeTransition.
     */
    private int cursorX;
    private int cursorY;
    private int cameraX;	
    private Sprite layers[];
    private int[] stageInfo;
    private int cameraY;	
    private static int mapIndex;
					
    private Image frameImage;
    /**
     * Number of 6-pixel bands the splash is split into; splashStep is how many pixel rows of each
     * band are shown.
     */
    private int splashRows;
    private int splashStep;
    private Image buttonImage;	
    private final byte[] bagItemIds = new byte[] {21, 22, 23};
    
    
    ////////////////////////////////////////////////////////////////////////////////
    // Function Movement
    ////////////////////////////////////////////////////////////////////////////////
    	private boolean canMoveActor(PlayerData actor) {
		// Probe origin is the actor's collision box rather than its sprite position; the padding
		// values track the raw position for the map-bounds test.
		int nextX = actor.x + actor.boxOffsetX;
		int nextY = actor.y + actor.boxOffsetY;
		
		int paddingY2 = actor.y;
		int paddingX2 = actor.x;
		
		//Check direction and get new posititon of controlled monster
		switch (actor.moveDirection) {
			// moving up
			case (byte) 1:
				// Type 0 actors probe with the sign reversed; all other types probe 2 pixels
				// vertically or 4 horizontally in the direction of travel, matching the step
				// moveActor takes.
				nextY += (actor.type == 0 ? 2 : -2);
				paddingY2 += (actor.type == 0 ? 2 : -2);
				break;

			// moving downn
			case (byte) 2:
				nextY += (actor.type == 0 ? -2 : 2);
				paddingY2 += (actor.type == 0 ? -2 : 2);
				break;

			// moving left
			case (byte) 3:
				nextX += (actor.type == 0 ? 4 : -4);
				paddingX2 += (actor.type == 0 ? 4 : -4);
				break;

			// moving right
			case (byte) 4:
				nextX += (actor.type == 0 ? -4 : 4);
				paddingX2 += (actor.type == 0 ? -4 : 4);
				break;
		}
		//Check if the new position leaves the map
		if (paddingX2 < 4 || paddingY2 < 0
				|| paddingX2 >= mapCols * tileWidth
				|| paddingY2 + actor.height >= mapRows * tileHeight) {
			// The left edge keeps a 4-pixel margin, and the bottom test uses the actor's height so
			// the feet stay inside. Example: 20 rows of 16 pixels with height 24 allows y up to
			// 295.
			return false;
		}

		// check wall horizontal
		if (!isWalkable((nextX + actor.boxWidth / 2) / tileWidth, (nextY) / tileHeight))
			return false;
		// Nine probe points in total: edge midpoints, corners and centre, each turned into a tile
		// index. Example with tileWidth 16, nextX 30 and boxWidth 12: columns 30/16=1, 36/16=2 and
		// 42/16=2.
		if (!isWalkable((nextX + actor.boxWidth / 2) / tileWidth, (nextY + actor.boxHeight) / tileHeight))
			return false;

		//check wall vertical
		if (!isWalkable((nextX) / tileWidth, (nextY + actor.boxHeight / 2) / tileHeight))
			return false;
		if (!isWalkable((nextX + actor.boxWidth) / tileWidth, (nextY + actor.boxHeight / 2) / tileHeight))
			return false;

		//check wall cross
		if (!isWalkable((nextX) / tileWidth, (nextY) / tileHeight))
			return false;
		if (!isWalkable((nextX + actor.boxWidth) / tileWidth, (nextY) / tileHeight))
			return false;
		if (!isWalkable((nextX + actor.boxWidth) / tileWidth, (nextY + actor.boxHeight) / tileHeight))
			return false;
		if (!isWalkable((nextX) / tileWidth, (nextY + actor.boxHeight) / tileHeight))
			return false;

		//check wall center
		if (!isWalkable((nextX + actor.boxWidth / 2) / tileWidth, (nextY + actor.boxHeight / 2) / tileHeight))
			return false;

		// distances to the other actors are computed but not used
		for (int i = 0; i < spriteCount; i++)
			{
				if (isActorOnScreen(activeSprites[i]) && activeSprites[i].type < 10) {
					Math.abs(activeSprites[i].x - actor.x);
					Math.abs(activeSprites[i].y - actor.y);
				}
			}
		return true;
	}
	
    private void turnRight(PlayerData object){
		// The direction is chosen relative to facing: turnRight picks 3 when facing is -1, else 4;
		// turnLeft does the mirror image.
		object.moveDirection = object.facing == -1 ? (byte) 3 : (byte) 4;
		moveActor(object);
	}
    
    private void turnLeft(PlayerData object){
		object.moveDirection = object.facing == 1 ? (byte) 3 : (byte)4;
		moveActor(object);
	}
    
	/**
	 * Moves only when the actor exists, is active and canMoveActor accepts the probe. Map and
	 * screen coordinates change by the same amount, so the two stay in step.
	 */
	private void moveActor(PlayerData actor) {
		if (actor == null) {
			return;
		}
		//Check if the monster is ready to move
                if(!actor.active){
                    return;
                }
		if (!canMoveActor(actor)) {
			return;
		}

		// An actor in action 0 switches to action 1 as soon as it moves.
		if(actor.action == 0)
			actor.setAction(1);

		//Move the monster
		switch (actor.moveDirection) {
			// up
			case (byte) 1:
				actor.screenY -= 2;
				actor.y -= 2;
				break;

			// down
			case (byte) 2:
				actor.screenY += 2;
				actor.y += 2;
				break;

			// left
			case (byte) 3:
				actor.screenX -= 4;
				actor.x -= 4;
				 break;

			// right
			case (byte)4:
				actor.screenX += 4;
				actor.x += 4;
						break;
		}
	}

	private boolean isWalkable(int dxx, int dyy)
	{
		// The bounds test runs first, so out-of-range indices never reach the arrays.
		if (dxx < 0 || dxx >= mapCols
				|| dyy < 0 || dyy >= mapRows
				|| baseTiles[dxx][dyy] <= 0
				|| overlayTiles[dxx][dyy] < 0) {
			return false;
		}
		return true;
	}
	private static boolean isActorOnScreen(PlayerData actor) {

		// Hidden actors count as off screen. The horizontal test allows two widths of margin on
		// the left and one on the right, so sprites entering from either side are included a
		// little early.
		return actor != null
				&& !actor.hidden
				&& (actor.x + 2 * actor.width) > Math.abs(cameraX2)
				&& (actor.y + actor.height) > Math.abs(cameraY2)
				&& (actor.x - actor.width) < Math.abs(cameraX2) + screenWidth
				&& (actor.y) < Math.abs(cameraY2) + screenHeight;
	}
	private static boolean isEntryOnScreen(Effect entry) {
		if (entry == null) {
			return false;
		}
		// Same view test as for actors, but with no margin and no hidden flag.
		return (entry.x + entry.width) > Math.abs(cameraX2)
				&& (entry.y + entry.height) > Math.abs(cameraY2)
				&& (entry.x < Math.abs(cameraX2) + screenWidth)
				&& (entry.y < Math.abs(cameraY2) + screenHeight);
	}
	/**
	 * Decides from the player's centre and the screen midline whether panning should scroll the
	 * map. Example: screenWidth 176 gives middleX 88; a 20-wide player at screenX 80 has centre
	 * 90, so a left move (3) returns true. Any other direction code returns true.
	 */
	private static boolean isPlayerBeyondEdge(int direction) {

		int dx = player.screenX + player.width / 2,
				dy = player.screenY + player.height / 2;
		int middleX = screenWidth >> 1,
				middleY = screenHeight >> 1;
		if (  direction == 3) {			// left
			return (dx >= middleX);
		} else if (direction == 4) {	// right
			return (dx <= middleX);
		} else if (direction == 1) {	// up
			return (dy >= middleY);
		} else if (direction == 2) {	// down
			return (dy <= middleY);
		}
		return true;
	}
  
	/**
	 * Returns whether the camera moved. Up and left push the offset toward the most negative
	 * allowed value; down and right move it back toward 0, since i * 0 is always 0. Example: a
	 * screen 208 high over 20 rows of 16 gives a floor of 208-320 = -112.
	 */
	private boolean scrollCamera(int where, int i) {
		switch (where) {
			case 1:		// up
				if (cameraY2 > screenHeight - mapRows * tileHeight) {
					cameraY2 -= 2;
					return true;
				}
				return false;
			case 2:		// down
				if (cameraY2 < i * 0) {
					cameraY2 += 2;
					return true;
				}
				return false;
			case 3:		// left
				if (cameraX2 > screenWidth - mapCols * tileWidth) {
					cameraX2 -= 4;
					return true;
				}
				return false;
			case 4:		// right
				if (cameraX2 < i * 0) {
					cameraX2 += 4;
					return true;
				}
				return false;
			default:
				return true;
		}
	}
	private void panCamera(int direction) {
		// While scrolling succeeds the player only turns to face the direction; once the map edge
		// stops the camera, the player itself moves inside the screen bounds instead.
		if (isPlayerBeyondEdge(direction)) {
			if (scrollCamera(direction, 2))
                player.updateDirection(direction);
			else 
                player.moveInBounds(direction, 0, 0, screenWidth, screenHeight, 2);
		} else {
			player.moveInBounds(direction, 0, 0, screenWidth, screenHeight, 2);
		}
	}
	/**
	 * Starts from offset 0, then pans in steps: one left pan per 4 pixels and one up pan per 2
	 * pixels, with 6 extra rows. Example: 5 tiles of 16 pixels gives 80/4 = 20 left pans.
	 */
	private void centerCamera(int horizontalTiles, int verticalTiles) {
		cameraY2 = 0;
		cameraX2 = 0;
		player.reset();
		verticalTiles += 6;
		for (int i = 0; i < horizontalTiles * tileWidth; i += 4) {
			panCamera(3);
		}
		for (int i = 0; i < verticalTiles * tileHeight; i += 2) {
			panCamera(1);
		}
	}
    
	/**
	 * After this call, player, the sprite pools, the tile grids and commonPack are all null, so
	 * the level has to be loaded again before any movement or drawing code runs.
	 */
	private void resetLevel(boolean full) {
		//Free player object and monster array
                player = null;

                for (int i = 0; i < spriteCount; i++) {
                    activeSprites[i] = null;
                }
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i] = null;
                }
                for (int i = 0; i < effects.length; i++) {
                    effects[i] = null;
                }

                effectCount2 = 0;
                spriteCount = 0;
                bulletCount = 0;
                imageP2 = null;
                backgroundImage2 = null;
                backgroundImage3 = null;
                clearImageCache();

                // The first collection follows the release of the images; the second follows the
                // release of the tile grids and the resource pack.
                System.gc();
 
                overlayTiles = null;
                baseTiles = null;
                commonPack = null;
                System.gc();		
                
                // Reset index of event
                eventIndex = 0;
	}
	private void loadSpriteAssets() {
		// All three layers read the same data, each from its own freshly opened stream; the
		// overrides below then give layers 1 and 2 different animations.
		frameImage2 = loadImage("/spider.png");
		layers = new Sprite[3];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new Sprite();
			layers[i].load(new DataInputStream(getClass().getResourceAsStream("/spider.dat")));
		}
		layers[1].animation = 0;
		layers[1].frameTable[0] = 0;
		layers[2].animation = 3;
	}
    
 
    ////////////////////////////////////////////////////////////////////////////////
    // SHOW VALUE
    ////////////////////////////////////////////////////////////////////////////////
	private void showMessage(String text)
	{
		// Resetting animTick starts the message display's timing again from zero in state 9.
		animTick = 0;
		pendingMessage = text;
		screenState = 9;
	}
  
    private void drawMenuItems(Graphics g,int dx, int dy)
    {
		g.setColor(0xffffff);
		//DRAW GAME MENU
		for(int i=0; i<dialogLines.length; i++)
		{
			// menuHighlight 1 to 4 colour row 0 plus rows 3 up to 3, 4, 5 and 6 (one more row per
			// level), in green, yellow, blue and purple; any other value draws nothing.
			if(menuHighlight==0){
				g.drawString(dialogLines[i], 50, dy + lineHeight*i,0);
			} else if(menuHighlight==1){
				if(i==0 || (i>2&&i<4)){
					g.setColor(0, 255, 0);
					g.drawString(dialogLines[i], 50,  dy + lineHeight*i, 0);
				}else {
					g.setColor(0xffffff);
					g.drawString(dialogLines[i], 50, dy + lineHeight*i,0);
				}
			}else if(menuHighlight==2){
				if(i==0 || (i>2&&i<5)){
					g.setColor(0xe8f608);
					g.drawString(dialogLines[i], 50, dy + lineHeight*i,0);
				}else {
					g.setColor( 0xffffff);
					g.drawString(dialogLines[i], 50, dy + lineHeight*i,0);
				}
			}else if(menuHighlight==3){
				if(i==0 || (i>2&&i<6)){
					g.setColor(0x0000ff);
					g.drawString(dialogLines[i], 50,  dy +lineHeight*i, 0);
				}else {
					g.setColor(0xffffff);
					g.drawString(dialogLines[i], 50,  dy +lineHeight*i, 0);
				}
			}else if(menuHighlight==4){
				if(i==0 || (i>2&&i<7)){
					g.setColor(0xaa08f6);
					g.drawString(dialogLines[i], 50,  dy + lineHeight*i,0);
				}else {
					g.setColor(0xffffff);
					g.drawString(dialogLines[i], 50,  dy + lineHeight*i, 0);
				}
			}
		}	
	}
	private static void drawSpriteFlipped(Graphics g, Image img, int x, int y, int anchor) {
		// The number is the MIDP drawRegion transform: 2 mirrors horizontally, 6 turns by 270
		// degrees and 5 by 90 degrees. The image is always drawn with its top-left corner at (x,
		// y).
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, 0);
	}

	private static void drawSpriteMirrored(Graphics g, Image img, int x, int y, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 6, x, y, 0);
	}

	private static void drawSpriteRotated(Graphics g, Image img, int x, int y, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 5, x, y, 0);
	}
	private void drawButton(Graphics g, int dx2, int dy2, int dw, int h) {
			g.setFont(textFont);

			// Border
			g.setColor(0xc1c1c1);
			g.fillRect(dx2,dy2,dw,h);
			g.fillRect(dx2,dy2,dw,h);
			// Fill
			g.setColor(0x2e2e2e);
	
			// A 1-pixel border is left by drawing the fill inset by one pixel on each side.
			g.fillRect(dx2+1, dy2+1,dw-2,h-2);
			if(screenState==22||
                            screenState==23||
                            screenState==24||
                            screenState==25||
                            screenState==65||
                            screenState==66||
                            screenState==47||
                            screenState==60||
                            screenState==50||
                            screenState==77||
                            screenState==54||
                            screenState==53||
                            screenState==58||
                            screenState==61||
                            screenState==56||
                            screenState==55||
                            screenState==96){
				drawSoftKey(g,"Ok",true);
				drawSoftKey(g,"<",false);	
			}
			
	}
	private void drawSoftKey(Graphics g, String s, boolean isLeft) {

		g.setColor(0x708999);
		int dx = 0;
		int dy = screenHeight - lineHeight - 5;
		if (!isLeft) {
			// The key is (length + 1) character widths wide; the right key ends at the screen
			// edge. Example: "Ok" with charWidth 6 is 18 wide, so dx = screenWidth - 18.
			dx = screenWidth - (s.length() + 1) * charWidth;
		}
		g.fillRoundRect(dx, dy, (s.length() + 1) * charWidth, lineHeight + 5, 10, 10);
		g.setColor(0xffffff);
		g.drawString(s, dx + 5, dy + 2, Graphics.TOP | Graphics.LEFT);
	}
	private void drawLabel(Graphics g, String s, int dx, int dy) {
		g.setColor(0x708999);
		// A label is 7 pixels wider than its text, which leaves a 5-pixel left inset and a small
		// right margin.
		g.fillRoundRect(dx, dy, s.length() * charWidth + 7, lineHeight + 5, 10, 10);
		g.setColor(0xffffff);
		g.drawString(s, dx + 5, dy + 2, Graphics.TOP | Graphics.LEFT);
	}

	private void drawFadeTransition(Graphics buffer, int mode) {

		buffer.setColor(0);
		buffer.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < screenWidth / 16; i++) {
			for (int j = 0; j < screenHeight / 16; j++) {
				// Covers the screen with a grid of 16-pixel cells, each filled from the offset
				// (cursorX, cursorY) with size cameraX by cameraY. Changing those four values
				// grows or shrinks the black cells.
				buffer.fillRect(cursorX + (i << 4), cursorY + (j << 4), cameraX, cameraY);
			}
		}

		// Mode 0 grows the cells up to 16 pixels, three steps per call. Once cameraY reaches 16
		// the player is respawned in stage 0 with 1 HP. Mode 1 shrinks the cells back toward
		// empty.
		if (mode == 0) {
			for (int count = 0; count < 3; count++) {
				if (cursorX >= 0)
					cursorX--;
				if (cameraX < 16)
					cameraX++;
				if (cursorY >= 0)
					cursorY--;
				if (cameraY < 16)
					cameraY++;
				else {
					enterStage(0);
					player.hp = 1;
					statusMessage = null;
		//ReduceExp if dead
		int exp = 0;
		if (player.level > 4) {
			// The death penalty is 3% of the experience span of the current level. Example: if the
			// thresholds are 1000 and 600, the loss is 3*400/100 = 12, and experience is kept at
			// zero or more. It applies only above level 4.
			exp = (3* (levelThreshold(player.level) - levelThreshold(player.level - 1)) / 100);
			player.exp -= exp;
			if (player.exp < 0) {
				player.exp = 0;
			}
			statusMessage = new StringBuffer().append("M\u00e2\u0301t").append(exp).append("Kinh nghi\u00ea\u0323m").toString();
		}
					player.setAction(0);
				}
			}
		} else if (mode == 1) {
			for (int count = 0; count < 3; count++) {
				if (cursorX < 8)
					cursorX++;
				if (cameraX > 0)
					cameraX--;
				if (cursorY < 8)
					cursorY++;
				if (cameraY > 0)
					cameraY--;
			}
		}


    }
    
	private void drawSplash(Graphics g, Image splash) {
		// sceneTimer counts calls. For the first 10 calls splashStep keeps its previous value,
		// then rises to 6 in the middle of the sequence and falls back to 0 after call 140.
		sceneTimer++;
		splashRows = splash.getHeight() / 6;
		if (screenState == 101) {
			g.setColor(0);
		} else {
			g.setColor(0xffffff);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < splashRows; i++) {
			// Subtraction binds tighter than >>, so this is (screenWidth - width) >> 1, which
			// centres the image. Each band is clipped to splashStep rows.
			g.setClip(screenWidth-splash.getWidth()>>1, (screenHeight-splash.getHeight()>>1)+i*6, screenWidth, splashStep);
			g.drawImage(splash,screenWidth-splash.getWidth()>>1,screenHeight-splash.getHeight()>>1, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
                
		if(sceneTimer > 140){splashStep = 0; return;}
		if(sceneTimer > 130){splashStep = 1; return;}
		if(sceneTimer > 120){splashStep = 2; return;}
		if(sceneTimer > 110){splashStep = 3; return;}
		if(sceneTimer > 100){splashStep = 4; return;}
		if(sceneTimer > 90){splashStep = 5; return;}
		if(sceneTimer >60){splashStep = 6; return;}
		if(sceneTimer >50){splashStep = 6; return;}
		if(sceneTimer >40){splashStep = 6; return;}
		if(sceneTimer >30){splashStep = 3; return;}
		if(sceneTimer >20){splashStep = 2; return;}
		if(sceneTimer >10){splashStep = 1; return;}
	}
    
	/** Read byte array to big endian int */
	public static int readBigEndianInt(byte[] dat) {

		// The top byte needs no mask, because the shift by 24 drops the sign-extended bits.
		// Example: {1,2,3,4} gives 0x01020304. The array must hold at least four bytes.
		return (((int) dat[0]) << 24) |
			((((int) dat[1]) & 255) << 16) |
			((((int) dat[2]) & 255) << 8) |
			(((int) dat[3]) & 255);

	}
    
    private void drawTextBlock(Graphics g, String[] strings, int x, int y, int dw, int h) {
		int oldColor = g.getColor();
		g.setColor(0xfff600);

		// Text is drawn only in states 3 and 44; the previous colour is restored on every path.
		switch (screenState) {
			case 3:
			case 44:
				g.setClip(0,0,dw,h);
				
				// Once the bottom of the block has scrolled above y=30, the text starts again at
				// three quarters of the screen height. Example: a height of 208 gives 156.
				if(dialogTimer + strings.length*lineHeight < 30){
						dialogTimer = screenHeight/4*3;
				}

				for (int i = 0; i < strings.length; i++) {
					g.drawString(strings[i], screenWidth >> 1, 0 + dialogTimer + (i * lineHeight), Graphics.HCENTER | Graphics.TOP);
				}
				break;
		}
		g.setColor(oldColor);
	}


	/**
	 * Reuses the first null slot below bulletCount, else appends. When no slot is free,
	 * bulletCount must stay below the array length of 20.
	 */
	private static void addItem(Bullet entry) {
		boolean added = false;
		for (int i = 0; i < bulletCount; i++) {
			if (bullets[i] == null) {
				bullets[i] = entry;
				added = true;
				break;
			}
		}
		if (!added) {
			bullets[bulletCount] = entry;
			bulletCount++;
		}
	}
	private static boolean rectsOverlap(int bx1, int bw, int bx2, int bw2) {

		// Tests overlap of two intervals on one axis; edges that only touch don't count. Example:
		// [10,15) and [14,17) overlap, but [10,15) and [15,18) do not.
		return !(!(bx1 < bx2 + bw2 && bx1 + bw > bx2));
	}
    
    private void handleAttack(PlayerData m) {
		int dx1, dx2, w1;
		switch (m.type) {
			case 0:
				//Check if the player can deal damage
				dx1 = cameraX2 + player.x + player.attackOffsetX;
				// The loop starts after slot 0 and stops at the first sprite whose type is below
				// 10, so later monsters are never tested.
				for (int i = 1; i < spriteCount && activeSprites[i].type >= 10; i++) {
					if (!isActorOnScreen(activeSprites[i]) 
                                                || activeSprites[i].hp <= 0 
                                                || !activeSprites[i].active 
                                                || activeSprites[i].action == 2) {
						continue;
					}
					// Only attack actions deal damage: action 3 from frame 2 on, and actions 4 to
					// 8.
					if (!((player.action == 3 && player.actionFrame > 1)
							|| player.action == 4
							|| player.action == 5
							|| (player.action == 6)
							|| (player.action == 7)
							|| (player.action == 8))) {
						continue;
					}
					dx2 = cameraX2 + activeSprites[i].x + activeSprites[i].bodyOffsetX;
					if (!((player.facing < 0 && player.centerX > activeSprites[i].centerX) || (player.facing > 0 && player.centerX < activeSprites[i].centerX))) {
						continue;
					}
					w1 = player.attackWidth;
					if (!rectsOverlap(dx2, activeSprites[i].bodyWidth, dx1, w1)) {
						continue;
					}
					if (activeSprites[i].hitLocked) {
						continue;
					}
					if (activeSprites[i].hitDelay > 0) {
						continue;
					}
					//Deal damage
					activeSprites[i].damage = (m.attack + bonusDamage) - activeSprites[i].defense + (random.nextInt() % 3);
					activeSprites[i].hp -= activeSprites[i].damage;	//Reduce monster's HP
					activeSprites[i].hitDelay = 20;	//Wait until next change frame to deal damage again
					//Check if the defeated monster has dead yet
					if (activeSprites[i].hp > 0) {
						if (activeSprites[i].action != 3) {
							activeSprites[i].setAction(3);
						}
					} else {
						//Change monster's action to dead
						if (activeSprites[i].action != 4) {
							activeSprites[i].setAction(4);
							// The action check means experience is awarded once per monster, on
							// the hit that first sets action 4.
							awardExperience(activeSprites[i]);
						}
					}
					//Do not deal damage that player gave for 2 times
					alertActive = true;
					// hitLocked and hitDelay of 20 together stop the same swing from hitting this
					// monster again.
					activeSprites[i].hitLocked = true;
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
				//Check if the monster can deal damage
				if (!m.active || !isActorOnScreen(m)) {
					return;
				}
				dx1 = cameraX2 + m.x + m.attackOffsetX;
				// Monsters deal damage only from frame 3 of action 2. The facing test uses anchorX
				// with the opposite sign convention to the player's test.
				if (m.action == 2 && m.actionFrame > 2) {
					dx2 = cameraX2 + player.x + player.bodyOffsetX;
					if (!(m.facing > 0 && m.anchorX > player.anchorX || m.facing < 0 && m.anchorX < player.anchorX)) {
						return;
					}
					w1 = m.attackWidth;
					if (!rectsOverlap(dx2, player.bodyWidth, dx1, w1)) {
						return;
					}
					if (player.hitDelay > 0) {
						return;
					}
					// Damage is dealt only while selectedIndex is zero or less.
					if (selectedIndex <= 0) {

						//Change HP based on player current status
						if (player.hp > 0) {
							if (player.action != 9) {
								player.hitLocked = true;
								player.setAction(9);
							}
						} else if (player.action != 11) {
							player.hitLocked = true;
							player.setAction(11);
						}
						//Compute damage
						player.hitLocked = true;
						player.damage = (m.attack - player.defense);
						if (player.damage <= 0) {
							// The unsigned shift makes this result 0 to 2, so a strong defense
							// still takes chip damage. Example: attack 8 against defense 10 gives
							// -2, which is replaced by 0, 1 or 2.
							player.damage = ((random.nextInt() >>> 1) % 3);
						}
						//Reduce player's HP
						player.hp -= player.damage;
						player.hitDelay = 20;
					}
				}
				break;
		}
	}
	private void awardExperience(PlayerData entry) {
		int newExp = 0;

		// Example: attack 15 and level 5 against player level 3 gives 30+100+200 = 330, and with
		// direction 0 and phase 1 the total is 660. A far weaker monster whose sum is zero or less
		// gives 50 to 59 instead.
		newExp += (entry.attack << 1);
		newExp += (entry.level - player.level) * 50;
		newExp += (entry.level > 3 ? 200 : 100);
                
		if (newExp <= 0) {
			newExp = 50 + nextRandom(10);
		}
		newExp += (newExp * (direction + 1) * phase);

		player.exp += newExp;
		//Level up the player
		if (tryLevelUp()) {
			//Do level up animation
			player.setAction(12);
			statusMessage = new StringBuffer().append("L\u00ean c\u00e2\u0301p").append(player.level).toString();
		} else {
			statusMessage = new StringBuffer().append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c ")
				.append(newExp).append("Kinh nghi\u00ea\u0323m").toString();
		}
	}

	private void copyPackedFrame(int index) {
		for (int k = 0; k < bagItems.length; k++) {
			// Copies bagItems.length bytes starting at index, so index plus that length must not
			// go past the source array.
			bagItems[k] = bagItems2[index + k];
		}
	}
	private void copySpriteFrame(int index) {
		for (int k = 0; k < bagItems.length; k++) {
			bagItems[k] = packedSprites[index + k];
		}
	}
	/**
	 * Get next random value
	 * @param nexts Range of the value; a negative range allows negative results
	 * @return An integer whose magnitude is below the range
	 */
	private int nextRandom(int nexts) {
		int ret;
		if (nexts > 0) {
			// With a positive range the result is 0 to range-1. With a negative range it is
			// -(|range|-1) to |range|-1; for example, -3 gives -2 to 2. A range of 0 throws
			// ArithmeticException.
			ret = ((random.nextInt() >>> 1) % nexts);
		} else {
			ret = (random.nextInt() % (-nexts));
		}
		return ret;
	}

}
