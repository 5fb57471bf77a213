/*
 * A MenuItem does the drawing: sync copies the label with the current option, the arrow flags and
 * the active state into it before each width query and paint. selected mirrors store[index]; it is
 * read at construction and by reload, and written by each change step makes. update steps left or
 * right while the row is active. isPressed reports whether a step changed the choice since its
 * last call, then clears that.
 */
import javax.microedition.lcdui.Graphics;

/** A menu row that steps through its options with left and right, shown as "label: option" between arrows and kept in a store byte. */
public final class ToggleItem extends MenuComponent {
   public byte selected;
   private final MenuItem item;
   private final String label;
   private final int style;
   private final boolean wrap;
   private final byte[] store;
   private final int index;
   private String[] options;
   private boolean pressed;

   public ToggleItem(String label, String[] options, int style, boolean wrap, byte[] store, int index) {
      this.item = new MenuItem(label, style, 0, 0);
      this.label = label;
      this.options = options;
      this.style = style;
      this.wrap = wrap;
      this.store = store;
      this.index = index;
      this.reload();
   }

   public final void setOptions(String[] options) {
      this.options = options;
   }

   public final void select(int index) {
      // Negative values become 0; there is no upper clamp, and sync then shows the bare label.
      this.selected = (byte)Math.max(0, index);
   }

   public final boolean isPressed() {
      boolean pressed = this.pressed;
      this.pressed = false;
      return pressed;
   }

   final void reload() {
      if(this.store != null) {
         this.selected = this.store[this.index];
      }
   }

   final void step(int delta, boolean cycle) {
      int count = this.options == null ? 0 : this.options.length;
      // cycle forces wrapping even when wrap is false, as activateSelected uses.
      int next = this.selected + delta;
      if((cycle || this.wrap) && count > 0) {
         // For example, count 3: from 2, +1 gives 0, and from 0, -1 gives 2.
         next = (next + count) % count;
      }

      // Without wrapping, a step past either end is ignored. A change only counts when the value
      // differs, so a single option never sets pressed.
      if(next >= 0 && next < count && next != this.selected) {
         this.selected = (byte)next;
         this.pressed = true;
         if(this.store != null) {
            this.store[this.index] = this.selected;
         }
      }
   }

   public final void update(int time) {
      super.update(time);
      this.item.update(time);
      if(this.active && (this.isKeyDown(16) || this.isKeyDown(4))) {
         this.step(-1, false);
      }

      if(this.active && (this.isKeyDown(17) || this.isKeyDown(6))) {
         this.step(1, false);
      }
   }

   private final MenuItem sync() {
      int count = this.options == null ? 0 : this.options.length;
      // A step right is possible when there are more options ahead, or when wrapping.
      boolean right = count > 1 && (this.wrap || this.selected < count - 1);
      this.item.label = this.selected >= 0 && this.selected < count ? this.label + ": " + this.options[this.selected] : this.label;
      // When a step right is possible, sets bit 32 and clears style bit 2. Bit 16 is set when a
      // step left is possible.
      this.item.flags = (short)((right ? this.style & ~2 | 32 : this.style) | (count > 1 && (this.wrap || this.selected > 0) ? 16 : 0));
      this.item.active = this.active;
      return this.item;
   }

   public final int getWidth() {
      return this.sync().getWidth();
   }

   public final int getHeight() {
      // Height comes straight from the item without sync, so option changes do not affect it.
      return this.item.getHeight();
   }

   public final void paint(Graphics g) {
      this.sync().paint(g);
   }
}
