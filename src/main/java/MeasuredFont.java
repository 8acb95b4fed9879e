import javax.microedition.lcdui.Font;

/**
 * The font setMessage measures its popup texts with. It keeps the last text it measured, which is
 * the text of the popup setMessage has just chosen, so paint can show it.
 */
final class MeasuredFont {
    final Font font;
    String text = "";

    MeasuredFont(Font font) {
        this.font = font;
    }

    int stringWidth(String s) {
        text = s;
        return font.stringWidth(s);
    }
}
