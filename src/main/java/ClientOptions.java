/*
 * Keeps client preference flags, a level and a session number, restores them from a versioned
 * comma-separated string, and emits them again only when their encoding changes. load remembers
 * its input so that saveIfChanged can compare a fresh encoding against it.
 */
import java.util.StringTokenizer;

public class ClientOptions {
  public boolean soundEnabled = true;
  public boolean musicEnabled = false;
  public boolean popupsEnabled = true;
  public boolean chatEnabled = false;
  public boolean hintsEnabled = true;

  public int level = 0;
  public int sessionId = -1;
  private String lastSettings;

  private static final String ss = decodeString("".toCharArray());


  protected ClientOptions () {
  }


  /**
   * Any parse failure is swallowed, so fields set before the failure keep their new values and
   * later ones keep their old values. An unknown version changes only lastSettings.
   */
  protected void load (String string) {
    lastSettings = string;
    try {
      int ver = Integer.parseInt(string.substring(0, string.indexOf(':')));
      if (ver == 1 || ver == 2 || ver == 3 || ver == 4) {
        // Skipping two characters assumes a one-digit version followed by its colon, as in "3:"
        // for version 3.
        StringTokenizer st = new StringTokenizer(string.substring(2), ",");
        soundEnabled = isEmptyToken(st.nextToken());
        // Older versions lack some fields, so each optional token is read only from the version
        // that added it onward.
        if (ver >= 3) {
          level = Integer.parseInt(st.nextToken());
        }
        musicEnabled = isEmptyToken(st.nextToken());
        if (ver >= 2) {
          popupsEnabled = isEmptyToken(st.nextToken());
        }
        chatEnabled = isEmptyToken(st.nextToken());
        hintsEnabled = isEmptyToken(st.nextToken());
        if (ver >= 4) {
          sessionId = Integer.parseInt(st.nextToken());
        }
      }
    } catch (Exception e) {
    }
  }


  /**
   * Returns null when nothing has changed since the last load or save.
   */
  protected String saveIfChanged () {
    String op = encode();
    if (op.equals(lastSettings)) {
      return null;
    }
    lastSettings = op;
    return op;
  }


  private String encode () {
    return ss + boolToString(soundEnabled)
         + "," + level
         + "," + boolToString(musicEnabled)
         + "," + boolToString(popupsEnabled)
         + "," + boolToString(chatEnabled)
         + "," + boolToString(hintsEnabled)
         + "," + sessionId;
  }

  // Strings are stored XOR-scrambled with a five-character key.
  private static String decodeString(char[] chars) {
    int i = 0;
    do {
      chars[i] = (char) (chars[i] ^ ((char) (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 10 : 39 : 58 : 28 : 95)));
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }


  private static String boolToString (boolean b) {
    return b ? "" : "";
  }


  private static boolean isEmptyToken (String string) {
    return string.equals("");
  }

}
