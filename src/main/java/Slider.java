/*
 * Holds the chosen level in value, and takes the group (a row of the sheet) and the highest
 * unlocked level from setValueAt. paint draws four cells from the image loaded by the constructor.
 */
import javax.microedition.lcdui.Graphics;

/** The level strip: four level pictures of one group (a row of its image), locked ones dark, the chosen one framed. */
public final class Slider extends MenuComponent {
   public int value;
   private int group;
   private int lastUnlocked;

   public Slider(int image) {
      super(image, 0, 0);
   }

   public final void setValueAt(int group, int lastUnlocked) {
      this.group = group;
      this.lastUnlocked = lastUnlocked;
   }

   public final int getWidth() {
      return this.bw + 12;
   }

   public final int getHeight() {
      // The sheet has six rows of groups, so one cell is a sixth of its height.
      return this.bh / 6;
   }

   public final void paint(Graphics g) {
      int w = this.bw / 4;
      int h = this.getHeight();
      for(int level = 0; level < 4; ++level) {
         // 4 px between cells, which is why getWidth adds 12 for the three gaps.
         int x = level * (w + 4);
         if(level <= this.lastUnlocked) {
            LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(this.image), level * w, this.group * h, w, h, 0, x, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            g.setColor(0x303030);
            g.fillRect(x, 0, w, h);
         }

         if(level == this.value) {
            // pulse / 18 runs 0..14, and each step adds 1 to green and 2 to blue. At 14 this gives
            // 0xef907f. The two rects make a frame two pixels thick.
            g.setColor(0xef8263 + (this.pulse / 18) * 0x102);
            g.drawRect(x, 0, w - 1, h - 1);
            g.drawRect(x + 1, 1, w - 3, h - 3);
         }
      }
   }
}
