/*
 * Lays out a menu screen with a score panel above a 120-pixel button strip, both inset by 10
 * pixels. It forwards a hovered level to the score panel, and a chosen level or a close to the
 * game object in the shared context.
 */
import com.aapeli.client.IPanel;

public class MainPanel extends IPanel
{
	protected static boolean visible = true;
	private ClientContext app;
	private int width, height;
	private ScorePanel board;
	private ButtonPanel buttons;
	public static boolean selected;

	/**
	 * Constructor
	 */
	public MainPanel(ClientContext app, int width, int height)
	{
		super();
		this.app = app;
		this.width = width;
		this.height = height;
		setSize(width, height);
		layoutComponents();
	}

	protected void onLevelHovered(int level)
	{
		board.select(level);
	}

	protected void onLevelChosen(int level)
	{
		app.game.startGame(level);
	}

	protected void onClose()
	{
		app.game.leaveGame(false);
	}

	/**
	 * Layout GUI components.
	 */
	private void layoutComponents()
	{
		setLayout(null);
		int bottomHeight = 120;
		int paddings = 10;
		// Center board
		board = new ScorePanel(app, width - 2 * paddings, height - 2 * paddings - bottomHeight - paddings);
		board.setLocation(paddings, paddings);
		add(board);
		// Bottom buttons panel
		buttons = new ButtonPanel(app, this, width - 2 * paddings, bottomHeight);
		// The strip sits 10 pixels above the bottom edge and the board's height leaves room for
		// it; e.g. height 400 gives a board of 250 at y 10 and buttons at y 270.
		buttons.setLocation(paddings, height - paddings - bottomHeight);
		add(buttons);
	}

}
