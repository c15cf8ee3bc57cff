import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

/** Test helper: starts the applet as the README does, with a server data file of the test's own. */
class Launch {

    final File data;
    final GameApplet applet;
    final ClientContext context;

    Launch(String dataText, String... parameters) throws Exception {
        this("Poks2", dataText, parameters);
    }

    Launch(String appletName, String dataText, String[] parameters) throws Exception {
        data = File.createTempFile("server", ".txt");
        data.deleteOnExit();
        FileWriter writer = new FileWriter(data);
        writer.write(dataText);
        writer.close();
        String[] args = new String[parameters.length + 2];
        args[0] = appletName;
        args[1] = "serverdata=" + data.getPath();
        System.arraycopy(parameters, 0, args, 2, parameters.length);
        applet = (GameApplet) AppletLauncher.start(args);
        context = (ClientContext) get(applet, GameApplet.class, "appContext");
    }

    static Object get(Object owner, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The first component of the given class below the container, or null. */
    static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The panel of the given class in a visible dialog, waiting for it a while; null if none shows. */
    static <T> T shownIn(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof java.awt.Dialog && w.isVisible() && find((Container) w, type) != null) return find((Container) w, type);
            }
            Thread.sleep(50);
        }
        return null;
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
    }

    void close() {
        applet.destroy();
        for (java.awt.Window window : java.awt.Window.getWindows()) window.dispose();
    }
}
