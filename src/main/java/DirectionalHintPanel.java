/*
 * Shows a framed message with a bobbing icon on its left and, when both option strings are given,
 * two choices below the text. build nests the option items in an inner Layout under the wrapped
 * message. The constructor then digs them back out of that tree into hints. select keeps the
 * active flag on exactly the chosen hint, and each update advances the bob animation and flips the
 * choice on a left or right key.
 */
import javax.microedition.lcdui.Graphics;

public final class DirectionalHintPanel extends FramedWidget {
   public MenuItem[] hints;
   public final int[] offsets;
   public int selected;
   public int frame;

   public DirectionalHintPanel(String message, String firstOption, String secondOption) {
      super(build(message, firstOption, secondOption), (byte)0x9);
      // Symmetric 18-step vertical offsets for the icon, which dips by 8 pixels and returns once
      // per cycle; frame indexes this array.
      this.offsets = new int[]{8, 6, 4, 3, 2, 1, 1, 0, 0, 0, 0, 1, 1, 2, 3, 4, 6, 8};
      this.hints = new MenuItem[2];
      this.anchor = 10;
      this.align = 0;
      // The 62-pixel left padding leaves room for the 52-pixel icon that paint draws at x 5.
      this.setPadding(62, 0, 0, 0);
      // More than one cell row exists only when build added the options layout; without options,
      // modal stays false and both hints stay null.
      if (((Layout)this.child).cells.length > 1) {
         this.modal = true;
         this.hints[0] = (MenuItem)((Layout)((Layout)this.child).cells[1][0]).cells[1][0];
         this.hints[1] = (MenuItem)((Layout)((Layout)this.child).cells[1][0]).cells[3][0];
         // Starts on the second option; selected is still 0, so hints[0] is the one cleared first.
         this.select(1);
      }

   }

   private static final MenuComponent build(String message, String firstOption, String secondOption) {
      Layout options = null;
      if(firstOption != null && secondOption != null) {
         options = new Layout(5, 1);
         MenuItem first = new MenuItem(firstOption, 7, 10, 4);
         MenuItem second = new MenuItem(secondOption, 7, 10, 4);
         options.setSpacing(10);
         options.setChildren(1, 0, new MenuComponent[]{first});
         options.setChildren(3, 0, new MenuComponent[]{second});
         options.sizes[0] = 8;
         options.sizes[2] = 4;
         options.sizes[4] = 8;
      }

      Layout root = new Layout(1, options == null?1:3);
      // Without options the text wraps to the screen width less 72; with options it wraps to the
      // option row's width so both line up.
      root.setChildren(0, 0, new MenuComponent[]{new TextWrapper(message, MenuComponent.baseFont, 10, 4, options == null?BaseCanvas.canvasWidth - 72:options.getWidth(), -1)});
      if(options != null) {
         root.setChildren(0, 1, new MenuComponent[]{options});
         root.gaps[2] = 3;
      }

      return root;
   }

   public final void select(int index) {
      // Both hints are null when the panel has no options, so every access is guarded.
      if(this.hints[this.selected] != null) {
         this.hints[this.selected].active = false;
      }

      this.selected = index;
      if(this.hints[this.selected] != null) {
         this.hints[this.selected].active = true;
      }

   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      // bobbing icon on the left, offset by the current animation frame
      LoadingScreen.drawImageRegion(graphics, LoadingScreen.getImage(MenuComponent.iconIndex), 2, 184, 52, 52, 0, 5, (this.getHeight() - 52 - 8) / 2 + this.offsets[this.frame], 20);
   }

   public final void update(int time) {
      super.update(time);
      // Wraps after the last offset, so the bob repeats every 18 updates.
      this.frame = (this.frame + 1) % this.offsets.length;
      if(this.isKeyDown(16) || this.isKeyDown(4) || this.isKeyDown(17) || this.isKeyDown(6)) {
         // 1 - selected toggles between 0 and 1; with no options this only moves the index between
         // null slots.
         this.select(1 - this.selected);
      }

   }
}
