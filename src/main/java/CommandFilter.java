/*
 * Answers whether a command on a menu canvas is intercepted; it always returns false.
 */
import javax.microedition.lcdui.Command;

public final class CommandFilter {

    public static final boolean isHandled(MenuCanvas menu, Command c) {
    return false;
    }
    
}
