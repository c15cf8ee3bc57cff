import com.playray.tools.Tools;

class FrameLoop implements Runnable
{

	private ControlPanel host;			// The frame host that will be updated at certain time intervals

	private LongValue frameClock;			// Current frame time
	private LongValue baseClock;			// Latest timestamp, to monitor that the clock hasn't gone back in time
	private IntValue pacer;				// Duration of each frame period
	private BooleanValue clockWarned;		// Whether we have already detected that the clock went backwards
	private BooleanValue paused;			// Whether the looping is paused
	private BooleanValue running;			// Whether the looping is running


	// Create a pacing frame management repeater:
	protected FrameLoop(ControlPanel host)
	{
		this.host = host;
		this.baseClock = new LongValue(System.currentTimeMillis());
		this.pacer = new IntValue(1000); // Delta millisecond time
		this.clockWarned = new BooleanValue(false);
		this.paused = new BooleanValue(false);
		this.running = new BooleanValue(true);
	}


	// Run the frame management repeater:
	public void run()
	{
		// Set up the frame time:
		this.frameClock = new LongValue(this.syncedTime());
		// The next frame time to sleep to:
		LongValue nextFrameClock = new LongValue(this.frameClock.get());
		IntValue counter = new IntValue();

		do
		{
			// Sleep until the next frame time:
			int sleepTime = (int)((nextFrameClock.get() + this.pacer.get()) - this.syncedTime());
			sleepTime = counter.set(sleepTime);
			if (sleepTime > 0)
			{
				Tools.sleep(sleepTime);
			}
			nextFrameClock.add(this.pacer.get());

			// Handle this frame:
			if (this.running.get() && !this.paused.get())
			{
				this.host.onTick();
			}
		}
		while (this.running.get());
	}


	// Set paused or resumed state:
	protected void setPaused(boolean paused)
	{
		this.paused.set(paused);
	}


	// Start the timer:
	protected void start()
	{
		this.running.set(true);

		// Run loop on a separate thread:
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}


	// Stop the timer:
	protected void stop()
	{
		this.running.set(false);
	}


	// Synced time updates:
	private long syncedTime()
	{
		long now = System.currentTimeMillis();
		if (now < this.baseClock.get()) // The clock went backwards in time
		{
			if (!this.clockWarned.get())
			{
				// Must give a warning once:
				this.host.onClockBack();
				this.clockWarned.set(true);
			}
			// Continue from the last recorded time instead:
			now = this.baseClock.get() + this.pacer.get();
			this.pacer.set(500); // Shorten the frame period to 500 ms
		}
		this.baseClock.set(now);
		return now;
	}


}
