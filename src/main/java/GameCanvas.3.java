/*
 * A script-driven game screen: executeCommand reads one script line and dispatches on its first
 * character. Commands load config and text, build a tile map from a byte stream, spawn sprites and
 * effects, assign integer variables into actionSlots, and jump between labelled lines. loadText
 * splits a text resource into the lines array, and seekLabel moves cursorIndex to a line reading
 * "name:". Most of this state is static and shared, so map, sprite and variable commands all write
 * the same arrays. A map must be loaded before sprite or effect commands, because those scale grid
 * coordinates by tileWidth and tileHeight.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    /** 图片资源。 */
    public static Image goldImage;
    static ResourceLoader mainTextBank;
    static ResourceLoader commonPack;
    private static Image loadingImages[];
    public static int screenWidth,  screenHeight;
    /**
     * Four variable slots, filled in order through nextSlot by CMD_WAIT_TYPE and overwritten by
     * index in CMD_ATTRIBUTE; CMD_ADOPTIVE reads slot 2, so that slot must already exist when it
     * runs.
     */
    public static ActionSlot[] actionSlots = new ActionSlot[4];
    private static String statusMessage = "";
    private static byte screenState;
    public static Image appIcon;
    private static byte actionCode;
    private Image textImage;
    private Graphics textGraphics;
    private Image frameImage,  tilesetImage;
    /**
     * Holds up to 30 sprites, with spriteCount as the next free index; map loading appends the
     * player and CMD_SPR_LIB appends each new sprite.
     */
    private static PlayerData[] activeSprites = new PlayerData[30];
    private static int spriteCount;
    private static int effectCount2;
    /**
     * Holds up to 20 effects indexed by effectCount2, while the separate byte effectCount supplies
     * each effect's id.
     */
    private static Effect[] effects = new Effect[20];
    private byte effectCount;
    /**
     * readPos is the read cursor into the map byte stream; viewColumns and viewRows are the
     * visible tile counts derived from the screen size.
     */
    private int mapCols,  mapRows,  tileWidth,  tileHeight,  viewColumns,  viewRows,  readPos;
    /**
     * Both tile layers are indexed [x][y] and sized mapCols by mapRows, one byte per cell each.
     */
    private byte baseTiles[][];
    private byte overlayTiles[][];
    /**
     * Parallel to labelPos: entry i pairs a label name from the map file with its two-byte
     * position.
     */
    private String labelNames[];
    private int labelPos[];
    private int cooldown = 20;
    private int spriteIds[];
    private int spriteSeq;
    /**
     * Script lines from loadText; lineCount counts the used entries and cursorIndex is the line
     * being executed.
     */
    private String lines[];
    private int lineCount,  cursorIndex;
    private String accessCode = "102011033";
    static private int activeTimer;
    private static int mapIndex;
    private int eventIndex;
    private String statusText = "";
    private String pendingMessage,  baseUrl = "http://portal.example/";
    private boolean fullRedraw;
    private long lastTickTime;
    private static PlayerData player;
    private static int animTick,  selectedIndex,  loadProgress;
    private int nextSlot,  slotCount;
    private int frameCounter;
    private byte direction;
    private int menuIndex = 0;
    private final byte[][] mapData = {
        {1, 2, 3, 4, 5, 6},
        {11, 12, 13, 14, 15, 16}
    };
    private Image tileImage;
    private Image backgroundImage;
    private Image arrowImage;
    private Image barImage;
    private Image hudImage;
    private Image iconImage;
    private Image panelImage;
    private Image fontImage;
    private Sprite[] layers;
    private Image overlayImage;
    private Graphics currentGraphics;
    private Graphics bufferGraphics;
    private boolean needsRedraw;
    private Player musicPlayer;
    private String channelId;

    /** 程序指令加载，跳转等。 */
    private static final int CMD_LOAD_CONFIG = '0';
    /**
     * Command codes are consecutive ASCII characters from '0' to 'H', matched against the first
     * character of a script line.
     */
    private static final int CMD_LOADTEXT = '1';
    private static final int CMD_MESSAGE = '2';
    private static final int CMD_MAP_LIB = '3';
    private static final int CMD_SPR_LIB = '4';
    private static final int CMD_CHANGE_NPC_TYPE = '5';
    private static final int CMD_CHANGE_NPC_TYPE2 = '6';
    private static final int CMD_ADOPTIVE = '7';
    private static final int CMD_SCREEN = '8';
    private static final int CMD_MUSIC = '9';
    private static final int CMD_ATTRIBUTE = ':';
    private static final int CMD_STRING = ';';
    private static final int CMD_TALK = '<';
    private static final int CMD_LABEL = '=';
    private static final int CMD_BEGIN = '>';
    private static final int CMD_WAIT_TYPE = '?';
    private static final int CMD_COMMAND = '@';
    private static final int CMD_ACTION_MENU = 'A';
    private static final int CMD_ACTION_BACKGROUD = 'B';
    private static final int CMD_ACTION_ICONS = 'C';
    private static final int CMD_ACTION_TXT = 'D';
    private static final int CMD_ACTION_AGREEMENT = 'E';
    private static final int CMD_ACTION_LOADING = 'F';
    private static final int CMD_ACTION_FONT = 'G';
    private static final int CMD_VARIABLE = 'H';

    /**
     * 执行程序指令。
     */
    private void executeCommand(String command) {
        // Lines ending in ':' are label markers that seekLabel jumps to; executing one does
        // nothing.
        if (command.charAt(command.length() - 1) == ':') {
            return;
        }

        switch (command.charAt(0)) {

            case CMD_LOAD_CONFIG:          //加载配置文件
            {
                loadConfig(getFieldArg(command, 1));
                return;
            }
            case CMD_LOADTEXT:          //加载文本
            {
                loadText(mainTextBank, getFieldArg(command, 1));
                return;
            }
            case CMD_MESSAGE:
            {
                showMessage(getFieldArg(command, 1));
                return;
            }
            case CMD_MAP_LIB:
            {
                // Argument 1 names the map data resource and argument 2 the tileset image.
                String mapFile = getFieldArg(command, 1);
                String tileFile = getFieldArg(command, 2);
                activeTimer = 0;
                animTick = 0;
                fullRedraw = true;

                clearImageCache();
                clearSprites();

                System.gc();

                spriteSeq = 0;
                // The player object is created once and kept across maps, so later maps reuse it
                // with its current state.
                if (player == null) {
                    player = new PlayerData(0, 0);

                    activeSprites[spriteCount++] = player;
                    player.init();
                    player.frame = 0;
                } else {
                    activeSprites[spriteCount++] = player;
                }

                // Map layout: four header bytes (columns, rows, tile width, tile height), then one
                // base and one overlay byte per cell row by row, then a label count, then for each
                // label a two-byte big-endian position, a length byte and the name bytes.
                readPos = 0;
                tilesetImage = loadImage(tileFile);
                final byte[] data = mainTextBank.readBytes(mapFile);
                mapCols = data[readPos++];
                mapRows = data[readPos++];
                tileWidth = data[readPos++];

                tileHeight = data[readPos++];
                baseTiles = new byte[mapCols][mapRows];
                overlayTiles = new byte[mapCols][mapRows];
                for (int y = 0; y < mapRows; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        baseTiles[x][y] = data[readPos++];
                        overlayTiles[x][y] = data[readPos++];
                    }
                }
                final int numLabels = data[readPos++];
                labelNames = new String[numLabels];
                labelPos = new int[numLabels];
                for (int i = 0; i < numLabels; i++) {
                    // The low byte is masked so its sign bit is not extended; for example bytes
                    // 0x01 and 0x90 give 256 + 144 = 400.
                    final int tokPos = (data[readPos++] << 8) | (data[readPos++] & 0xff);
                    final int labelLen = data[readPos++];
                    labelPos[i] = tokPos;
                    // Builds the label from the next labelLen bytes using the platform default
                    // encoding; readPos is then advanced past them.
                    labelNames[i] = new String(data, readPos, labelLen);
                    readPos += labelLen;
                }
                // Example: screenWidth 176 and tileWidth 16 give 11, which is non-zero, so
                // viewColumns becomes 12; a quotient of 0 stays 0.
                if ((screenWidth / tileWidth) == 0) {
                    viewColumns = screenWidth / tileWidth;
                } else {
                    viewColumns = (screenWidth / tileWidth) + 1;
                }

                // Rows are counted from the screen height less 53 pixels; for example a height of
                // 208 and tileHeight 16 give 155 / 16 = 9, so viewRows becomes 10.
                if (((screenHeight - 53) / tileHeight) == 0) {
                    viewRows = (screenHeight - 53) / tileHeight;
                } else {
                    viewRows = ((screenHeight - 53) / tileHeight) + 1;
                }
                // Buffer widths are (viewColumns + 1) * 16 through the shift by 4; 12 columns give
                // 208 pixels. They are made only when null, so later maps keep the sizes from the
                // first load.
                if (hudImage == null) {
                    hudImage = Image.createImage(((viewColumns + 1) << 4), ((viewRows + 1) << 4));
                }
                if (iconImage == null) {
                    iconImage = Image.createImage(((viewColumns + 1) << 4), tileHeight);
                }
                currentGraphics = hudImage.getGraphics();
                bufferGraphics = iconImage.getGraphics();

                // The text strip is rebuilt on every map load at full screen width and 56 pixels
                // high.
                textImage = Image.createImage(screenWidth, 56);
                textGraphics = textImage.getGraphics();

                tilesetImage.getWidth();
                tilesetImage.getHeight();
                return;
            }
            case CMD_SPR_LIB:
            {
                // Seven integer arguments in order: kind, facing flag, grid x, grid y, flip flag,
                // animation speed and draw order.
                int kind = getIntArg(command, 1);
                int fx = getIntArg(command, 2);
                int x = getIntArg(command, 3);
                int y = getIntArg(command, 4);
                int type = getIntArg(command, 5);
                int time = getIntArg(command, 6);
                int index = getIntArg(command, 7);

                PlayerData data = new PlayerData(kind, ++spriteSeq);
                data.flag = fx;
                // A flag of 1 selects animation 3; any other value selects animation 4.
                data.setAnim(fx == 1 ? 3 : 4);
                data.x = x * tileWidth;
                // Sprite y is shifted down six tile rows; for example grid y 2 with tileHeight 16
                // gives 8 * 16 = 128.
                data.y = (y + 6) * tileHeight;
                data.flip = type == 1 ? true : false;
                // Speed is applied only to sprites whose frames value is non-zero.
                if (data.frames != 0) {
                    data.speed = time;
                }
                data.order = index;
                activeSprites[spriteCount] = data;
                spriteCount++;
                return;
            }
            case CMD_CHANGE_NPC_TYPE:
                // Direction names are lowercased before parsing, so matching ignores case; this
                // case uses break, which also leaves the method.
                int param = parseDirection(getFieldArg(command, 1).toLowerCase());
                player.setKind(param);
                break;
            case CMD_CHANGE_NPC_TYPE2:
                int id = getIntArg(command, 1);
                int state = parseDirection(getFieldArg(command, 2).toLowerCase());
                // Looks up the sprite by the id it received from spriteSeq when spawned; the
                // parsed state is narrowed to a byte.
                PlayerData entity = findSpriteById(id);
                entity.state = (byte) state;
                return;
            case CMD_ADOPTIVE:
            {
                // Releases the loading images and the common pack before garbage collection, then
                // uses slot 2: values 0 and 1 both prepare the scene and any other value skips it,
                // before screenState is set to 6.
                loadingImages = null;
                commonPack = null;
                System.gc();
                eventIndex = 0;
                loadProgress = 0;
                statusMessage = channelId;
                barImage = null;
                layers = null;
                if (actionSlots[2].value == 0) {
                    prepareScene();
                } else if (actionSlots[2].value == 1) {
                    prepareScene();
                }
                arrowImage = null;
                tileImage = null;
                screenState = 6;
                return;
            }
            case CMD_SCREEN:
            {
                moveTo(getIntArg(command, 1), getIntArg(command, 2));
                return;
            }
            case CMD_MUSIC:
            {
                getFieldArg(command, 1);
                getFieldArg(command, 2);
                getIntArg(command, 3);
                // Whatever the three arguments hold, this command sets screenState to 8 and
                // mapIndex to 4.
                screenState = 8;
                mapIndex = 4;
                return;
            }
            // 变量赋值：name = a op b 或 name = value
            case CMD_ATTRIBUTE:

                // The text after the command character has the form "name = a op b" or "name =
                // value", and the left name is resolved to a slot index by findSpriteIndex.
                // Operators are tried in the listed order and the first one found wins.
                String operators[] = {"+", "-", "*", "/", "%"};
                String epression = command.substring(1, command.length());
                int aid = findSpriteIndex(splitFieldAt(epression, 1, "=").trim()); //忽略左边空格

                int index = epression.indexOf('=');
                int oper = -1;
                int sindex = 0;
                for (int i = 0; i < operators.length; ++i) {
                    if ((sindex = epression.indexOf(operators[i])) >= 0) {
                        oper = i;
                        break;
                    }
                }
                // Example: "x = 3 * 4" finds '*' at sindex, so name1 is "3" and name2 is "4", and
                // 12 is stored in x's slot. Each operand is a name when getSpriteIdByName returns
                // other than -1; otherwise it is parsed as an integer literal, which throws on
                // non-numeric text.
                if (oper >= 0) {
                    String name1 = epression.substring(index + 1, sindex).trim();
                    String name2 = epression.substring(sindex + 1, epression.length()).trim();
                    int a;
                    int b;
                    int a__ = getSpriteIdByName(name1);
                    if (a__ == -1) {
                        a = (Integer.valueOf(name1)).intValue();
                    } else {
                        a = a__;
                    }
                    int b__ = getSpriteIdByName(name2);
                    if (b__ == -1) {
                        b = (Integer.valueOf(name2)).intValue();
                    } else {
                        b = b__;
                    }
                    index = 0;
                    switch (oper) {
                        case 0:
                            index = (a + b);
                            break;
                        case 1:
                            index = (a - b);
                            break;
                        case 2:
                            index = (a * b);
                            break;
                        case 3:
                            // On division or modulo by zero a message is printed and the result
                            // stays 0; that 0 is still stored in the slot.
                            if (b != 0) {
                                index = a / b;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (b != 0) {
                                index = (a % b);
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        default:
                            break;
                    }
                    actionSlots[aid].value = index;
                } else {
                    // With no operator the right side is one operand: a known name gives its id,
                    // and anything else is parsed as an integer.
                    String data = epression.substring(index + 1, epression.length()).trim();
                    if (findSpriteIndex(data) >= 0) {
                        actionSlots[aid].value = getSpriteIdByName(data);
                    } else {
                        actionSlots[aid].value = (Integer.valueOf(data)).intValue();
                    }
                }
                break;
            // 条件不成立时跳到下一个 "<" 行
            case CMD_STRING:
                // When the condition is false, cursorIndex advances until a line that is exactly
                // "<" or the end of the script. That line then runs as CMD_TALK, which does
                // nothing.
                if (evalExpression(getFieldArg(command, 1))) {
                } else {
                    for (int i = cursorIndex; i < lineCount; i++) {
                        if ((lines[i]).compareTo("<") == 0) {
                            break;
                        }
                        cursorIndex++;
                    }
                }
                break;
            case CMD_TALK: {
                return;
            }
            case CMD_LABEL:             //跳转到label

                // Moves the cursor to the matching "name:" line; an unknown label leaves the
                // cursor where it is.
                seekLabel(getFieldArg(command, 1));
                return;
            case CMD_BEGIN:
            {
                // Sets mapIndex to 5 and empties the script lines.
                mapIndex = 4 + 1;
                clearLines();
                return;
            }
            case CMD_WAIT_TYPE: {
                // Creates a named slot holding an integer and places it at nextSlot; a fifth such
                // command overflows the four-element actionSlots array.
                String name = getFieldArg(command, 1);
                int seconds = getIntArg(command, 2);
                ActionSlot element = new ActionSlot();
                element.label = name;
                element.value = seconds;
                actionSlots[nextSlot++] = element;
                slotCount++;
                return;
            }
            case CMD_COMMAND:
            {
                int kind = getIntArg(command, 1);
                int x = getIntArg(command, 2);
                int y = getIntArg(command, 3);
                // effectCount is incremented before construction, so the first effect gets id 1.
                // Effects use grid times tile size with no six-row offset.
                effectCount++;
                Effect effect = new Effect(kind, effectCount);
                effect.x = x * tileWidth;
                effect.y = y * tileHeight;
                effects[effectCount2] = effect;
                effectCount2++;
                return;
            }
            // Commands 'A' to 'G' are accepted and ignored.
            case CMD_ACTION_MENU:
                return;
            case CMD_ACTION_BACKGROUD:
                return;
            case CMD_ACTION_ICONS:
                return;
            case CMD_ACTION_TXT:
                return;
            case CMD_ACTION_AGREEMENT:
                return;
            case CMD_ACTION_LOADING:
                return;
            case CMD_ACTION_FONT:
                return;
            case CMD_VARIABLE:
            {
                // Sets the screen state directly from the argument, narrowed to a byte.
                screenState = (byte) getIntArg(command, 1);
                break;
            }
            default:
                break;

        }
    }

    /**
     * Clears the used entries so the old strings can be collected, then resets the cursor and
     * count to zero.
     */
    private void clearLines() {
        for (int i = 0; i < lineCount; i++) {
            lines[i] = null;
        }
        cursorIndex = 0;
        lineCount = 0;
    }

    /**
     * 加载指定文本并按行拆分。
     */
    private boolean loadText(ResourceLoader resource, String name) {
        // A null or blank name returns false and leaves the current lines untouched.
        if (name == null || name.trim().length() <= 0) {
            return false;
        }
        // Names missing from the given resource are read from commonPack instead.
        if (resource.findIndex(name) < 0) {
            resource = commonPack;
        }
        // The appended '\r' makes the last line end on a separator. wordPos is set to the
        // separator itself, so each later substring starts with '\r', which trim removes along
        // with any '\n'; for example "a\r\nb" yields "a" then "b", and blank lines are dropped.
        String text = resource.getText(name) + '\r';
        int wordPos = 0;
        clearLines();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(wordPos, i).trim());
                wordPos = i;
                if (line.trim().length() > 0) {
                    lines[lineCount++] = line;
                }
            }
        }
        // mapIndex is set to 3 only after a successful load.
        mapIndex = 3;
        return true;
    }

    private void seekLabel(String string) {
        //查询指定的label
        for (int i = 0; i < lineCount; i++) {
            if (lines[i].toLowerCase().compareTo(string.toLowerCase() + ":") == 0) {
                cursorIndex = i;
                return;
            }
        }
    }
}
