import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/**************************************************************************************************
 * A special effect for an explosion.
 *************************************************************************************************/
public class Explosion extends Sprite {
   //Properties --- ----------------------------------------------------------------------
   private GameBoardPanel        ptCreator;  //Where to create particles
   private ObfuscatedBoolean    mirror;     //Flag passed along to created particles   
   private double             radius;     //How far off the center to "explode"   
   private int                ticks;      //How many ticks since we started   
   private int                period;     //Ticks per frame based on explosion size
   
   /*****************************************************************************************
    * Sets up the sprite
    *****************************************************************************************/
   public Explosion(ImageBank ib, GameBoardPanel ptCreator, int size, double x, double y,
         boolean bigBullet) {
      super(ib, size, x, y);
      
      //Save params
      this.ptCreator = ptCreator;
      mirror = new ObfuscatedBoolean(bigBullet);
      
      //Misc
      radius = sizes[size] * (bigBullet ? 3.5 : 2.5);
      ticks = 0;
      period = bigBullet ? 10 : 7;
   } /* ctor() */
   
   
   /*****************************************************************************************
    * Sprite movement tick
    *****************************************************************************************/
   @Override
   public boolean update(boolean pause) {

      //Check frame
      ticks++;
      frameIndex = ticks / period;
      if (frameIndex >= 7) return false;
            
      //Calc the star coordinate for real pyrotechnics
      double distance = radius * (1 - Math.sqrt(Math.random()));
      double angle = Math.random() * Math.PI * 2;
      double dx = distance * Math.sin(angle);
      double dy = distance * Math.cos(angle);                   
      final double x1 = x + dx + 0.5;
      final double y1 = y + dy + 0.5;
         
      //Create the particle
      ptCreator.popTilesAt(x1, y1, mirror.getFlag());
      
      //Still alive
      return true;
   } /* update() */
   
   
   /*****************************************************************************************
    * Draw it to the buffer
    *****************************************************************************************/
   @Override
   public void draw(Graphics2D g, ImageObserver obs, boolean dimmed, boolean popping) {
      boolean debug = (MovingSprite.debug != 0);
      int size = getSize();
      int x1 = (int)(x - sizes[size] + .5);
      int x2 = (int)(y - sizes[size] + .5);
      g.drawImage(assets.explosionFrames[size][dimmed ? 1 : 0][frameIndex], x1, x2, obs);
      if (debug) ++drawCount;
   } /* draw() */
   
}; /* Explosion */
