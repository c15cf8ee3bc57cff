/*
 * Drives a grid or free-floating monster through a few counters. lifeTimer gates activity: only 0
 * is active, and 1 makes it solid. variant picks its images and palette, pendingTimer with
 * pendingValue schedules a one-shot variant change, and shield runs a countdown that ends in an
 * animation after which update returns false. Every public constructor funnels into a private one
 * that lets the superclass position the sprite and then calls setup. Each update ticks the
 * optional spark first and then the pending change, which holds off the shield countdown until it
 * fires.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/**************************************************************************************************
 * A monster sprite that sits in the grid or floats free.
 *************************************************************************************************/
public class Monster extends MovingSprite {
   //Constants ---------------------------------------------------------------------------
   public static final int[][][] palette = new int[][][] {
        };
    public static final int paletteCount = palette.length;
   protected static final int[] insets = new int[] {
   };
   private static final int[] offsets = new int[] { };
   private static final double[] spawnChances = new double[] {
     0.001, 0.00039999999999999996, 0.0002, 0.00011666666666666667, 875.0 
   };
   private static final int[][] spacing = new int[][] { 
   };
   
   //Properties --------------------------------------------------------------------------
   private GameBoardPanel emitter;
   private Counter lifeTimer, variant, shield, pendingTimer, pendingValue; 
   private ObfuscatedBoolean frozen;
   
   //Private sub-sprites -----------------------------------------------------------------
   private Color[] colorCache;
   private Spark spark;
   
   /*****************************************************************************************
    * Sets up the sprite
    *****************************************************************************************/
   public Monster(ImageBank assets, GameBoardPanel emitter, int size, int cx, int cy) {
      this(assets, emitter, size, true, cx, cy);
   } /* ctor() */
   
   public Monster(ImageBank assets, GameBoardPanel emitter, int size, boolean active, int cx, int cy) {
      // A true flag maps to life timer 1 and false to 2. Neither value makes isActive true,
      // because that needs 0.
      this(assets, emitter, size, active ? 1 : 2, -1, cx, cy);
   } /* ctor() */
   
   public Monster(ImageBank assets, GameBoardPanel emitter, int size, int variant, int cx, int cy) {
      // An explicit variant comes with life timer 0, so these monsters start active.
      this(assets, emitter, size, 0, variant, cx, cy);
   } /* ctor() */
   
   public Monster(ImageBank assets, GameBoardPanel emitter, int size, int variant, 
         double x, double y) {
      this(assets, emitter, size, 0, variant, x, y);
   } /* ctor() */
   
   private Monster(ImageBank assets, GameBoardPanel emitter, int size, int timer, int variant, int cx, int cy) {
      super(assets, size, cx, cy);  
      setup(emitter, timer, variant);
   } /* ctor() */
   
   private Monster(ImageBank assets, GameBoardPanel emitter, int size, int timer, int variant, 
         double x, double y) {
      super(assets, size, x, y);
      setup(emitter, timer, variant);
   } /* ctor() */
   
   
   /*****************************************************************************************
    * Constructor post-processor.  Takes care of member initialization for all ctors using the
    * correct initialization order.
    *****************************************************************************************/
   private void setup(GameBoardPanel emitter, int timer, int newVariant) {
      this.emitter = emitter;
      lifeTimer = new Counter(timer);
      variant = new Counter(newVariant);
      pendingValue = null;
      pendingTimer = null;
      shield = null;         
      frozen = new ObfuscatedBoolean(false);
      shield = null;
   } /* setup() */
   
   
   /*****************************************************************************************
    * Monster tick
    *****************************************************************************************/
   @Override
   public boolean update(boolean pause) {

      //Update stuff
      updateSpark(pause);
      
      //No operation: dormant monster
      if (!isActive()) return true;
      
      //Single-shot timer
      if (pendingTimer != null) {
         if (pendingTimer.decrement() <= 0) {
            // Fires once, when the decremented count reaches zero or below. setState also drops
            // the cached colours.
            setState(pendingValue.get());
            pendingValue = null;
            pendingTimer = null;
         }
         // Returning here keeps the shield countdown from advancing while a variant change is
         // pending.
         return true;
      }
      
      //Damage countdown
      if (shield != null) {
         // The count starts at minus the damage amount and goes up, so a positive amount first
         // gives a delay. At n of 1 the ambient sound plays. Then frameIndex is n/2, so n of 16
         // gives frame 8 and the monster is removed.
         int n = shield.increment();
         if (n==1) emitter.playAmbient();
         if (n > 0) frameIndex = n / 2;
         
         //Done
         if (frameIndex >= 8) return false;
      }

      //By default, keep going
      return true;
   } /* update() */
   
   
   /*****************************************************************************************
    * Draw it to the buffer
    *****************************************************************************************/
   @Override
   public void draw(Graphics2D g, ImageObserver obs, boolean mirror, boolean shielded) {
      if (!isActive()) return;
      int size = getSize();
      int v = getVariant();
      // Converts the center to a top-left corner, with the +0.5 rounding to the nearest pixel.
      int x1 = (int)(x - sizes[size]*0.5 + .5);
      int x2 = (int)(y - sizes[size]*0.5 + .5);
      
      //Base image:
      g.drawImage(assets.monsterFrames[size][mirror ? 1 : 0][v][frameIndex], x1, x2, obs);
      
      //Shield if requested
      if (shielded && frameIndex == 0) {
         // Centers the smaller shield image inside the sprite cell by half the size difference on
         // both axes.
         int offset = (sizes[size] - insets[size]) / 2;
         g.drawImage(assets.shieldFrames[size][offsets[v]], x1 + offset, x2 + offset, obs);
      }
      
      //Draw spark, if needed
      if (spark != null) spark.draw(g, obs, mirror, x, y);
   } /* draw() */
   
   
   //Useful methods ----------------------------------------------------------------------
   @Override public void setState(int v) { variant.set(v); colorCache = null; }   
   @Override public int getVariant() { return variant.get(); }
   @Override public boolean isActive() { return lifeTimer.get() == 0; }
   @Override
   public Color[] getColors() { 
      // Built on first use and reused until setState clears it.
      if (colorCache == null) {
         int v = getVariant();
         colorCache = new Color[2];
         colorCache[0] = new Color(palette[v][1][0], palette[v][1][1], palette[v][1][2]);
         // The second colour is the integer mean of palette rows 1 and 2 per channel; for example,
         // 200 and 101 give 150.
         colorCache[1] = new Color((palette[v][1][0] + palette[v][2][0])/2, (palette[v][1][1] + palette[v][2][1])/2, (palette[v][1][2] + palette[v][2][2])/2);
      }
      return colorCache;
   } /* getColors() */
   
   @Override
   public boolean contains(double dx, double dy) {
      if (!isActive()) return false;
      // A positive count means the end animation is playing, so hits are ignored. During the
      // negative delay the monster can still be hit.
      if (shield != null && shield.get() > 0) return false;
      else return super.contains(dx, dy);
   } /* contains() */
   
   //Actions
   @Override
   public void onCollide(int skill, int cx, int cy) { onDamage(skill * spacing[cx][cy] - spacing[cx][cy] / 2); }   
   /**
    * onCollide above turns skill into an amount as skill*s - s/2 with s = spacing[cx][cy]. For
    * example, skill 3 with s 5 gives 15 - 2 = 13.
    */
   @Override
   public void onDamage(int amount) {
      int amt = -amount;
      // Stores the negated amount. Later damage only raises the count, which shortens the delay:
      // -6 followed by an amount of 2 becomes -2. A larger amount than the current one changes
      // nothing.
      if (shield == null) shield = new Counter(amt);
      else if (amt > shield.get()) shield.set(amt);
   } /* onDamage() */
   
   @Override public boolean isShielded() { return shield != null; }
   @Override public void setDelays(int each, int setTo) { 
      // Overwrites any earlier pending change. isSplitting stays true until update applies setTo.
      pendingTimer = new Counter(each); 
      pendingValue = new Counter(setTo);
   } /* setDelays() */
   @Override public boolean isSplitting() { return pendingTimer != null; }
   @Override public void onBlast() { frozen.setFlag(true); }
   /**
    * Reports the frozen flag, which stays false until onBlast sets it.
    */
   @Override public boolean isVisible() { return frozen.getFlag(); }
   
   //Solid while the life timer reads 1
   @Override public boolean isSolid() { return lifeTimer.get() == 1; } 
   
   /**************************************************************************************
    * Called once per tick to update the current spark drawing
    **************************************************************************************/
   private void updateSpark(boolean paused) {
      // A spark exists only on an active monster at frame 0 and when update's flag is true.
      // Otherwise any spark is dropped.
      if (!isActive() || frameIndex > 0 || !paused) {
         spark = null;
         return;
      }
      
      //Check for existing
      if (spark != null) {
         if (!spark.update()) spark = null;
         return;
      }
      
      //No spark
      int size = getSize();
      final double r = Math.random();
      // Per-tick spawn chance, looked up by sprite size.
      if (r >= spawnChances[size]) return;
      
      //Generate coordinates for spark within bounds
      double radius = sizes[size] * 0.5;
      double x, y;
      // Rejection sampling retries points from the enclosing square until one lies within 90% of
      // the radius. This gives a uniform offset inside that disc, relative to the center.
      do {
         x = Math.random() * radius * 2 - radius;
         y = Math.random() * radius * 2 - radius;
      } while (Math.sqrt(x*x + y*y) >= radius*0.9);
      
      //Create spark
      spark = new Spark(assets, size, x, y);      

   } /* updateSpark() */
  
}; /* Monster */
