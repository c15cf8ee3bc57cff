import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**************************************************************************************************
 * Base sprite class.  Subclasses can do different things, but they must all implement the
 * update and draw methods.
 *************************************************************************************************/
public abstract class Sprite {
   //Constants -------------------------------------------------------------------------
   public static final String[] strings = new String[] {
   	"",
   	"",
   	"",
   	""
   };
   public static final int[] sizes = new int[] { };
   public static final int sizeCount = sizes.length;
   
   //Properties --------------------------------------------------------------------------
   protected ImageBank assets;
   private Counter sizeCounter;
   protected double x, y;
   protected int frameIndex;
   
   //Debugging ---------------------------------------------------------------------------
   public static int drawCount;
   
   /*****************************************************************************************
    * @param assets -- Reference to the image bank
    * @param size -- What sprite size we're using (out of available sizes)
    *****************************************************************************************/
   protected Sprite(ImageBank assets, int size) {
      this.assets = assets;
      sizeCounter = new Counter(size);
      frameIndex = 0;
   }

   /*****************************************************************************************
    * @param assets -- Reference to the image bank
    * @param size -- What sprite size we're using (out of available sizes)
    * @param x -- Starting X pixel location
    * @param y -- Starting Y pixel location
    *****************************************************************************************/
   protected Sprite(ImageBank assets, int size, double x, double y) {
      this(assets, size);
      this.x = x;
      this.y = y;
   }
   
   /*****************************************************************************************
    * All sprites can update themselves.
    * @param pause -- Extra flag some sprites use to gate their effects.
    * @return If this returns false, it means that the sprite has done its thing and should
    *         be removed from the list.
    *****************************************************************************************/
   public abstract boolean update(boolean pause);

   /*****************************************************************************************
    * Draws the sprite
    *****************************************************************************************/
   public abstract void draw(Graphics2D g, ImageObserver obs, boolean highlighted,
         boolean overlay);

   /*****************************************************************************************
    * Convenience method for drawing a standard sized image.
    *****************************************************************************************/
   protected void drawImage(Graphics2D g, Image img, ImageObserver obs) {
      int size = getSize();
      g.drawImage(img,
            (int)(x-sizes[size]*0.5+.5),
            (int)(y-sizes[size]*0.5+.5), obs);
   } /* drawImage() */
   
   /*****************************************************************************************
    * Lets the caller know what size the sprite is currently drawn at
    *****************************************************************************************/
   protected int getSize() { return sizeCounter.get(); }
   
   /*****************************************************************************************
    * Lets the caller know where the sprite is located
    *****************************************************************************************/
   public double[] getPosition() { return new double[] {x, y}; }
   
}; /* Sprite */
