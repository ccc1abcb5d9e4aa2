import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * The MIDlet the phone starts. It shows the board, the pause menu and the game over alert.
 */
public final class Screen extends BaseMidlet {
    private BoardCanvas canvas;
    private Form menu;
    private Command continueCommand;
    private Command newGameCommand;
    private Command exitCommand;

    protected void onStart() {
        super.onStart();
        this.canvas = new BoardCanvas(this);
        // Continue and New game are buttons with item commands; Exit is a screen command.
        this.continueCommand = new Command(Resources.strings[20], Command.ITEM, 1);
        this.newGameCommand = new Command(Resources.strings[21], Command.ITEM, 2);
        this.exitCommand = new Command(Resources.strings[23], Command.EXIT, 1);
        this.menu = new Form(this.canvas.title);
        this.addButton(this.continueCommand);
        this.addButton(this.newGameCommand);
        this.menu.addCommand(this.exitCommand);
        this.menu.setCommandListener(this);
        this.canvas.startGame();
        setScreen(this.canvas);
    }

    private void addButton(Command command) {
        StringItem button = new StringItem(null, command.getLabel(), Item.BUTTON);
        button.setDefaultCommand(command);
        button.setItemCommandListener(this);
        this.menu.append(button);
        // Also a screen command, for phones whose forms cannot focus a button.
        this.menu.addCommand(command);
    }

    // Hiding the canvas stops its thread, so the game waits for Continue.
    protected void onPause() {
        setScreen(this.menu);
    }

    protected void onStop() {
        super.onStop();
        // Behind an alert the canvas was never hidden, so its thread is stopped here.
        this.canvas.hideNotify();
        closeAllStores();
    }

    public void handleOtherKey() {
        setScreen(this.menu);
    }

    public void onGameOver() {
        Alert alert = new Alert(Resources.strings[24], new StringBuffer(Resources.strings[25]).append(": ").append(this.canvas.score.getScore()).toString(), null, AlertType.INFO);
        this.canvas.startGame();
        setAlert(alert, this.canvas);
    }

    public void onCommand(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            this.destroyApp(true);
            this.notifyDestroyed();
            return;
        }

        if (command == this.newGameCommand) {
            this.canvas.startGame();
        }

        setScreen(this.canvas);
    }
}
