import com.aapeli.tools.Tools;

/**
 * Sound player
 */
public class SoundPlayer implements Runnable
{
	
	private ClientContext app;
	// Time when each frame sound were played
	private long[] lastPlayed;
	// Size value that decides how many sounds are played
	private int count;
	
	private static final String[] soundNames = {decodeChars(xorChars("")),
		decodeChars(xorChars(""))};

	/**
	 * Constructor
	 */
	protected SoundPlayer(ClientContext app)
	{
		boolean flag = GameApplet.flag;
		this.app = app;
		
		for (int i = 0; i < 14; i++)
		{
			app.sounds.defineSound(soundNames[1]+(char)(i+'a')+soundNames[0]);
			if (flag) break;
		}
		
		// Nothing played, so 0
		if (!flag)
		{
			lastPlayed = new long[14];
		}
		for (int i = 0; i < 14; i++)
		{
			lastPlayed[i] = 0L;
			if (flag) break;
		}
	}
	
	public void run()
	{
		boolean flag = GameApplet.flag;
		int soundCount = (count - 1) / 2;
		if (soundCount > 14) soundCount = 14;
		// Count down from the last sound
		for (int i = 14 - 1; i >= 14 - soundCount; i--)
		{
			Tools.sleep((int) (20.0 + Math.random() * 40.0));
			playSound(i);
			if (flag) break;
		}
	}

	/**
	 * Start playing sound
	 * @param size Size value
	 */
	public void startPlaying(int size)
	{
		if(!app.settings.soundOn) return;
		this.count = size;
		Thread th = new Thread(this);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Play sound
	 * @param frame Frame
	 * @return Started playing?
	 */
	private boolean playSound(int frame)
	{
		long now = System.currentTimeMillis();
		if (now < lastPlayed[frame] + 250L)
		{
			return false;
		}
		app.sounds.play(soundNames[1]+(char) (frame + 'a'));
		lastPlayed[frame] = now;
		return true;
	}
	
	// First step of decoding an obfuscated string literal
	private static char[] xorChars(String str)
	{
		char[] arr = str.toCharArray();
		if(arr.length == 1) {
			arr[0] ^= 0x06;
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
					ch = 0x48;
					break;
				case 1:
					ch = 0x30;
					break;
				case 2:
					ch = 0x6d;
					break;
				case 3:
					ch = 0x0a;
					break;
				default:
					ch = 0x06;
					break;
			}
			arr[i] ^= ch;
		}
		return new String(arr).intern();
	}
}
