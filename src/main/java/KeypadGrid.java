/*
 * Draws and drives a 3-by-4 phone keypad in "123456789*0#" order. Arrow keys move the selection
 * with wrap-around, and a pressed keypad key jumps straight to its cell. Each change copies the
 * matching labels entry into the optional label.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeypadGrid extends MenuComponent {
   private TextWrapper label;
   private int selected;
   private String[] labels;
   // key code for each cell, in "123456789*0#" order
   private int[] keyMap = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 0, 10};

   public KeypadGrid(TextWrapper label, int variant, String[] labels) {
      this.label = label;
      this.active = true;
      this.labels = labels;
      // Because any of the 12 cells can be selected, labels needs 12 entries whenever label is
      // non-null.
      this.select(1);
   }

   public final int getWidth() {
      return 126;
   }

   public final int getHeight() {
      return 104;
   }

   public final void select(int index) {
      this.selected = index;
      if(this.label != null) {
         this.label.setText(this.labels[this.selected]);
      }

   }

   public final void update(int time) {
      super.update(time);
      int next = this.selected;
      // Keys 16 and 17 step one cell and keys 18 and 19 step a row of three. Horizontal steps run
      // on into the next row, for example from cell 2 to cell 3.
      if(this.isKeyDown(16)) {
         --next;
      }

      if(this.isKeyDown(17)) {
         ++next;
      }

      if(this.isKeyDown(18)) {
         next -= 3;
      }

      if(this.isKeyDown(19)) {
         next += 3;
      }

      // A single wrap suffices because one update moves at most 4 cells; from cell 1, key 18 gives
      // -2 and then 10, the "0" key.
      if(next < 0) {
         next += 12;
      }

      if(next > 11) {
         next -= 12;
      }

      // A direct key press overrides arrow movement, and if several are down the highest cell
      // wins.
      for(int cell = 0; cell < 12; ++cell) {
         if(this.isKeyDown(this.keyMap[cell])) {
            next = cell;
         }
      }

      if(next != this.selected) {
         this.select(next);
      }

   }

   public final void paint(Graphics graphics) {
      graphics.setFont(MenuComponent.keyFont);

      for(int cell = 0; cell < 12; ++cell) {
         Image image = LoadingScreen.getImage(12);
         boolean isSelected = this.selected == cell;
         // Cell 7 is column 1, row 2, so x = 47 and y = 52; four 26-pixel rows give the height of
         // 104.
         int x = 5 + 42 * (cell % 3);
         int y = 26 * (cell / 3);
         // Image 12 stacks two states; the lower half is shown for the selected cell.
         LoadingScreen.drawImageRegion(graphics, image, 0, isSelected?image.getHeight() / 2:0, image.getWidth(), image.getHeight() / 2, 0, x, y, 20);
         graphics.setColor(isSelected?460551 * (this.pulse / 27):0);
         // A 1-pixel offset shadow is drawn first. Anchor 65 is BASELINE|HCENTER.
         graphics.drawChar("123456789*0#".charAt(cell), x + image.getWidth() / 2 + 1, 1 + y + image.getHeight() / 4 + 8, 65);
         graphics.setColor(isSelected?(15696483 + 514 * (this.pulse / 27)):16777215);
         graphics.drawChar("123456789*0#".charAt(cell), x + image.getWidth() / 2, y + image.getHeight() / 4 + 8, 65);
         // While the blink is on, a white line runs from the selected cell's right edge down to y
         // 168.
         if(isSelected && this.isBlinkOn()) {
            int width = image.getWidth();
            int lineY = image.getHeight() / 4;
            graphics.setColor(16777215);
            graphics.drawLine(x + width, y + lineY, x + width + 2, y + lineY);
            graphics.drawLine(x + width + 2, y + lineY, x + width + 2, 168);
         }
      }

   }
}
