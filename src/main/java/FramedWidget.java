/*
 * Wraps one child component in up to two decorative frames with padding between them, chosen by
 * bit fields of layout. getWidth and getHeight add 6 pixels for each frame present, plus the
 * padding. paint draws the outer frame at full size and steps 3 pixels inward, then applies the
 * padding and draws the inner frame. It then paints the child clipped to its own size at the
 * resulting origin. update forwards each tick to the child.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FramedWidget extends MenuComponent {
   // bits 0-1: outer frame style, bits 2-3: inner frame style (1/4 = highlighted, 2/8 = plain)
   public byte layout;
   public MenuComponent child;
   public int padLeft;
   public int padTop;
   public int padRight;
   public int padBottom;

   public FramedWidget(MenuComponent child, byte layout) {
      this.child = child;
      this.layout = layout;
      this.anchor = child.anchor;
      this.align = child.align;
   }

   public final void setPadding(int left, int top, int right, int bottom) {
      this.padLeft = left;
      this.padTop = top;
      this.padRight = right;
      this.padBottom = bottom;
   }

   public final int getWidth() {
      int width = this.child.getWidth();
      // Only styles 1 and 2 draw a frame, each adding a 3-pixel border on both sides; for example,
      // layout 0x9 with a 100-pixel child and left padding 62 gives 100 + 6 + 6 + 62 = 174.
      if((this.layout & 3) == 1 || (this.layout & 3) == 2) {
         width += 6;
      }

      if((this.layout & 12) == 4 || (this.layout & 12) == 8) {
         width += 6;
      }

      return width + this.padLeft + this.padRight;
   }

   public final int getHeight() {
      int height = this.child.getHeight();
      if((this.layout & 3) == 1 || (this.layout & 3) == 2) {
         height += 6;
      }

      if((this.layout & 12) == 4 || (this.layout & 12) == 8) {
         height += 6;
      }

      return height + this.padTop + this.padBottom;
   }

   public void update(int time) {
      super.update(time);
      this.child.update(time);
   }

   public void paint(Graphics graphics) {
      int x = 0;
      int y = 0;
      int width = this.getWidth();
      int height = this.getHeight();
      if((this.layout & 3) == 1) {
         // The outer frame spans the whole widget; everything after it is placed inside its
         // 3-pixel border.
         drawFrame(graphics, 0, 0, width, height, true);
         x += 3;
         y += 3;
         width -= 6;
         height -= 6;
      }

      if((this.layout & 3) == 2) {
         drawFrame(graphics, x, y, width, height, false);
         x += 3;
         y += 3;
         width -= 6;
         height -= 6;
      }

      // Padding sits between the two frames, so the inner frame is drawn inside the padded area.
      x += this.padLeft;
      y += this.padTop;
      width -= this.padLeft + this.padRight;
      height -= this.padTop + this.padBottom;
      if((this.layout & 12) == 4) {
         drawFrame(graphics, x, y, width, height, true);
         x += 3;
         y += 3;
      }

      if((this.layout & 12) == 8) {
         drawFrame(graphics, x, y, width, height, false);
         x += 3;
         y += 3;
      }

      // The caller's clip is saved and restored, and the translation undone, so the child's
      // drawing cannot spill outside its rectangle or shift later painting.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, this.child.getWidth(), this.child.getHeight());
      graphics.translate(x, y);
      this.child.paint(graphics);
      graphics.translate(-x, -y);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Fills a rounded interior inset by 1 pixel, then tiles the edges from one icon sheet. Sprite
    * row 120 serves highlighted frames and row 136 plain ones. Anchors 20, 24, 36 and 40 are the
    * Graphics TOP/BOTTOM with LEFT/RIGHT combinations, so right and bottom pieces hang inward from
    * x + width and y + height.
    */
   private static final void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean highlighted) {
      Image image = LoadingScreen.getImage(MenuComponent.iconIndex);
      if(highlighted) {
         graphics.setColor(1398192);
      } else {
         graphics.setColor(0);
      }

      graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 7, 7);
      int row = 120 + (highlighted?0:16);

      int offset;
      int length;
      // Edge tiles cover the span between the 7-pixel corners, and the last tile is clipped short;
      // for width 30 the span is 16, drawn as tiles of 7, 7 and 2.
      for(offset = 0; offset < width - 14; offset += 7) {
         length = Math.min(7, width - 14 - offset);
         LoadingScreen.drawImageRegion(graphics, image, 16, row, length, 3, 0, x + offset + 7, y, 20);
         LoadingScreen.drawImageRegion(graphics, image, 16, row + 4, length, 3, 0, x + offset + 7, y + height, 36);
      }

      for(offset = 0; offset < height - 14; offset += 7) {
         length = Math.min(7, height - 14 - offset);
         LoadingScreen.drawImageRegion(graphics, image, 16, row + 8, 3, length, 0, x, y + offset + 7, 20);
         LoadingScreen.drawImageRegion(graphics, image, 20, row + 8, 3, length, 0, x + width, y + offset + 7, 24);
      }

      // Corners go last so they cover the ends of the edge tiles.
      LoadingScreen.drawImageRegion(graphics, image, 0, row, 7, 7, 0, x, y, 20);
      LoadingScreen.drawImageRegion(graphics, image, 8, row, 7, 7, 0, x + width, y, 24);
      LoadingScreen.drawImageRegion(graphics, image, 0, row + 8, 7, 7, 0, x, y + height, 36);
      LoadingScreen.drawImageRegion(graphics, image, 8, row + 8, 7, 7, 0, x + width, y + height, 40);
   }
}
