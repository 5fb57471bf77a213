/*
 * shown is a slide progress in 1/4096 units. Each update moves it toward styleFlags, and Layout
 * reads it to slide the component in or out. update also derives the pulse and scroll counters
 * from the time. Statics set by init are shared by every widget, and key queries go through
 * listener. The image constructor and paint draw a region of a LoadingScreen image.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Base of the menu widgets and itself an image item: placement, slide in/out, highlight pulse, shared fonts, sprite sheets and keys. */
public class MenuComponent {
   public static int screenW, screenH, iconIndex, imageId;
   public static Font labelFont, keyFont, baseFont;
   public static ScreenListener listener;
   public int anchor, align, offsetX, offsetY, widthMode, heightMode, flags, tint, pulse, scrollPos;
   public int styleFlags = 4096;
   public boolean visible = true, modal, active;
   /**
    * shown 4096 is fully in place, 0 is fully out, and a negative value is a delay before
    * entering.
    */
   int shown = 4096, image, bx, by, bw, bh;

   public MenuComponent() {
   }

   public MenuComponent(int image, int anchor, int align) {
      Image img = LoadingScreen.getImage(image);
      this.image = image;
      this.anchor = anchor;
      this.align = align;
      this.setBounds(0, 0, img.getWidth(), img.getHeight());
   }

   public static final void init(int width, int height, Font label, Font key, Font base, int icons, int softkeys, int loading, ScreenListener screen) {
      screenW = width;
      screenH = height;
      labelFont = label;
      keyFont = key;
      baseFont = base;
      iconIndex = icons;
      imageId = softkeys;
      listener = screen;
   }

   public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
      if (text != null) {
         g.drawString(text, x, y, anchor);
      }
   }

   public final void setBounds(int x, int y, int width, int height) {
      this.bx = x;
      this.by = y;
      this.bw = width;
      this.bh = height;
   }

   public final void setPosition(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public final void setSpacing(int anchor) {
      this.anchor = anchor;
   }

   public final void setStyle(int align) {
      this.align = align;
   }

   public final void setDelay(int frames) {
      // 683 is the normal step per update, so the component stays hidden for that many updates.
      // For example, frames 3 gives -2049, which reaches 0 after three updates and then slides in.
      this.shown = -frames * 683;
   }

   public final boolean isBlinkOn() {
      return this.pulse > 127;
   }

   public final boolean isKeyDown(int key) {
      // Hidden components ignore keys.
      return this.visible && listener.isKeyPressed(key);
   }

   public int getWidth() {
      return this.bw;
   }

   public int getHeight() {
      return this.bh;
   }

   public void update(int time) {
      // Triangle wave between 0 and 255: time / 4 % 510 runs 0..509, and the distance from 255
      // falls then rises. For example, time 400 gives 100, then 155. isBlinkOn is true for the
      // upper half.
      this.pulse = Math.abs(time / 4 % 510 - 255);
      this.scrollPos = time / 40;
      // Flag 0x4000 jumps in one step; otherwise 683, about 4096 / 6, takes six updates.
      int step = (this.flags & 0x4000) != 0 ? 4096 : 683;
      // Clamps at the target from either side, so shown never overshoots styleFlags.
      this.shown = this.shown < this.styleFlags ? Math.min(this.styleFlags, this.shown + step) : Math.max(this.styleFlags, this.shown - step);
   }

   public void paint(Graphics g) {
      // A tint of 0 means no background fill.
      if (this.tint != 0) {
         g.setColor(this.tint);
         g.fillRect(0, 0, this.bw, this.bh);
      }

      LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(this.image), this.bx, this.by, this.bw, this.bh, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
   }
}
