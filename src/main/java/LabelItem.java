import javax.microedition.lcdui.Graphics;

/** A label with a progress bar under it: the bar creeps while value is below getValue() (full) and is full once value is set to it. */
public final class LabelItem extends MenuComponent {
   public int value;
   private final String text;

   public LabelItem(String text, int anchor, int x, int y) {
      this.text = text;
      this.anchor = anchor;
      this.setPosition(x, y);
   }

   public final int getValue() {
      return labelFont.stringWidth(this.text);
   }

   public final int getWidth() {
      return this.getValue();
   }

   public final int getHeight() {
      return labelFont.getHeight() + 6;
   }

   public final void update(int time) {
      super.update(time);
      if(this.value < this.getValue() * 7 / 8) {
         ++this.value;
      }
   }

   public final void paint(Graphics g) {
      int y = labelFont.getHeight() + 1;
      g.setFont(labelFont);
      g.setColor(0xffffff);
      drawText(g, this.text, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.drawRect(0, y, this.getValue() - 1, 4);
      g.fillRect(0, y, this.value, 5);
   }
}
