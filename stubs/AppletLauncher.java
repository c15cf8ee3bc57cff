// Stand-in for the host (the browser that loads the applet): creates the named applet class, gives it an AppletStub
// with code base, document base and the name=value parameters of the command line, and shows it in a window.
// Usage: java -cp target/classes AppletLauncher Poks2 [name=value ...]   (width and height set the size)

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Properties;

public class AppletLauncher implements AppletStub {

    private final Properties parameters = new Properties();
    private final URL base;

    public AppletLauncher(String[] args) throws Exception {
        parameters.setProperty("width", "650");
        parameters.setProperty("height", "470");
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            parameters.setProperty(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        base = new File(".").getCanonicalFile().toURI().toURL();
    }

    public static void main(String[] args) throws Exception {
        start(args);
    }

    /** Creates, initialises and starts the applet in a visible window; returns the applet. */
    public static Applet start(String[] args) throws Exception {
        AppletLauncher stub = new AppletLauncher(args);
        final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(stub);
        applet.setSize(Integer.parseInt(stub.getParameter("width")), Integer.parseInt(stub.getParameter("height")));
        final Frame frame = new Frame(args[0]);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        applet.init();
        applet.start();
        frame.pack();
        frame.setVisible(true);
        frame.setSize(frame.getInsets().left + applet.getWidth() + frame.getInsets().right,
                frame.getInsets().top + applet.getHeight() + frame.getInsets().bottom);
        return applet;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return parameters.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
