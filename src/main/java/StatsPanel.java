/*
 * Edits a name in a StringBuffer, with count tracking its length. Each update applies at most one
 * delete, then one add or letter change. paint centres the text and, while blinking, underlines
 * the last letter.
 */
import javax.microedition.lcdui.Graphics;

/** The player-name field: right adds a letter, up and down change the last one, left or '*' deletes it. */
public final class StatsPanel extends MenuComponent {
   /**
    * Up and down cycle through this order: A-Z, then 0-9.
    */
   private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
   public int count;
   private final StringBuffer name;
   private final int maxLength;
   private final int width;
   private final int height;

   public StatsPanel(String text, int maxLength, int anchor, int align, int width, int height) {
      this.name = new StringBuffer(text == null ? "" : text);
      this.count = this.name.length();
      this.maxLength = maxLength;
      this.anchor = anchor;
      this.align = align;
      this.width = width;
      this.height = height;
   }

   public final String getPlayerName() {
      return this.name.toString();
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void update(int time) {
      super.update(time);
      // Delete runs first, so a delete and an add can both happen in one update.
      if((this.isKeyDown(16) || this.isKeyDown(11)) && this.count > 0) {
         this.name.setLength(--this.count);
      }

      int delta = this.isKeyDown(18) ? 1 : (this.isKeyDown(19) ? -1 : 0);
      // On an empty name, up or down starts with 'A' instead of changing a letter. At maxLength,
      // right does nothing, and up or down changes the last letter.
      if((this.isKeyDown(17) || delta != 0 && this.count == 0) && this.count < this.maxLength) {
         this.name.append('A');
         ++this.count;
      } else if(delta != 0) {
         // Adding the length keeps the index non-negative. For example, 'A' (0) stepped down gives
         // -1 + 36 = 35, which is '9'.
         int letter = LETTERS.indexOf(this.name.charAt(this.count - 1)) + delta + LETTERS.length();
         this.name.setCharAt(this.count - 1, LETTERS.charAt(letter % LETTERS.length()));
      }
   }

   public final void paint(Graphics g) {
      String text = this.name.toString();
      int x = (this.width - labelFont.stringWidth(text)) / 2;
      int y = (this.height - labelFont.getHeight()) / 2;
      g.setFont(labelFont);
      g.setColor(0xffffff);
      drawText(g, text, x, y, Graphics.LEFT | Graphics.TOP);
      if(this.isBlinkOn()) {
         g.setColor(0xef8263);
         // Width of the last character, or 8 px when the name is empty, at the x where that
         // character starts.
         g.fillRect(x + labelFont.substringWidth(text, 0, Math.max(0, this.count - 1)), y + labelFont.getHeight(), this.count > 0 ? labelFont.charWidth(text.charAt(this.count - 1)) : 8, 2);
      }
   }
}
