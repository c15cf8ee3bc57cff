/**
 * GameApplet subclass whose only override, getAppletInfo, returns a fixed credits text.
 */
public class Poks2 extends GameApplet {

  public String getAppletInfo() {
    return "-= Poks2 =-\n" +
      "Copyright (c) 2005-2014 Example Games (www.example-games.example)\n" +
      "Programming: John Doe\n" +
      "Graphics: Jane Roe";
  }

}
