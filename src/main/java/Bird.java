/*
 * Loops a free-placed sprite through a three-frame animation in an image variant picked once by
 * weight, and counts each reversal of its velocity as a hit. Update only advances the frame and
 * always returns true, so the sprite never removes itself. Movement comes from the inherited move
 * and flip methods. The flip overrides here also bump the hit counter that getValue reports.
 */
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/**************************************************************************************************
 * A free-flying sprite that counts how often it bounces
 *************************************************************************************************/
public class Bird extends MovingSprite {
   //Constants ---------------------------------------------------------------------------
   private static final double[] weights = new double[] {
     0.27, 0.16, 0.20, 0.15, 0.22
   };
   
   //Properties --------------------------------------------------------------------------
   private Counter variant, hits;
   /**
    * Counts updates inside the current animation cycle and is reset together with frameIndex when
    * the cycle wraps.
    */
   private int ticks;
   
   /*****************************************************************************************
    * Sets up the sprite
    *****************************************************************************************/
   public Bird(ImageBank assets, int size, double x, double y) {
      super(assets, size, x, y);  
      // Chosen once from five weights, so the variant is 0 to 4. It selects the image row in draw
      // and is what getKind returns.
      variant = new Counter(pickWeighted(weights));
      hits = new Counter(0);
      ticks = 0;
      frameIndex = 0;
   } /* ctor() */
   
   
   /*****************************************************************************************
    * Sprite movement tick
    *****************************************************************************************/
   @Override
   public boolean update(boolean pause) {
      ticks++;
      // Each frame lasts ten ticks: ticks 1-9 give frame 0, 10-19 frame 1 and 20-29 frame 2. At
      // tick 30 both reset, so frame 0 shows again.
      frameIndex = ticks / 10;
      if (frameIndex >= 3) {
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
      // The frame table is indexed by size, mirror flag (1 when mirrored), variant and frame.
      // drawImage centers the image on x, y.
      drawImage(g, assets.birdFrames[getSize()][mirror ? 1 : 0][variant.get()][frameIndex], obs);
   } /* draw() */
   
   
   //Variant methods ---------------------------------------------------------------------
   public void flipX() { super.flipX(); hits.increment(); }
   /**
    * Both flips reverse velocity through the superclass and add one hit, so getValue counts
    * bounces on either axis since construction.
    */
   public void flipY() { super.flipY(); hits.increment(); }
   
   @Override public boolean isTimed() { return true; }
   @Override public int getValue() { return hits.get(); }
   @Override public int getKind() { return variant.get(); }

}; /* Bird */
