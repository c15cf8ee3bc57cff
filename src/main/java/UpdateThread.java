/*
 * Calls tick on the target Item every 25 ms on its own daemon thread, started by the constructor,
 * until stop clears running.
 */
import com.aapeli.tools.Tools;

class UpdateThread implements Runnable {
	private Item target;
	/**
	 * volatile so the loop sees a stop made from another thread.
	 */
	private volatile boolean running;

	private final Item owner;

	protected UpdateThread(Item owner, Item target) {
		super();
		this.owner = owner;
		this.target = target;
		running = true;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		// tick runs before running is first checked, so at least one tick always happens.
		do {
			target.tick();
			Tools.sleep(25);
		}
		while(running);
	}

	protected void stop() {
		running = false;
	}
}
