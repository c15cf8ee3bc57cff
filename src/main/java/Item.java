/*
 * Draws a clickable AWT button that is either an icon with one or two text lines or an icon-only
 * on/off toggle, and reports each completed click to its listeners. A mouse listener added by init
 * tracks hover and press state. A thread created in addNotify calls tick, which steps the glow
 * level toward its target and repaints. update then paints the glow-tinted background, border,
 * image and text from those fields. A click counts only when the press began while enabled and the
 * release lands inside the component; fireAction then flips a toggle before notifying listeners.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Image button: an icon with a text and an optional quantity (price) line,
 * or a two-image on/off toggle. It lights up while the mouse is over it.
 */
public class Item extends Canvas
{
	private Image image;
	private Image secondImage;
	private String text;
	private String quantityText;
	private boolean bold;
	private boolean toggle;
	private boolean selected;
	private boolean hover;
	private boolean pressed;
	/**
	 * Hover brightness from 0 to 8; tick moves it one step at a time and update adds 8 per step to
	 * each colour channel.
	 */
	private int glow;
	/**
	 * Raw Vector of ActionListener, walked in insertion order by fireAction.
	 */
	private Vector listeners = new Vector();
	/**
	 * Set in addNotify and stopped in removeNotify.
	 */
	private UpdateThread updater;

	/**
	 * Button with an icon, a text and, when not null, a quantity text below it
	 */
	public Item(Image image, String text, String quantityText, boolean bold)
	{
		this.image = image;
		this.text = text;
		this.quantityText = quantityText;
		this.bold = bold;
		// Metrics come from a scratch image because the Canvas has no Graphics of its own until it
		// is displayable.
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(getItemFont());
		int textWidth = Math.max(metrics.stringWidth(text), quantityText == null ? 0 : metrics.stringWidth(quantityText));
		int lines = quantityText == null ? 1 : 2;
		// Layout is a 6 px margin, the image, a 6 px gap, the text and a 6 px margin, with 4 px
		// above and below; a 20x20 image and a 40 px text give a width of 12 + 20 + 46 = 78. With
		// no text width, the gap and right margin are dropped.
		setSize(12 + imageWidth(image) + (textWidth > 0 ? textWidth + 6 : 0),
			8 + Math.max(imageHeight(image), lines * metrics.getHeight()));
		init();
	}

	/**
	 * On/off toggle showing the first image when on and the second when off
	 */
	public Item(Image onImage, Image offImage, boolean selected)
	{
		this.image = onImage;
		this.secondImage = offImage;
		this.toggle = true;
		this.selected = selected;
		// Sized for the larger of the two images plus 4 px on each side, so switching images never
		// changes the size.
		setSize(8 + Math.max(imageWidth(onImage), imageWidth(offImage)), 8 + Math.max(imageHeight(onImage), imageHeight(offImage)));
		init();
	}

	public void addListener(ActionListener listener)
	{
		listeners.addElement(listener);
	}

	public void setActionListener(ActionListener listener)
	{
		// Drops every earlier listener, unlike addListener.
		listeners.removeAllElements();
		listeners.addElement(listener);
	}

	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * One step of the hover light, called by the update thread every 25 ms
	 */
	protected void tick()
	{
		// A disabled item fades back to no glow even while hovered.
		int target = hover && isEnabled() ? 8 : 0;
		if (glow != target)
		{
			// One step per tick, so going from 0 to full glow takes eight ticks.
			glow += glow < target ? 1 : -1;
			repaint();
		}
	}

	public void addNotify()
	{
		super.addNotify();
		updater = new UpdateThread(this, this);
	}

	public void removeNotify()
	{
		updater.stop();
		super.removeNotify();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Repaints so the text switches between white and grey at once.
		repaint();
	}

	public void paint(Graphics g)
	{
		// paint and update share one body; update is overridden so AWT does not clear the area
		// first, since the fill below covers every pixel.
		update(g);
	}

	public void update(Graphics g)
	{
		int width = getSize().width;
		int height = getSize().height;
		Color base = getBackground();
		// Each glow step adds 8 to every channel, clamped at 255; a (40,40,40) background at full
		// glow becomes (104,104,104).
		g.setColor(new Color(Math.min(255, base.getRed() + glow * 8), Math.min(255, base.getGreen() + glow * 8), Math.min(255, base.getBlue() + glow * 8)));
		g.fillRect(0, 0, width, height);
		g.setColor(pressed ? Color.black : Color.white);
		g.drawRect(0, 0, width - 1, height - 1);
		// A toggle shows the second image while off; text items always show the first image.
		Image shown = toggle && !selected ? secondImage : image;
		// Toggles centre the image horizontally; text items put it at the 6 px margin the
		// constructor reserved.
		g.drawImage(shown, toggle ? (width - imageWidth(shown)) / 2 : 6, (height - imageHeight(shown)) / 2, this);
		if (toggle)
		{
			return;
		}
		g.setFont(getItemFont());
		g.setColor(isEnabled() ? Color.white : Color.gray);
		FontMetrics metrics = g.getFontMetrics();
		int x = 12 + imageWidth(image);
		int lines = quantityText == null ? 1 : 2;
		// Centres the block of one or two lines vertically, then adds the ascent because
		// drawString takes the baseline.
		int y = (height - lines * metrics.getHeight()) / 2 + metrics.getAscent();
		g.drawString(text, x, y);
		if (quantityText != null)
		{
			g.drawString(quantityText, x, y + metrics.getHeight());
		}
	}

	private void init()
	{
		addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				// Only the flag changes here; tick picks it up and does the repainting.
				hover = true;
			}

			public void mouseExited(MouseEvent e)
			{
				hover = false;
			}

			public void mousePressed(MouseEvent e)
			{
				// A press on a disabled item leaves pressed false, so its release fires nothing.
				pressed = isEnabled();
				repaint();
			}

			public void mouseReleased(MouseEvent e)
			{
				// Releasing outside the bounds cancels the click.
				boolean fire = pressed && contains(e.getPoint());
				pressed = false;
				repaint();
				if (fire)
				{
					fireAction();
				}
			}
		});
	}

	private void fireAction()
	{
		if (toggle)
		{
			// The state flips before listeners run, so isSelected inside a listener already
			// reports the new state.
			selected = !selected;
			repaint();
		}
		// The action command is the text, which the toggle constructor never sets.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, text);
		for (int i = 0; i < listeners.size(); i++)
		{
			((ActionListener) listeners.elementAt(i)).actionPerformed(event);
		}
	}

	private Font getItemFont()
	{
		// Reads GameApplet's static fonts, which the constructor already needs for sizing.
		return bold ? GameApplet.smallBoldFont : GameApplet.bodyFont;
	}

	private static int imageWidth(Image image)
	{
		// getWidth returns -1 while the size is not yet known; that and a null image both count as
		// 0.
		return image == null ? 0 : Math.max(0, image.getWidth(null));
	}

	private static int imageHeight(Image image)
	{
		return image == null ? 0 : Math.max(0, image.getHeight(null));
	}
}
