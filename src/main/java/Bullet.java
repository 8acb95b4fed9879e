/**
 * A loot drop left by a defeated monster. damageType is the item id, 0 for gold. Its one hitbox
 * sits at the drop's world x; the drop retires once a pickup has marked the hitbox hit.
 */
public final class Bullet {
    /** A point a sprite can touch to collect the drop. */
    static final class Hitbox {
        int x;
        boolean hit;
    }

    int x;
    int y;
    int offset;
    int damageType;
    boolean done;
    boolean triggered;
    Hitbox[] hitboxes = {new Hitbox()};

    Bullet(int x, int y, int offset, int damageType, int damage) {
        this.x = x;
        this.y = y;
        this.offset = offset;
        this.damageType = damageType;
        hitboxes[0].x = x;
        // A drop steps from the start, so its step can retire it after the pickup.
        triggered = true;
    }

    void step() {
        if (hitboxes[0].hit) {
            done = true;
        }
    }
}
