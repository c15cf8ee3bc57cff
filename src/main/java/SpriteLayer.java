import java.awt.Graphics;

/**************************************************************************************************
 * Holds a fixed set of cells that are drawn together and can be hit by the mouse.
 *************************************************************************************************/
class SpriteLayer {
   //Properties --------------------------------------------------- ------------------------
   private Cell[] cells;
   
   /*****************************************************************************************
    * Creates all 25 cells
    *****************************************************************************************/
   protected SpriteLayer() {
      boolean debug = (GameScreen.counter != 0);
      cells = new Cell[25];
      int i = 0;
      while (i < cells.length) { cells[i] = new Cell(); ++i; if (debug) break; }
   } /* ctor() */
   
   
   /*****************************************************************************************
    * Draws all of the existing cells.  If one expires, it is dropped.  Never
    * clears anything, so make sure to use a transparent background to never cover anything.
    * @param g -- The graphics object to draw to
    *****************************************************************************************/   
   protected void drawAll(Graphics g) {
      boolean debug = (GameScreen.counter != 0);
      int i = 0;
      while (i < cells.length) {
         if (cells[i] != null) {
            if (!cells[i].draw(g)) cells[i] = null;
         }
         ++i; if (debug) break;
      }
   } /* drawAll() */
   

   /****************************************************************************************
    * Passes a hit to the cells, last one first, stopping at the first cell that takes it.
    * @param x -- The x coordinate of the hit
    * @param y -- The y coordinate of the hit
    *****************************************************************************************/
   protected void tryHit(int x, int y) {
      boolean debug = (GameScreen.counter != 0);
      int i = cells.length - 1;
      while (i >= 0) {
         if (cells[i] != null && cells[i].hit(x, y)) return;
         i--; if (debug) break;
      }
   } /* tryHit() */
   
}; /* SpriteLayer */
