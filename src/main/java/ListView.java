/*
 * Table rows and column widths are set by setCell and setColumnWidth. select marks one row, and
 * refresh clears every cell and the mark. Width is the sum of the column widths and height is rows
 * times (font height + gap); both are recomputed on each call and used by paint.
 */
import javax.microedition.lcdui.Graphics;

/** A table of text cells in rows of the base font plus gap; the selected row is a separator drawn as a line, the rows after it highlighted. */
public final class ListView extends MenuComponent {
   public int gap;
   private final String[][] cells;
   private final int[] widths;
   private final boolean boxed;
   private int selected = -1;

   public ListView(int cols, int rows, boolean boxed) {
      // Indexed [row][col], while setCell takes (col, row).
      this.cells = new String[rows][cols];
      this.widths = new int[cols];
      this.boxed = boxed;
   }

   public final void setColumnWidth(int col, int width) {
      this.widths[col] = width;
   }

   public final void setCell(int col, int row, String text) {
      this.cells[row][col] = text;
   }

   public final void select(int row) {
      this.selected = row;
   }

   public final void refresh() {
      for(int row = 0; row < this.cells.length; ++row) {
         for(int col = 0; col < this.widths.length; ++col) {
            this.cells[row][col] = null;
         }
      }

      // -1 means no row is drawn as a line and none are highlighted.
      this.selected = -1;
   }

   public final int getWidth() {
      int width = 0;
      for(int col = 0; col < this.widths.length; ++col) {
         width += this.widths[col];
      }

      return width;
   }

   public final int getHeight() {
      return this.cells.length * (baseFont.getHeight() + this.gap);
   }

   public final void paint(Graphics g) {
      int rowHeight = baseFont.getHeight() + this.gap;
      int width = this.getWidth();
      if(this.boxed) {
         g.setColor(0);
         g.fillRect(0, 0, width, this.getHeight());
      }

      g.setFont(baseFont);
      for(int row = 0; row < this.cells.length; ++row) {
         int y = row * rowHeight;
         g.setColor(0xffffff);
         if(row == this.selected) {
            // Horizontal line through the middle of the row, inset two pixels from each side.
            g.drawLine(2, y + rowHeight / 2, width - 3, y + rowHeight / 2);
         }

         // The highlight colour holds for the rest of this row; the next row starts white again.
         if(this.selected >= 0 && row > this.selected) {
            g.setColor(0xffa040);
         }

         // x advances by the width of the column just drawn. Null cells are skipped by drawText.
         for(int col = 0, x = 0; col < this.widths.length; x += this.widths[col++]) {
            // Half the gap above the text centres it in the row; for example, a gap of 4 gives 2
            // px.
            drawText(g, this.cells[row][col], x, y + this.gap / 2, Graphics.LEFT | Graphics.TOP);
         }
      }
   }
}
