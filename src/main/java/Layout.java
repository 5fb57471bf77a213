/*
 * Cascades update, paint and readiness through a grid of MenuComponents. sizes and gaps hold
 * column entries first, then row entries. A size of zero is measured from the widest or tallest
 * child in that column or row. paint places each child after the spans of the earlier columns and
 * rows, adds its anchor share of free space, then slides it by its shown progress. update advances
 * every child toward its styleFlags target, which isReady checks.
 */
import javax.microedition.lcdui.Graphics;

/** A grid of cells holding components placed by anchor and offset; as the root it spans the screen and runs the slides. */
public class Layout extends MenuComponent {
   public MenuComponent[][] cells;
   public int[] sizes;
   public int[] gaps;
   private final int cols;

   public Layout(int cols, int rows) {
      this.cols = cols;
      // Cell (col, row) sits at index col + row * cols. Each slot holds an array, so one cell can
      // stack several components.
      this.cells = new MenuComponent[cols * rows][];
      // Indices 0..cols-1 are columns and cols..cols+rows-1 are rows.
      this.sizes = new int[cols + rows];
      this.gaps = new int[cols + rows];
   }

   public final void setChildren(int col, int row, MenuComponent[] children) {
      this.cells[col + row * this.cols] = children;
   }

   public final void relayout() {
      for(int i = 0; i < this.sizes.length; ++i) {
         // Splits the screen evenly. For example, screenW 240 with 2 columns gives 120 each, and
         // the rows share screenH the same way.
         this.sizes[i] = i < this.cols ? screenW / this.cols : screenH / (this.sizes.length - this.cols);
      }
   }

   private final int size(int i) {
      int size = this.sizes[i];
      // The outer condition is false at once for a non-zero stored size, so a fixed size is
      // returned unmeasured.
      for(int k = 0; this.sizes[i] == 0 && k < this.cells.length; ++k) {
         // Cell k is in column i when k % cols == i, and in row entry i when k / cols == i - cols.
         // Because the test is in the loop condition, a cell outside the line ends its scan.
         for(int n = 0; this.cells[k] != null && n < this.cells[k].length && (i < this.cols ? k % this.cols == i : k / this.cols == i - this.cols); ++n) {
            if(this.cells[k][n] != null) {
               size = Math.max(size, i < this.cols ? this.cells[k][n].getWidth() : this.cells[k][n].getHeight());
            }
         }
      }

      return size;
   }

   private final int span(int from, int to) {
      int span = 0;
      for(int i = from; i < to; ++i) {
         span += this.gaps[i] + this.size(i);
      }

      return span;
   }

   public int getWidth() {
      return this.span(0, this.cols);
   }

   public int getHeight() {
      return this.span(this.cols, this.sizes.length);
   }

   private static final int place(int mode, int free) {
      // Mode 0 is start, 1 puts all free space before, and any other value centres. For example,
      // free 20 gives 0, 20 or 10.
      return mode == 0 ? 0 : (mode == 1 ? free : free / 2);
   }

   public void paint(Graphics g) {
      for(int k = 0; k < this.cells.length; ++k) {
         int col = k % this.cols;
         // The row is kept as an index into sizes and gaps, which is why it is offset by cols.
         int row = this.cols + k / this.cols;
         for(int n = 0; this.cells[k] != null && n < this.cells[k].length; ++n) {
            MenuComponent c = this.cells[k][n];
            if(c != null && c.visible && c.shown > 0) {
               int w = c.getWidth();
               int h = c.getHeight();
               int x = this.span(0, col) + this.gaps[col] + c.offsetX + c.widthMode + place(c.anchor & 3, this.size(col) - w);
               int y = this.span(this.cols, row) + this.gaps[row] + c.offsetY + c.heightMode + place(c.anchor >> 2, this.size(row) - h);
               // d is (1 - shown)^2 in 1/4096 units. shown 4096 gives 0 (in place), 2048 gives
               // 1024, and values near 0 approach 4096 (fully off). Only shown > 0 reaches here.
               int d = (4096 - c.shown) * (4096 - c.shown) >> 12;
               // align 0 pushes the child left by up to x + w, right off the edge; align 1 pushes
               // it right toward screenW. Lines below do the same vertically for align 2 and 3.
               x += c.align == 0 ? -(x + w) * d >> 12 : (c.align == 1 ? (screenW - x) * d >> 12 : 0);
               y += c.align == 2 ? -(y + h) * d >> 12 : (c.align == 3 ? (screenH - y) * d >> 12 : 0);
               g.translate(x, y);
               c.paint(g);
               g.translate(-x, -y);
            }
         }
      }
   }

   public void update(int time) {
      super.update(time);
      for(int k = 0; k < this.cells.length; ++k) {
         for(int n = 0; this.cells[k] != null && n < this.cells[k].length; ++n) {
            if(this.cells[k][n] != null) {
               this.cells[k][n].update(time);
            }
         }
      }
   }

   public final void invalidate() {
      // The mask keeps the time non-negative for the pulse and scroll arithmetic in
      // MenuComponent.update.
      this.update((int)System.currentTimeMillis() & 0x7fffffff);
   }

   public final boolean isReady() {
      for(int k = 0; k < this.cells.length; ++k) {
         for(int n = 0; this.cells[k] != null && n < this.cells[k].length; ++n) {
            // Ready only when every child has finished sliding, that is, shown equals its
            // styleFlags target.
            if(this.cells[k][n] != null && this.cells[k][n].shown != this.cells[k][n].styleFlags) {
               return false;
            }
         }
      }

      return true;
   }

   public final void refresh() {
      for(int k = 0; k < this.cells.length; ++k) {
         for(int n = 0; this.cells[k] != null && n < this.cells[k].length; ++n) {
            // Recurses into nested layouts, so toggles at any depth re-read their stored values.
            if(this.cells[k][n] instanceof Layout) {
               ((Layout)this.cells[k][n]).refresh();
            } else if(this.cells[k][n] instanceof ToggleItem) {
               ((ToggleItem)this.cells[k][n]).reload();
            }
         }
      }
   }
}
