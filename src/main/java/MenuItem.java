/*
 * Draws one selectable menu entry: a 30-pixel-high bar assembled from slices of a skin image, with
 * optional wide end caps and extra edge decorations chosen by flag bits, and a label that scrolls
 * back and forth when it does not fit. The active state and the inherited pulse and scroll
 * counters drive the colors and the scrolling.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem extends MenuComponent {

    public String label;
    public short flags, width;



    /** Creates an item with a label, flags, style and alignment. */
    public MenuItem(String label, int flags, int style, int align) {
        this.label = label;
        this.flags = (short)flags;
        this.anchor = (byte)style;
        this.align = (byte)align;
        // The maximum value means no width limit, so getWidth returns the preferred width until
        // setWidth is called.
        width = Short.MAX_VALUE;
    }



    /** Returns the label width plus the widths of the left and right edges. */
    public int getPreferredWidth() {
        // Flags 0x1 and 0x2 reserve 14 pixels for a wide left or right cap, and 0x10 and 0x20
        // reserve 33; for example a 40-pixel label with flags 0x1|0x20 gives 41 + 14 + 33 = 88.
        int labelW = label == null ? 0 : labelFont.stringWidth(label) + 1;
        int leftW = 4, rightW = 4;
        if ((flags & 0x1) != 0) leftW = 14;
        if ((flags & 0x2) != 0) rightW = 14;
        if ((flags & 0x10) != 0) leftW = 33;
        if ((flags & 0x20) != 0) rightW = 33;

        return labelW + leftW + rightW;
    }

    public void setWidth(int width) {
        this.width = (short)width;
    }

    /** Returns the smaller of the set width and the preferred width. */
    public int getWidth() {
        return Math.min((int)width, getPreferredWidth());
    }

    /** Returns the item height. */
    public int getHeight() {
        return 30;
    }



    /** Draws the menu item. */
    public void paint(Graphics g) {

        // Bits 0x4 and 0x8 select the 30-pixel skin row; an active item shifts it one row,
        // wrapping within three rows.
        int icon = (flags & 0xc) >> 2;
        boolean up = active;
        if (up) icon = (icon + 1) % 3;
        int w = getWidth();
        int pos = 0;
        int limit = w;
        if ((flags & 0x1) != 0) {
            LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(iconIndex), 46+4, 30*icon, 12, 30, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            pos += 12;
        } else {
            LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(iconIndex), 0, 30*icon, 4, 30, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            pos += 4;
        }
        if ((flags & 0x2) != 0) {
            LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(iconIndex), 34, 30*icon, 12, 30, 0, w, 0, Graphics.TOP | Graphics.RIGHT);
            limit -= 12;
        } else {
            LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(iconIndex), 46, 30*icon, 4, 30, 0, w, 0, Graphics.TOP | Graphics.RIGHT);
            limit -= 4;
        }
        // Tiles the middle with slices starting at source x 4, in 31-pixel steps, each one pixel
        // wider so the tiles overlap without gaps.
        while (pos < limit) {
            LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(iconIndex), 4, 30*icon, Math.min(31, limit - pos)+1, 30, 0, pos, 0, Graphics.TOP | Graphics.LEFT);
            pos += 31;
        }
        if ((flags & 0x10) != 0) {
            LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(iconIndex), 0, 90, 28, 30, 0, 2, 0, Graphics.TOP | Graphics.LEFT);
        }
        if ((flags & 0x20) != 0) {
            LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(iconIndex), 32, 90, 28, 30, 0, w-2, 0, Graphics.TOP | Graphics.RIGHT);
            limit -= 24;
        } else limit -= 2;


        // The label starts after the reserved left edge: 4, 14 or 33 pixels.
        int arc = 4;
        if ((flags & 0x1) != 0) arc = 14;
        if ((flags & 0x10) != 0) arc = 33;

        int basey = 14 - (baseFont.getBaselinePosition()>>1);

        g.setFont(labelFont);

        // pulse/18 sets a grey level in steps of 5 per channel for the shadow text.
        g.setColor((pulse / 18) * ((5 << 16) | (5 << 8) | 5));

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip(arc, 0, limit-arc, getHeight());

        // scroll labels that do not fit back and forth
        int dx = (label == null ? 0 : labelFont.stringWidth(label) + 1) - (limit - arc);
        if (dx > 0) {
            // One scroll cycle is 100 + 2*dx steps: hold for 50, slide left one pixel per step for
            // dx steps, hold for 50, then slide back. For example with dx 10 and scrollPos 55 the
            // label moves 5 pixels left.
            int dd = 100 + 2 * dx;
            int dr = scrollPos % dd;
            if (dr > 50) {
                dr -= 50;
                if (dr <= dx) arc -= dr;
                else if (dr > dx + 50) arc -= 2 * dx - dr + 50;
                else arc -= dx;
            }
        }

        // Shadow copy one pixel down and right, drawn before the main label.
        drawText(g, label, arc+1, basey+1, Graphics.LEFT | Graphics.TOP);
        g.setColor(active ? ((239 << 16) | (130 << 8) | 99) + ((pulse / 18) * ((1 << 8) | (2))) : 0xffffff);
        drawText(g, label, arc, basey, Graphics.LEFT | Graphics.TOP);

        g.setClip(clipX, clipY, clipW, clipH);


    }

}
