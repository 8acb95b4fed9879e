import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation read from a .dat resource. Layout: an animation count (byte); per animation a
 * frame count (byte) and that many (frame id, duration) byte pairs; then a frame count (byte) and
 * per frame its x, y, width and height in the sheet (shorts). GameCanvas.resetAnimator and
 * advanceAnimator move action, frame, tick and cycleDone.
 */
public final class Sprite {
    /** Per animation: frame id and duration pairs. */
    byte[][] frameData;
    /** Per animation: how many pairs frameData holds. */
    byte[] frameCounts;
    /** Per frame: x, y, width and height of its cell in the sheet. */
    int[] frameTable;
    int[] counters = new int[1];
    int action;
    int frame;
    int tick;
    boolean cycleDone;

    void load(DataInputStream in) {
        try {
            int animations = in.readByte();
            frameData = new byte[animations][];
            frameCounts = new byte[animations];
            for (int a = 0; a < animations; a++) {
                frameCounts[a] = in.readByte();
                frameData[a] = new byte[frameCounts[a] << 1];
                in.readFully(frameData[a]);
            }
            frameTable = new int[in.readByte() << 2];
            for (int i = 0; i < frameTable.length; i++) {
                frameTable[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Not find sprite data");
        }
    }

    /** Draws cell frameId of the sheet with its top-left at (x, y), mirrored when facing is negative. */
    void draw(Graphics g, Image img, int x, int y, int frameId, int facing) {
        int i = frameId << 2;
        g.drawRegion(img, frameTable[i], frameTable[i + 1], frameTable[i + 2], frameTable[i + 3],
                facing < 0 ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
