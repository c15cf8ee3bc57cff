/*
 * Shows a grid-placed sprite that stays in its cell and loops a five-frame animation in an image
 * variant picked once by weight. The overrides report it as fixed and not solid, and as a target
 * only when the variant is 7.
 */
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/**************************************************************************************************
 * A grid sprite that loops its animation in place.
 *************************************************************************************************/
public class Gem extends MovingSprite {
   //Constants ---------------------------------------------------------------------------
   private static final double[] weights = new double[] {
     0.19, 0.13, 0.07, 0.01, 0.20, 0.075, 0.145, 0.18 
   }; 
   
   //Properties --------------------------------------------------------------------------
   private Counter variant;
   /**
    * Counts updates inside the current animation cycle and is reset when the frames wrap.
    */
   private int ticks;
   
   /*****************************************************************************************
    * Sets up the sprite
    *****************************************************************************************/
   public Gem(ImageBank assets, int size, int cx, int cy) {
      // The integer-coordinate constructor of MovingSprite converts column cx and row cy to a
      // pixel center. It shifts odd rows right by half a cell.
      super(assets, size, cx, cy);  
      variant = new Counter(pickWeighted(weights));
      ticks = 0;
      frameIndex = 0;
   } /* ctor() */
   
   
   /*****************************************************************************************
    * Sprite movement tick
    *****************************************************************************************/
   @Override
   public boolean update(boolean pause) {
      ticks++;
      // Each frame lasts ten ticks. At tick 50 frameIndex would be 5, so both values reset and the
      // loop restarts at frame 0.
      frameIndex = ticks / 10;
      if (frameIndex >= 5) {
         frameIndex = 0;
         ticks = 0;
      }
      return true;
   } /* update() */
   
   
   /*****************************************************************************************
    * Draw it to the buffer
    *****************************************************************************************/
   @Override
   public void draw(Graphics2D g, ImageObserver obs, boolean mirror, boolean popping) {
      // The frame table is indexed by size, mirror flag, variant and frame. drawImage centers the
      // image on x, y.
      drawImage(g, assets.gemFrames[getSize()][mirror ? 1 : 0][variant.get()][frameIndex], obs);
   } /* draw() */
   
   
   //Overrides ---------------------------------------------------------------------------
   @Override public boolean isSolid() { return false; }
   @Override public boolean isFixed() { return true; }
   /**
    * Only variant 7, the last of the eight weights with a chance of 0.18, counts as a target.
    */
   @Override public boolean isTarget() { return variant.get() == 7; }
   @Override public int getKind() { return variant.get(); }
   
}; /* Gem */
