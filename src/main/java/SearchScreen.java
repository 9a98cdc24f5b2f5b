import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Text entry screen for free-text search.
 * Shows text fields for search term and zip code.
 */
public final class SearchScreen extends MenuCanvas implements CommandListener {

    // --- Controller ---
    public AppController controller;
    public SessionManager dataStore;

    // --- Persistent UI state ---
    public static String lastSearchTerm = ""; // Kept in memory between screen instances

    // --- Instance fields ---
    public Form form = null;
    public TextField searchField = null;
    public TextField zipField = null;

    public String hint = "Commonly used search terms include Model Numbers, Store Names, UPC, Manufacturers";
    public Command backCommand = null;
    public Command searchCommand = null;

    public boolean initialLoad = false;

    // --- Constructor ---
    public SearchScreen(AppController controller, SessionManager dataStore, String lastSearchTerm, boolean initialLoad) {
        // Store dependencies
        this.controller = controller;
        this.dataStore = dataStore;
        this.initialLoad = initialLoad;

        // Create the form UI
        form = new Form("Search for Product");
        // Holds up to 99 characters, pre-filled with the given term or the last accepted one.
        searchField = new TextField("Enter search term", (lastSearchTerm == null ? SearchScreen.lastSearchTerm : lastSearchTerm), 99, TextField.ANY);
        // Pre-filled with whatever setLastZip("") returns, limited to 6 digits.
        zipField = new TextField("Zip code", this.dataStore.setLastZip(""), 6, TextField.NUMERIC);

        // Create commands
        backCommand = new Command("Back", Command.BACK, 2);
        searchCommand = new Command("Search", Command.OK, 1);

        // Add items to the form
        form.append(searchField);
        form.append(zipField);
        form.append(hint);

        form.addCommand(backCommand);
        form.addCommand(searchCommand);

        form.setCommandListener(this);
    }

    // --- Screen transitions ---
    public final void show(Display display) {
        display.setCurrent(form);
    }

    // --- Form command handler ---
    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            controller.handleEvent(AppController.BACK);
        } else if (c == searchCommand) {
            // Reject a short zip code or search term
            if (zipField.getString().length() < 5 || searchField.getString().length() < 2) {
                controller.handleEvent(AppController.INVALID_SEARCH);
                return;
            }

            // Stored only after the check passes, so the next screen is pre-filled with the last
            // accepted term.
            SearchScreen.lastSearchTerm = searchField.getString();
            controller.handleEvent(AppController.MSL_SEARCH, searchField.getString(), zipField.getString(), dataStore.setLastDistance(""));
        }
    }

}
