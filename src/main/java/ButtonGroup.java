/** A column of menu rows (buttons and toggles): up and down move the selection, whose hint shows in titleLabel. */
public final class ButtonGroup extends Layout {
   /**
    * Optional: when null, moving the selection still works but no hint text is shown.
    */
   public TextWrapper titleLabel;
   /**
    * actions, targets and hints are parallel arrays indexed by row, filled in the order rows are
    * added.
    */
   private final byte[] actions;
   private final byte[] targets;
   private final String[] hints;
   /**
    * Number of rows added so far and the next free row; at most the constructor's rows may be
    * added.
    */
   private int count;
   private int selected;

   public ButtonGroup(int rows) {
      // One column, so row r lives in cells[r] and its only component is cells[r][0].
      super(1, rows);
      this.actions = new byte[rows];
      this.targets = new byte[rows];
      this.hints = new String[rows];
   }

   public final void addItem(byte action, byte target, String label, String hint, int style) {
      this.add(action, target, hint, new MenuItem(label, style, 0, 0));
   }

   public final void addOption(byte action, byte target, String label, String[] options, int style, boolean wrap, String hint, byte[] store, int index) {
      this.add(action, target, hint, new ToggleItem(label, options, style, wrap, store, index));
   }

   private final void add(byte action, byte target, String hint, MenuComponent row) {
      this.actions[this.count] = action;
      this.targets[this.count] = target;
      this.hints[this.count] = hint;
      // The post-increment stores the row at the current count, then advances it.
      this.setChildren(0, this.count++, new MenuComponent[]{row});
   }

   public final byte getSelectedAction() {
      return this.actions[this.selected];
   }

   public final byte getSelectedValue() {
      return this.targets[this.selected];
   }

   /**
    * Precondition: the selected row was added with addOption, or the cast fails. step(1, true)
    * cycles forward even for a toggle built without wrap.
    */
   public final void activateSelected() {
      ((ToggleItem)this.cells[this.selected][0]).step(1, true);
   }

   public final void setActive(boolean active) {
      this.active = active;
      // Re-selecting the same row pushes the new active flag to every row and refreshes the hint.
      this.select(this.selected);
   }

   public final void exit() {
      this.select(0);
   }

   private final void select(int row) {
      this.selected = row;
      for(int i = 0; i < this.count; ++i) {
         // Only the selected row of an active group is active, so a toggle's left and right keys
         // reach that row alone.
         this.cells[i][0].active = this.active && i == row;
      }

      if(this.active && this.titleLabel != null) {
         this.titleLabel.setText(this.hints[row]);
      }
   }

   public final void update(int time) {
      super.update(time);
      if(this.active && (this.isKeyDown(18) || this.isKeyDown(2))) {
         // Keys 18 and 2 are up and digit 2 in BaseCanvas.toGameKey. Adding count - 1 wraps row 0
         // to the last row: with count 4, row 0 goes to 3.
         this.select((this.selected + this.count - 1) % this.count);
      }

      if(this.active && (this.isKeyDown(19) || this.isKeyDown(8))) {
         this.select((this.selected + 1) % this.count);
      }
   }
}
