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
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	
	public void run() {
		int idl = 0;
		do
		{
			Tools.sleep(25);
			boolean phase2 = idl % 4 == 0;
			idl = (idl + 1) % 4;
			board.onKeyWait(phase2);
			sidebar.setProgress(phase2);
		}
		while (running);
	}
	
	public void addScore(int score)
	{
		sidebar.startRound(score);
		board.setupLevel(score);
	}
	
	protected void onGameFinished(int level)
	{
		board.showEndScreen();
		int[] result_data = sidebar.resetRound();
		StringBuffer sb = new StringBuffer();
		board.statusText = sb.append(board.statusText).append("").append(level).toString();
		app.server.gameNormallyFinished();
		CoinFlip cache = app.host.cache;
		if (!cache.getValue())
		{
			return;
		}
		if (result_data[2] > 0)
		{
			String[] sdata = new String[3];
			sdata[0] = "" + result_data[1];
			sdata[1] = "" + result_data[2];
			sdata[2] = "" + level;
			long value = result_data[2] * 100L + (long) result_data[1];
			String extra = new StringBuffer().
				append(result_data[2]).append(",").
				append(result_data[1]).append(",").
				append(level).toString();
			app.topLists.enqueueScore(result_data[0], value, sdata, this.board.statusText, extra);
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
