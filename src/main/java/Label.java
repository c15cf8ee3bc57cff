import com.playray.bigtext.MediumText;
import com.playray.client.ImageManager;
import com.playray.client.StringDraw;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/**************************************************************************************************
 * Pops up text on the screen that floats upward and fades out.
 *************************************************************************************************/
public class Label extends MovingSprite {
   //Constants ---------------------------------------------------------------------------
   private static final Color[] colors2 = { new Color(32, 32, 255), new Color(255, 0, 0), new Color(0,255, 0) };
   
   //Properties --------------------------------------------------------------------------
   private String text;
   private Font font;  //Passed in font, or null to use a MediumText
   private MediumText label;
   private int fade;
   private boolean slow, measured, fading;
   private int width;
   
   /*****************************************************************************************
    * Pass in the type of text and it will pop up for awhile then disappear.
    *****************************************************************************************/
   public Label(ImageManager im, ImageBank assets, int size, double cx, String s, int ci, 
         boolean slowly, Font font) {
      super(assets, size, cx, 460);
      text = s;
      this.font = font;
      if (font == null) label = new MediumText(im, s, colors2[ci], 255);
      slow = slowly;
      fade = 0;
      measured = false;
      setVelocity(0, slowly ? -0.45 : -0.5);
      fading = false;
      width = -1;
   } /* ctor */
   
   
   /*****************************************************************************************
    * Update itself
    *****************************************************************************************/
   @Override
   public boolean update(boolean pause) {
      fade += fading ? 5 : 1;
      return fade < (127 * (slow ? 2 : 1));
   } /* update() */
   
   
   /*****************************************************************************************
    * Draws the text, keeping it inside the screen and fading it out over time.
    *****************************************************************************************/
   @Override
   public void draw(Graphics2D g, ImageObserver obs, boolean mirror, boolean popping) {
      if (!measured) {
         int px = measureWidth(g);
         if (x - px * 0.5 < 5) x = 5 + px * 0.5;
         if (x + px * 0.5 >= 475) x = 475 - px * 0.5;
         measured = true;
      }
      int alpha = 255 - fade * (slow ? 1 : 2);
      if (label != null) {
         label.setAlpha(alpha);
         label.drawText(g, (int)x, (int)y, 0, 1);
         if (MovingSprite.debug == 0) return;
      }
      
      //Plain font text
      g.setFont(font);
      g.setColor(new Color(255, 255, 255, alpha));
      StringDraw.drawString(g, text, (int)x, (int)y, 0);
   } /* draw() */
   
   
   //Useful methods ----------------------------------------------------------------------
   public void startFade() { fading = true; }
   
   
   /*****************************************************************************************
    * Figures out for the first time how wide the text is so it knows when it's running off the
    * side of the screen (which it only does on the first time).
    *****************************************************************************************/
   private int measureWidth(Graphics2D g) {
      if (width > 0) return width;
      if (label != null) {
         width = label.getWidth();
         if (MovingSprite.debug != 0) width = StringDraw.getStringWidth(g, font, text);
      } else {
         width = StringDraw.getStringWidth(g, font, text);
      }
      return width;
   } /* measureWidth() */
   
}; /* Label */
