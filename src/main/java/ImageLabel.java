/*
 * Draws the shared image imageId with a line of text centred over it, and takes its size from that
 * image. The side argument picks one of two sizing and anchoring setups.
 */
import javax.microedition.lcdui.Graphics;

public final class ImageLabel extends MenuComponent {
   public String text;
   public int width;
   public int height;

   public ImageLabel(String text, int side) {
      this.text = text;
      if(side == 0) {
         this.widthMode = 2;
         this.heightMode = -2;
         this.anchor = 4;
         this.align = 0;
      } else {
         this.widthMode = -2;
         this.heightMode = -2;
         this.anchor = 5;
         this.align = 1;
      }

      // Size comes only from the image, so text length never affects layout.
      this.width = LoadingScreen.getImage(MenuComponent.imageId).getWidth();
      this.height = LoadingScreen.getImage(MenuComponent.imageId).getHeight();
      this.flags = 20480;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void paint(Graphics graphics) {
      graphics.drawImage(LoadingScreen.getImage(MenuComponent.imageId), 0, 0, 20);
      graphics.setFont(MenuComponent.labelFont);
      graphics.setColor(0);
      // Anchor 17 is TOP|HCENTER, centring the text 2 pixels left of the image middle.
      drawText(graphics, this.text, (this.width >> 1) - 2, 8 - (MenuComponent.labelFont.getBaselinePosition() >> 1), 17);
   }
}
