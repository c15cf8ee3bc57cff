/*
 * Buys one product on a daemon thread that the constructor starts. run resolves the product by a
 * label made of a fixed prefix plus the indexed part, tells the host page the purchase started and
 * tries it. On status 51 it refreshes credits and retries once. The host page and the callback
 * then get the outcome, where success means status 1, and the shared purchases collection is
 * cleared.
 */
import com.aapeli.credit.Product;

/**
 * Product Buyer thread
 */
public class ProductBuyer implements Runnable
{
	private static final String[] parts = {
		decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars("")),
		decodeChars(xorChars(""))
	};
	private ClientContext app;
	private NoisyCounter dice;
	private AnswerListener callback;
	
	private static final String prefix = decodeChars(xorChars(""));
	
	protected ProductBuyer(ClientContext app, int price_index, AnswerListener callback)
	{
		this.app = app;
		// The price index is held in a NoisyCounter; run reads it back with getValue, and the same
		// counter is passed on to the callback.
		this.dice = new NoisyCounter(price_index);
		this.callback = callback;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	
	public void run()
	{
		int ix = dice.getValue();
		Product item = app.server.getProduct(getLabel(ix));
		app.host.callJavaScriptJsonBuyStarted(item);
		int status = app.server.buyProduct(item);
		if (status == 51)
		{
			// refresh credits
			app.server.refreshCredits();
			// and try to buy again
			status = app.server.buyProduct(item);
		}
		CoinFlip answer = new CoinFlip(status == 1);
		app.host.callJavaScriptJsonBuyFinished(item, status);
		callback.onAnswer(dice, answer);
		app.purchases.clear();
	}
	
	public static String getLabel(int ix)
	{
		StringBuffer result = new StringBuffer(prefix);
		// ix must lie within parts (0 to 3), or this throws an ArrayIndexOutOfBoundsException.
		result.append(parts[ix]);
		return result.toString();
	}
	
	// First step of decoding an obfuscated string literal
	private static char[] xorChars(String str)
	{
		char[] arr = str.toCharArray();
		if(arr.length == 1) {
			arr[0] ^= 0x1a;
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
					ch = 0x6b;
					break;
				case 1:
					ch = 0x1a;
					break;
				case 2:
					ch = 0x6e;
					break;
				case 3:
					ch = 0x30;
					break;
				default:
					ch = 0x1a;
					break;
			}
			arr[i] ^= ch;
		}
		return new String(arr).intern();
	}
}
