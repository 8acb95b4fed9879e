/**
 * The player, an NPC or a monster: one entry of GameCanvas.activeSprites. Its size and starting
 * stats come from its kind's entry in /spr.sps (GameCanvas.spriteSpecs): width, height, hp,
 * mana, attack, defense, level and the item it drops (-1 none, 0 gold). The player's
 * moves (setHeading, updateDirection, moveInBounds) go right (+x) on direction 3, left on 4, down
 * (+y) on 1 and up on 2; facing -1 looks right and 1 looks left.
 */
public final class PlayerData {
    /** How many passes each action lasts before it counts as ended. */
    private static final byte[] ACTION_FRAMES = {8, 8, 12, 8, 10, 8, 8, 8, 8, 8, 8, 10, 10, 8};

    final int kind;
    final int id;
    /** 0 for both heroes, otherwise the kind. */
    int type;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int width;
    int height;
    int boxOffsetX;
    int boxOffsetY;
    int boxWidth;
    int boxHeight;
    int bodyOffsetX;
    int bodyWidth;
    int attackOffsetX;
    int attackWidth;
    int centerX;
    int speedX;
    int facing = -1;
    byte nextAnim;
    byte heading;
    int state;
    int subState;
    boolean busy;
    boolean releasePending;
    boolean moving;
    boolean active = true;
    boolean dead;
    boolean hidden;
    boolean aggro;
    boolean hitLocked;
    int hitDelay;
    int damage;
    int attack;
    int defense;
    int dropItem;
    int aiMode;
    int aiTimer;
    int level;
    int exp;
    int nextLevelExperience;
    int gold;
    int points;
    int mana;
    int maxMana;
    int hp;
    int maxHp;
    int strength;
    int agility;
    int intellect;
    int stamina;
    int luck;
    int charm;
    int wisdom;
    int age;
    /** Skill slots learned beyond the first; the skill bar hatches the rest. */
    int unlocked;
    int startMap;
    int flag;
    boolean flip;
    /** Frames in the kind's image strip, each width pixels wide. */
    int frames;
    /** Passes each image frame is shown. */
    int speed = 1;
    int order;

    PlayerData(int kind, int id) {
        this.kind = kind;
        this.id = id;
        type = kind < 2 ? 0 : kind;
        int[] spec = spec(kind);
        width = spec[0];
        height = spec[1];
        maxHp = hp = spec[2];
        maxMana = mana = spec[3];
        attack = spec[4];
        defense = spec[5];
        level = spec[6];
        dropItem = spec[7];
        // Collision uses the feet, hits use the whole body, and an attack reaches half a body
        // beyond it on either side; facing decides which side counts.
        boxHeight = height >> 2;
        boxOffsetY = height - boxHeight - 1;
        boxWidth = width - 1;
        bodyWidth = width;
        attackOffsetX = -(width >> 1);
        attackWidth = width << 1;
        frames = 1;
    }

    /** The numbers of a kind's /spr.sps entry: "width,height,hp,mp,attack,defense,level,drop". */
    static int[] spec(int kind) {
        String s = GameCanvas.spriteSpecs[kind] + ",";
        int[] values = new int[8];
        for (int i = 0, from = 0; i < values.length; i++) {
            int to = s.indexOf(',', from);
            values[i] = Integer.parseInt(s.substring(from, to).trim());
            from = to + 1;
        }
        return values;
    }

    /** Puts the actor at the map's origin, idle, as the camera helpers expect before they pan. */
    void reset() {
        posX = posY = screenX = screenY = 0;
        setState(0);
        dead = false;
        hitDelay = 0;
        hitLocked = false;
    }

    /** Starts action a from its first frame. */
    void setState(int a) {
        state = a;
        subState = 0;
        busy = false;
        releasePending = false;
    }

    /** Advances one pass: the action frame, the hit delay, and the end-of-action flags. */
    void update() {
        subState++;
        if (hitDelay > 0 && --hitDelay == 0) {
            hitLocked = false;
        }
        centerX = posX + (width >> 1);
        if (subState % ACTION_FRAMES[state % ACTION_FRAMES.length] == 0) {
            busy = true;
            releasePending = true;
        }
    }

    /** Faces the actor along direction code d: 3 gives facing -1, anything else 1. */
    void setAnim(int d) {
        nextAnim = (byte) d;
        facing = d == 3 ? -1 : 1;
    }

    /** The direction the player asks to move; the horizontal speed follows it. */
    void setHeading(int h) {
        heading = (byte) h;
        speedX = h == 3 ? 4 : h == 4 ? -4 : 0;
    }

    /** Points the collision probe along h. */
    void turnHeading(int h) {
        nextAnim = (byte) h;
    }

    /** Turns the actor around, so it faces the other way. */
    void turn() {
        facing = -facing;
    }

    /** The camera followed the move, so only the map position changes. */
    void updateDirection(int d) {
        posX += d == 3 ? 4 : d == 4 ? -4 : 0;
        posY += d == 1 ? 2 : d == 2 ? -2 : 0;
    }

    /** Moves on screen and on the map, staying inside the given screen rectangle; step 2 is 4 px across, 2 px down. */
    void moveInBounds(int d, int minX, int minY, int maxX, int maxY, int step) {
        int dx = d == 3 ? step * 2 : d == 4 ? -step * 2 : 0;
        int dy = d == 1 ? step : d == 2 ? -step : 0;
        if (screenX + dx >= minX && screenX + dx + width <= maxX && screenY + dy >= minY && screenY + dy + height <= maxY) {
            screenX += dx;
            screenY += dy;
            posX += dx;
            posY += dy;
            moving = true;
        }
    }

    /** Whether map x lies inside this actor's width. */
    boolean inRange(int x) {
        return x >= posX && x < posX + width;
    }

    /** Effect 12, the level-up and potion flash: the actor plays the level-up action when idle. */
    void playEffect(int effect) {
        if (state == 0) {
            setState(effect);
        }
    }
}
