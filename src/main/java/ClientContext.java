/*
 * Shared holder through which the client's parts reach each other: the applet, its parameters, the
 * server connection, text, image and sound managers, settings, game screens and top lists. The
 * constructor sets only host and parameters; every other instance field stays null until assigned.
 */
import com.aapeli.client.ImageManager;
import com.aapeli.client.Parameters;
import com.aapeli.client.SoundManager;
import com.aapeli.client.TextManager;
import com.aapeli.singleclient.SingleClient;

import java.awt.Image;

public class ClientContext
{
    public GameApplet host;
    public Parameters parameters;
    public SingleClient server;
    public MembershipManager purchases;
    public TextManager texts;
    public ImageManager images;
    protected SoundManager sounds;
    public SoundPlayer soundPlayer;
    public FlagSettings settings;
    public GameScreenManager game;
    public TopListLoader topLists;
    public Image frames[][][];
    public static boolean sessionFlag;

/* ----- constructor ----- */

    protected ClientContext(GameApplet host, Parameters parameters)
    {
        this.host = host;
        this.parameters = parameters;
    }
}
