/*
 * Abstract base for fixed 350 by 150 panels that paint through an off-screen image. paint routes
 * to update, which draws the background and then the subclass's drawContent into that image and
 * copies it to the screen in one step. A subclass must register an AppDialog with setListener
 * before it calls notifyListener, which passes a result to that dialog through closeWithResult.
 */
import com.aapeli.client.IPanel;
import com.aapeli.client.ImageManager;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public abstract class BufferedPanel extends IPanel
{
	
	private AppDialog listener;
	private BufferedImage buffer;
	private Graphics2D bufferGraphics;
	public static boolean dirty;
	
	private static final String prefix = decodeChars(xorChars(""));

	protected BufferedPanel(ImageManager im)
	{
		super();
		setSize(350, 150);
		setBackground(im.get(prefix));
	}
	
	public void paint(Graphics graphics)
	{
		update(graphics);
	}

	public void update(Graphics graphics)
	{
		// The image and its graphics are created on the first paint and reused after that, so each
		// repaint draws the full background over the previous frame.
		if (buffer == null)
		{
			buffer = new BufferedImage(350, 150, BufferedImage.TYPE_INT_RGB);
			bufferGraphics = (Graphics2D) buffer.getGraphics();
			bufferGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		// Base
		drawBackground(bufferGraphics);
		drawContent(bufferGraphics);
		// Copying the finished image at once means the screen never shows a half-drawn frame.
		graphics.drawImage(buffer, 0, 0, this);
	}
	
	/**
	 * @return Panel text
	 */
	protected abstract String getTitle();
	
	protected abstract void drawContent(Graphics graphics);
	
	protected void setListener(AppDialog app)
	{
		listener = app;
	}
	/**
	 * setListener must be called first; with no listener this throws a NullPointerException.
	 */
	protected void notifyListener(int result) {
		listener.closeWithResult(result);
	}
	
	// First step of decoding an obfuscated string literal
	private static char[] xorChars(String str)
	{
		char[] arr = str.toCharArray();
		if(arr.length == 1) {
			arr[0] ^= 0x7d;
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
					ch = 0x7c;
					break;
				case 1:
					ch = 0x39;
					break;
				case 2:
					ch = 0x1c;
					break;
				case 3:
					ch = 0x67;
					break;
				default:
					ch = 0x7d;
					break;
			}
			arr[i] ^= ch;
		}
		return new String(arr).intern();
	}
}
