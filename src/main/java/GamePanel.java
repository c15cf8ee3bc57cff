/*
 * Hosts a game screen made of a board and a status sidebar, and drives both from a daemon thread
 * that ticks every 25 ms until stop clears running. startLevel primes the sidebar before the board
 * sets up the level. When a game ends, onGameFinished shows the end screen, collects the round
 * result from the sidebar and reports the finish to the server. If the host cache setting is on
 * and result[2] is positive, it also queues a score for the top lists.
 */
import com.aapeli.client.IPanel;
import com.aapeli.tools.Tools;

public class GamePanel extends IPanel implements Runnable
{
	private ClientContext app;
	private BubbleShooterPanel board;
	private GameStatusPanel sidebar;
	private volatile boolean running;
	
	private static final String prefix = decodeChars(xorChars(""));
	
	public GamePanel(ClientContext app, int width, int height)
	{
		super();
		this.app = app;
		setSize(width, height);
		setBackground(app.images.get(prefix));
		layoutComponents();
		running = true;
		// The thread starts after layoutComponents, so board and sidebar already exist at the
		// first tick.
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	
	public void run() {
		int tick = 0;
		do
		{
			Tools.sleep(25);
			// tick cycles 0,1,2,3, so one call in four (about every 100 ms) passes true; calls 1,
			// 5 and 9 get true.
			boolean fourthTick = tick % 4 == 0;
			tick = (tick + 1) % 4;
			board.onTick(fourthTick);
			sidebar.setProgress(fourthTick);
		}
		while (running);
	}
	
	public void startLevel(int level)
	{
		sidebar.startRound(level);
		board.setupLevel(level);
	}
	
	protected void onGameFinished(int reason)
	{
		board.showEndScreen();
		int[] result = sidebar.resetRound();
		board.statusText = new StringBuffer().append(board.statusText).append("").append(reason).toString();
		app.server.gameNormallyFinished();
		if (!app.host.cache.getValue())
		{
			return;
		}
		if (result[2] > 0)
		{
			String[] columns = new String[3];
			columns[0] = "" + result[1];
			columns[1] = "" + result[2];
			columns[2] = "" + reason;
			// result[2] outweighs result[1] in the ordering; e.g. result[2]=3 and result[1]=42
			// give 342.
			long score = result[2] * 100L + result[1];
			String extra = new StringBuffer().
				append(result[2]).append(",").
				append(result[1]).append(",").
				append(reason).toString();
			app.topLists.enqueueScore(result[0], score, columns, this.board.statusText, extra);
		}
	}

	public void stop()
	{
		running = false;
		if (board != null) board.stopGame();
	}
	
	private void layoutComponents()
	{
		setLayout(null);
		sidebar = new GameStatusPanel(app, this);
		sidebar.setLocation(493, 5);
		add(sidebar);
		board = new BubbleShooterPanel(app, this, sidebar);
		board.setLocation(5, 5);
		// The sidebar is built first because the board's constructor takes it, and only then is it
		// linked back to the board.
		sidebar.attachBoard(board, new NoisyCounter("5"));
		add(board);
	}
	
	// First step of decoding an obfuscated string literal
	private static char[] xorChars(String str)
	{
		char[] arr = str.toCharArray();
		if(arr.length == 1) {
			arr[0] ^= 0x48;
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
					ch = 0x5b;
					break;
				case 1:
					ch = 0x0d;
					break;
				case 2:
					ch = 0x50;
					break;
				case 3:
					ch = 0x7b;
					break;
				default:
					ch = 0x48;
					break;
			}
			arr[i] ^= ch;
		}
		return new String(arr).intern();
	}
}
