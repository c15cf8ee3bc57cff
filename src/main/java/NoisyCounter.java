public class NoisyCounter
{
	// Variables
	private long offset;
	private int value;
	private long base;
	private long factor;
	
	private static final String defaultText = decodeChars(xorChars(""));

	/**
	 * Constructor, starts at zero.
	 */
	public NoisyCounter()
	{
		setValue("0");
	}

	/**
	 * Constructor
	 * @param valStr Start value as a string
	 */
	public NoisyCounter(String valStr)
	{
		setValue(valStr);
	}

	/**
	 * Constructor with value
	 * @param value Value
	 */
	public NoisyCounter(int value)
	{
		setValue(value);
	}

	/**
	 * Set counter value
	 * @param valStr New counter value
	 * @return Result value as integer
	 */
	public int setValue(String valStr)
	{
		return setCounter(0, valStr);
	}

	/**
	 * Set counter
	 * @param value
	 */
	public int setValue(int value)
	{
		return updateCounter(0, value);
	}
	
	/**
	 * Add value
	 * @param value
	 */
	public void addValue(int value)
	{
		updateCounter(1, value);
	}

	/**
	 * Increase counter by one
	 */
	public void increment()
	{
		setCounter(1, "1");
	}

	/**
	 * Add the value of the default text to the counter
	 */
	public void addDefault()
	{
		setCounter(1, defaultText);
	}

	/**
	 * Get counter value
	 * @return Counter value
	 */
	public int getValue()
	{
		return getCounter(2);
	}

	/**
	 * Get real value
	 * @return Real value
	 */
	public int getTotal()
	{
		return getCounter(3);
	}

	/**
	 * Get counter value
	 * @param operation Operation code (2 or 3)
	 * @return Counter value
	 */
	private int getCounter(int operation)
	{
		return updateCounter(operation, 0);
	}

	/**
	 * Set counter value
	 * @param operation Operation
	 * @param valStr New value
	 * @return Result value as integer
	 */
	private int setCounter(int operation, String valStr)
	{
		return updateCounter(operation, Integer.parseInt(valStr));
	}

	/**
	 * Set counter value
	 * @param operation Operation (0 set, 1 add, 2 elapsed steps, else stored value)
	 * @param value Value
	 * @return Counter value
	 */
	private synchronized int updateCounter(int operation, int value)
	{
		if (operation == 0)
		{
			applyDelta(value);
			this.value = value;
			return value;
		}
		else if (operation == 1)
		{
			int previous = this.value;
			int result = setValue(elapsedSteps() + value);
			this.value = previous + value;
			return result;
		}
		else if (operation == 2)
		{
			return elapsedSteps();
		}
		return this.value;
	}

	/**
	 * Apply random delta based on actual value.
	 * @param value
	 */
	private void applyDelta(int value)
	{
		if (Math.random() < 0.5)
		{
			base = randomize(3095836387124631L);
			factor = randomFactor();
			offset = base - (long) value * factor;
			if (!GameApplet.flag)
			{
				return;
			}
		}
		base = randomize(-388105382615165L);
		factor = randomFactor();
		offset = base + (long) value * factor;
	}

	/**
	 * Get elapsed steps of the random contents.
	 * @return Elapsed steps of the randomized values
	 */
	private int elapsedSteps()
	{
		if (offset > 0)
		{
			return (int) ((base - offset) / factor);
		}
		return (int) ((offset - base) / factor);
	}

	/**
	 * Randomize value.
	 * @param value Value
	 * @return Randomized value
	 */
	private static long randomize(long value)
	{
		boolean minus = value < 0;
		if (minus) value = -value;
		long nv = (long) (value * (0.71 + 0.58 * Math.random()) + 0.5);
		return minus ? -nv : nv;
	}

	/**
	 * Get random factor.
	 * @return Random factor
	 */
	private static long randomFactor()
	{
		return (long) (3.0 + 13.0 * Math.random());
	}
	
	// First step of decoding an obfuscated string literal
	private static char[] xorChars(String str)
	{
		char[] arr = str.toCharArray();
		if(arr.length == 1) {
			arr[0] ^= 0x32;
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
					ch = 0x54;
					break;
				case 1:
					ch = 0x17;
					break;
				case 2:
					ch = 0x6c;
					break;
				case 3:
					ch = 0x73;
					break;
				default:
					ch = 0x32;
					break;
			}
			arr[i] ^= ch;
		}
		return new String(arr).intern();
	}
}
