/**
 * Game applet subclass that only supplies the applet's descriptive info text.
 */
public class Poks3 extends GameApplet
{
	public String getAppletInfo()
	{
		return "-= Poks3 =-\nCopyright (c) 2009-2014 Example Games (www.games.example)\n"+
		       "Version date 2013-06-07\nProgramming: John Smith\n"+
		       "Graphics: Jane Doe, Mark Miller";
	}
	
	
}
