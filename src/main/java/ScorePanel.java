/*
 * Shows the top list for one selected level. The constructor registers this panel as the top
 * lists' listener and selects level 1; select stores the level, repaints and marks it as pending
 * with the top lists. update draws a heading, column titles and up to five fetched rows into a
 * lazily created off-screen image. When the game has score data for the level, it adds a
 * highlighted row for the current player before copying the image to the screen.
 */
import com.aapeli.client.CharacterImage;
import com.aapeli.client.IPanel;
import com.aapeli.client.StringDraw;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Highscore panel.
 */
public class ScorePanel extends IPanel
{
	// Variables
	private ClientContext app;
	private int width, height;
	private int selected;
	private BufferedImage image;
	private Graphics2D imageGraphics;
	public static final String[] labels = {decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars(""))};
	private static final String[] keys = {decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars(""))};

	/**
	 * Constructor
	 */
	protected ScorePanel(ClientContext app, int width, int height)
	{
		super();
		// Store width
		this.app = app;
		this.width = width;
		this.height = height;
		setSize(width, height);
		app.topLists.setListener(this);
		select(1);
	}
	
	/**
	 * Called when object has just been added
	 */
	public void addNotify()
	{
		super.addNotify();
		repaint();
	}

	/**
	 * Paint panel
	 */
	public void paint(Graphics graphics)
	{
		update(graphics);
	}
	
	/**
	 * Paint panel
	 */
	public void update(Graphics graphics)
	{
		boolean flag = MainPanel.selected;
		// Use buffered image
		if (image == null)
		{
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			imageGraphics = (Graphics2D) image.getGraphics();
			imageGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		// Paint background
		drawBackground(imageGraphics);
		
		int pick = selected;
		imageGraphics.setColor(GameApplet.whiteColor);
		imageGraphics.setFont(GameApplet.headingFont);
		// The heading is looked up by one key, with an argument text whose own key is built from a
		// prefix and the selected level's name.
		StringDraw.drawString(imageGraphics, app.texts.get(keys[7], "",
			app.texts.get(keys[6]+GameApplet.levelNames[pick])), width / 2, 35, 0);
		imageGraphics.setFont(GameApplet.bodyFont);
		// Titles
		StringDraw.drawString(imageGraphics, app.texts.get(keys[5]), 165, 75, -1);
		StringDraw.drawString(imageGraphics, app.texts.get(keys[3]), 340, 75, 1);
		StringDraw.drawString(imageGraphics, app.texts.get(keys[2]), 405, 75, 1);
		
		// High scores
		imageGraphics.setFont(GameApplet.smallBoldFont);
		// A null result skips the list rows; otherwise at least five rows, each with at least four
		// columns, are read.
		String[][] rows = app.topLists.getEntries(pick);
		if (rows != null)
		{
			for (int row = 0; row < 5; row++)
			{
				if(flag) break;
				// Column 3 holds the reason: "-" or one special key text mean none (-1); any other
				// value must parse as an int that indexes labels.
				int reason = (!rows[row][3].equals("-") && !rows[row][3].equals(keys[4]))
					? Integer.parseInt(rows[row][3]) : -1;
				// Rows sit 36 pixels apart starting at y 104, so rank 5 lands at y 248; column 2
				// is formatted as a number unless it is "-".
				drawRow(imageGraphics, (row+1)+"", app.topLists.getImage(pick, row), rows[row][0],
					rows[row][2].equals("-") ? rows[row][2] : app.texts.getNumber(Integer.parseInt(rows[row][2])),
					rows[row][1], reason, 104 + row * 36);
				if(flag)
					ClientContext.sessionFlag = !ClientContext.sessionFlag;
			}
		}
		// The player's own row reads score from index 0, wins from 1 and reason from 2, and is
		// drawn at a fixed y of 294 below the list.
		int[] curScore = app.game.readScoreData(pick);
		if (curScore != null)
		{
			imageGraphics.setColor(GameApplet.lightBlueColor);
			drawRow(imageGraphics, app.texts.get(keys[1]), app.game.getCharacterImage(),
				app.server.getNick(), app.texts.getNumber(curScore[0]), ""+curScore[1],
				curScore[2], 294);
		}
		graphics.drawImage(image, 0, 0, this);
	}
	
	/**
	 * Select
	 */
	protected void select(int pick)
	{
		// The level is stored before repaint so that the next update reads it.
		selected = pick;
		repaint();
		app.topLists.setPending(pick);
	}
	
	/**
	 * Draw row
	 */
	private void drawRow(Graphics2D graphics, String rank, CharacterImage image, String name,
			String score, String wins, int reason, int y)
	{
		// Rank, score and wins use alignment 1 and name and reason use -1, matching the title
		// positions at x 165, 340 and 405.
		StringDraw.drawString(graphics, rank, 90, y, 1);
		if (image != null)
		{
			image.draw(graphics, 105, y - 20, this);
		}
		StringDraw.drawString(graphics, name, 165, y, -1);
		StringDraw.drawString(graphics, score, 340, y, 1);
		StringDraw.drawString(graphics, wins, 405, y, 1);
		// A negative reason draws no reason text; otherwise reason must index labels (0 to 2).
		if (reason >= 0)
		{
			StringDraw.drawString(graphics, this.app.texts.get(keys[0]+labels[reason]), 440, y, -1);
		}
	}
	
	// First step of decoding an obfuscated string literal
	private static char[] xorChars(String str)
	{
		char[] arr = str.toCharArray();
		if(arr.length == 1) {
			arr[0] ^= 0x0f;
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
					ch = 0x04;
					break;
				case 1:
					ch = 0x2a;
					break;
				case 2:
					ch = 0x37;
					break;
				case 3:
					ch = 0x4f;
					break;
				default:
					ch = 0x0f;
					break;
			}
			arr[i] ^= ch;
		}
		return new String(arr).intern();
	}
}
