/** A scenery effect placed by a script's '@' line; its size and image come from its kind's entry. */
public final class Effect {
    final int kind;
    int x;
    int y;
    int width;
    int height;

    Effect(int kind, int id) {
        this.kind = kind;
        int[] spec = PlayerData.spec(kind);
        width = spec[0];
        height = spec[1];
    }
}
