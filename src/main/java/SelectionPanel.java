/*
 * Offers count marble choices in one row inside a BufferedPanel dialog. Moving the mouse over a
 * choice highlights it through hover and a repaint, and pressing one reports its index to the
 * dialog listener. Choices start at x 15, y 60, use an itemHeight-sized hit area and sit spacing
 * pixels apart. When the hovered choice equals the correct answer, an extra line of text is drawn.
 */
import com.aapeli.client.StringDraw;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Panel for choosing one of several items
 */
public class SelectionPanel extends BufferedPanel implements MouseMotionListener, MouseListener
{
	// Variables
	private ClientContext app;
	private int count, answer, hover, itemHeight, spacing;
	
	private static final String[] keys = {decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars(""))};

	/**
	 * Constructor
	 */
	public SelectionPanel(ClientContext app, int count, int correctAnswer)
	{
		super(app.images);
		this.app = app;
		this.count = count;
		answer = correctAnswer;
		hover = -1;
		// The item size comes from a shared size text, which must parse as an int.
		itemHeight = Integer.parseInt(Marble.sizeTexts[1]);
		// Spreads the items across the panel width less its margins; count must be at least 2 or
		// this divides by zero. E.g. itemHeight 40 and count 5 give 280/4 = 70, which is capped to
		// 60.
		spacing = (350 - 20 - 10 - itemHeight) / (count - 1);
		if (spacing > itemHeight * 3 / 2)
		{
			spacing = itemHeight * 3 / 2;
		}
		addMouseMotionListener(this);
		addMouseListener(this);
	}
	
	public void mouseEntered(MouseEvent e) { }

	public void mouseExited(MouseEvent e) { }

	public void mousePressed(MouseEvent e)
	{
		// A press outside every item gives -1 and is ignored.
		int index = indexAt(e);
		if (index >= 0)
		{
			notifyListener(index);
		}
	}

	public void mouseReleased(MouseEvent e) { }

	public void mouseClicked(MouseEvent e) { }
	
	public void mouseMoved(MouseEvent e)
	{
		int index = indexAt(e);
		// Repaints only when the hovered index changes, including a move off all items to -1.
		if (index != hover)
		{
			hover = index;
			repaint();
		}
	}
	
	public void mouseDragged(MouseEvent e) { }
	
	protected String getTitle()
	{
		return app.texts.get(keys[2], app.texts.get(keys[3]));
	}

	protected void drawContent(Graphics graphics)
	{
		boolean dirty = BufferedPanel.dirty;
		graphics.setColor(GameApplet.whiteColor);
		graphics.setFont(GameApplet.headingFont);
		StringDraw.drawOutlinedString(graphics, GameApplet.grayColor, app.texts.get(keys[0]), 15, 30, -1);
		// Start position
		int x = 15;
		int y = 60;
		// Draw the choices
		for (int i = 0; i < count; i++)
		{
			if(dirty)
			{
				StringDraw.drawOutlinedString(graphics, GameApplet.grayColor, app.texts.get(keys[1]), 15, 130, -1);
				return;
			}
			// The hovered item draws frame 1 and every other item draws frame 0.
			int frame = (i == hover) ? 1 : 0;
			Marble.drawFrame(graphics, app.frames, 1, i, frame, x, y,
				app.settings.showNumbers, this);
			x += spacing;
		}
		if (hover == answer)
		{
			graphics.setFont(GameApplet.smallBoldFont);
		
			StringDraw.drawOutlinedString(graphics, GameApplet.grayColor, app.texts.get(keys[1]), 15, 130, -1);
		}
	}
	
	/**
	 * Returns the index of the item under the pointer, or -1 outside the item row or in a gap. It
	 * scans from the rightmost item leftward; e.g. with spacing 60 and itemHeight 40, x 80 lies in
	 * item 1, which spans 75 to 114.
	 */
	private int indexAt(MouseEvent e)
	{
		boolean dirty = BufferedPanel.dirty;
		int y = e.getY();
		if (y >= 60 && y < 60 + itemHeight)
		{
			int x = e.getX();
			int itemX = 15 + (count - 1) * spacing;
			int i = count - 1;
			while(i >= 0) {
				if(dirty) return x;
				if (x >= itemX && x < itemX + itemHeight) return i;
				itemX -= spacing;
				i--;
			}
			return -1;
		}
		else
		{
			return  -1;
		}
	}
	
	// First step of decoding an obfuscated string literal
	private static char[] xorChars(String str)
	{
		char[] arr = str.toCharArray();
		if(arr.length == 1) {
			arr[0] ^= 0x37;
		}
		return arr;
	}

	// Decodes an obfuscated string literal
	private static String decodeChars(char[] arr)
	{
		int ch;
		for(int i = 0, l = arr.length; i < l; i++)
		{
			switch(i % 5)
			{
				case 0:
					ch = 0x57;
					break;
				case 1:
					ch = 0x66;
					break;
				case 2:
					ch = 0x16;
					break;
				case 3:
					ch = 0x31;
					break;
				default:
					ch = 0x37;
					break;
			}
			arr[i] ^= ch;
		}
		return new String(arr).intern();
	}
}
