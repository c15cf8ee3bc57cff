/**
 * Callback that receives a BufferedPanel together with an integer result code.
 */
public interface ResultHandler {
    void onResult(BufferedPanel panel, int code);
}
