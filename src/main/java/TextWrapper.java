/*
 * lines() calls wrap once and caches the result until setText clears it; getHeight, update and
 * paint all read those lines. A negative height makes the box exactly as tall as its lines. update
 * scrolls top within the lines that do not fit. paint draws from top down, stops before a line
 * would overflow the height, and can add a one-pixel black shadow.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A text box: its text wrapped to its width, centred in its height (scrolled with up and down when wrapped and taller), optionally on a filled box. */
public final class TextWrapper extends MenuComponent {
   public boolean boxed;
   public boolean wrapped = true;
   public int color = 0xffffff;
   public int highlight;
   /**
    * Hides the inherited anchor: this one is the Graphics text anchor, while the constructor's
    * anchor goes to the inherited field that Layout uses for placement.
    */
   public int anchor = Graphics.HCENTER;
   private final Font font;
   private final int width;
   private final int height;
   private String text;
   private String[] lines;
   private int top;

   public TextWrapper(String text, Font font, int anchor, int align, int width, int height) {
      super.anchor = anchor;
      this.align = align;
      this.font = font;
      this.width = width;
      this.height = height;
      this.text = text;
   }

   public static final String[] wrap(String text, Font font, Vector into, int width) {
      Vector lines = into != null ? into : new Vector();
      // Each outer pass handles one '\n'-separated paragraph. Allowing start == length makes empty
      // text, or a trailing newline, yield an empty line. Null text yields an empty array.
      for(int start = 0; text != null && start <= text.length(); ++start) {
         int end = text.indexOf('\n', start) < 0 ? text.length() : text.indexOf('\n', start);
         do {
            int e = start;
            int space = -1;
            // Adds character widths until one overflows, so e stops at the first character that
            // does not fit; space remembers the last space before it.
            for(int w = 0; e < end && (w += font.charWidth(text.charAt(e))) <= width; ++e) {
               if(text.charAt(e) == ' ') {
                  space = e;
               }
            }

            if(e < end) {
               // Breaks at the last space if it lies after start. Otherwise it breaks hard at e,
               // taking at least one character, so a character wider than the box still advances.
               e = space > start ? space : Math.max(e, start + 1);
            }

            lines.addElement(text.substring(start, e));
            // Skips spaces at the start of the next line, so the break space is dropped.
            for(start = e; start < end && text.charAt(start) == ' '; ++start) {
            }
         } while(start < end);
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public final void setText(String text) {
      this.text = text;
      this.lines = null;
      this.top = 0;
   }

   public final void setFlags(int flags) {
      this.flags = flags;
   }

   private final String[] lines() {
      if(this.lines == null) {
         this.lines = wrap(this.text, this.font, null, this.width);
      }

      return this.lines;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height < 0 ? this.lines().length * this.font.getHeight() : this.height;
   }

   public final void update(int time) {
      super.update(time);
      // For example, 10 lines in a 60 px box with 12 px lines shows 5, so hidden is 5 and top
      // ranges 0..5.
      int hidden = this.lines().length - this.getHeight() / this.font.getHeight();
      if(this.wrapped && hidden > 0) {
         // Down adds one and up subtracts one, so pressing both cancels out.
         this.top = Math.max(0, Math.min(hidden, this.top + (this.isKeyDown(19) || this.isKeyDown(8) ? 1 : 0) - (this.isKeyDown(18) || this.isKeyDown(2) ? 1 : 0)));
      }
   }

   public final void paint(Graphics g) {
      String[] lines = this.lines();
      int height = this.getHeight();
      int lineHeight = this.font.getHeight();
      // A LEFT anchor indents 2 px; otherwise x is the box centre.
      int x = (this.anchor & Graphics.LEFT) != 0 ? 2 : this.width / 2;
      // Centres the block vertically; it is clamped to 0 when the lines overflow, so scrolling
      // starts at the top edge.
      int y = Math.max(0, (height - lines.length * lineHeight) / 2);
      if(this.boxed) {
         g.setColor(this.highlight);
         g.fillRect(0, 0, this.width, height);
      }

      g.setFont(this.font);
      for(int i = this.top; i < lines.length && y + lineHeight <= height; y += lineHeight) {
         // Flag 16 draws a black copy one pixel down and right first, as a shadow.
         if((this.flags & 16) != 0) {
            g.setColor(0);
            drawText(g, lines[i], x + 1, y + 1, this.anchor | Graphics.TOP);
         }

         g.setColor(this.color);
         drawText(g, lines[i++], x, y, this.anchor | Graphics.TOP);
      }
   }
}
