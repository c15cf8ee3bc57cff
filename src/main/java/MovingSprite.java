import java.awt.Color;

/**************************************************************************************************
 * Sprites that need to move, but that are not explosions, looping backgrounds, etc.
 *************************************************************************************************/
public abstract class MovingSprite extends Sprite {
   //Constants ---------------------------------------------------------------------------
   private static final double hexFactor = Math.sqrt(0.75);
   private static final double[] rowSpacing = {
      sizes[0] * hexFactor, sizes[1] * hexFactor, sizes[2] * hexFactor, sizes[3] * hexFactor
   };
   private static final Color[] colors = { Color.white , Color.lightGray  };
   
   //Properties --------------------------------------------------------------------------
   private double dx, dy;
   
   //Debugging ---------------------------------------------------------------------------
   public static int debug;
   
   /*****************************************************************************************
    * Standard ctor for the sprite
    *****************************************************************************************/
   protected MovingSprite(ImageBank assets, int size, int cx, int cy) {
      super(assets, size);      
      place(cx, cy);
      dy = dx = 0;
   } /* ctor() */

   
   /*****************************************************************************************
    * Used if we need to place a sprite in the air instead of on the grid.
    *****************************************************************************************/
   protected MovingSprite(ImageBank assets, int size, double x, double y) {
      super(assets, size, x, y);
      dx = dy = 0;
   } /* ctor() */

   
   /*****************************************************************************************
    * Picks one of the choices
    *****************************************************************************************/
   protected static int pickWeighted(double[] weights) {
      boolean debug = (MovingSprite.debug != 0);
      
      //Walk the weights until the random pick falls inside one
      double pick = Math.random();
      int i = 0;
      while (pick > weights[i]) {
         pick -= weights[i++];
         if (debug) break;
      }
      return i;
      
   } /* pickWeighted() */
   
   
   /*****************************************************************************************
    * Places a sprite in the grid based on raw grid X/Y coordinates
    *****************************************************************************************/
   public void place(int cx, int cy) {
      final int size = getSize();
      x = ((cy % 2) == 0 ? 0.0 : sizes[size]*0.5) +
            cx * sizes[size] + sizes[size]*0.5;
      y = cy * rowSpacing[size] + sizes[size]*0.5;      
   } /* place() */
   
   
   /*****************************************************************************************
    * Gives the internals velocity values
    *****************************************************************************************/
   public void setVelocity(double x, double y) {
      dx = x;
      dy = y;      
   } /* setVelocity() */
   
   
   /*****************************************************************************************
    * Moves the sprite along its current course.  The parameter allows it to undergo gravity.
    *****************************************************************************************/
   public void move(boolean gravity) {
      this.x += dx;
      this.y += dy;
      if (gravity)
         dy += 0.03;
   } /* move() */
   
   /*****************************************************************************************
    * Flip X direction
    *****************************************************************************************/
   public void flipX() { dx = -dx; } /* flipX() */
   
   /*****************************************************************************************
    * Flip Y direction
    *****************************************************************************************/
   public void flipY() { dy = -dy; } /* flipY() */
   
   
   /*****************************************************************************************
    * @return the Euclidean distance to another (X,Y) vector pair
    *****************************************************************************************/
   public double distanceTo(double dx, double dy) {
      final double diffX = x - dx;
      final double diffY = y - dy;
      return Math.sqrt((diffX * diffX) + (diffY * diffY));
   } /* distanceTo() */
   
   
   /*****************************************************************************************
    * @return True if within a specific sprite's radius and false if not
    *****************************************************************************************/
   public boolean contains(double dx, double dy) {
      double distance = distanceTo(dx, dy);
      return distance < sizes[getSize()]*0.75;
   } /* contains() */
   
   
   //Useful methods replicated in derived classes ----------------------------------------
   public boolean isActive() { return false; }
   public void setState(int value) { }
   public int getVariant() { return -1; }
   public Color[] getColors() { return colors; }
   public void onCollide(int skill, int cx, int cy) { }
   public void onDamage(int amount) { }
   public boolean isShielded() { return false; }
   public void setDelays(int time, int newVariant) { }
   public boolean isSplitting() { return false; }
   public void onBlast() { }
   public boolean isVisible() { return true; }
   public boolean isSolid() { return true; }
   public boolean isFixed() { return false; }
   public boolean isTarget() { return false; }
   public boolean isTimed() { return false; }
   public int getValue() { return 0; }
   public int getKind() { return -1; }
   
}; /* MovingSprite */
