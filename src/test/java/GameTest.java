/*
 * Plays the board through its key handler and render step, and checks it by reading and writing
 * BoardCanvas's private fields piece, rows and lastDropTime by reflection. place and lock set up a
 * piece and locked cells, and blocks and cells read them back as "x,y" strings. controls, gravity
 * and lineClears stop the repaint thread with quiet first. The others count live RepaintThreads,
 * poll the screen with waitFor and pick menu entries with choose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * Plays the started game: each test gets a fresh Screen from MidletRunner.
 */
@RunWith(MidletRunner.class)
public class GameTest {
    /**
     * Set when MidletRunner makes the instance, after the game shows its first screen, so this is
     * the started board.
     */
    private final BoardCanvas canvas = (BoardCanvas) BaseMidlet.getCurrentScreen();

    @Test
    public void start() throws Exception {
        assertTrue(canvas.isShown());
        assertEquals("Falling Blocks", canvas.title);
        assertEquals(4, piece().blocks.length);
        assertEquals("", cells());
        assertEquals(1, repaintThreads());
    }

    @Test
    public void controls() throws Exception {
        quiet();
        // The T piece at spawn fills (6,0) (5,1) (6,1) (7,1).
        assertMove(2, 0, canvas.getKeyCode(Canvas.UP), "6,0 5,1 6,1 6,2");
        assertMove(2, 0, Canvas.KEY_NUM1, "6,0 5,1 6,1 6,2");
        // Down and 3 turn the other way from Up and 1.
        assertMove(2, 0, canvas.getKeyCode(Canvas.DOWN), "6,0 6,1 7,1 6,2");
        assertMove(2, 0, Canvas.KEY_NUM3, "6,0 6,1 7,1 6,2");
        assertMove(2, 0, canvas.getKeyCode(Canvas.LEFT), "5,0 4,1 5,1 6,1");
        assertMove(2, 0, Canvas.KEY_NUM4, "5,0 4,1 5,1 6,1");
        assertMove(2, 0, canvas.getKeyCode(Canvas.RIGHT), "7,0 6,1 7,1 8,1");
        assertMove(2, 0, Canvas.KEY_NUM6, "7,0 6,1 7,1 8,1");
        assertMove(2, 0, Canvas.KEY_NUM5, "6,1 5,2 6,2 7,2");
        // Refused at the left wall, into a cell, and where a rotation either way would leave the board.
        assertMove(2, -5, canvas.getKeyCode(Canvas.LEFT), "1,0 0,1 1,1 2,1");
        // The T piece ends at (7,1), so a locked (8,1) refuses the move right.
        lock(8, 1);
        assertMove(2, 0, canvas.getKeyCode(Canvas.RIGHT), "6,0 5,1 6,1 7,1");
        assertMove(1, -6, canvas.getKeyCode(Canvas.UP), "0,0 0,1 0,2 0,3");
        assertMove(1, -6, Canvas.KEY_NUM3, "0,0 0,1 0,2 0,3");
        // A drop lands the piece on the floor and brings the next one.
        canvas.startGame();
        Tetromino dropped = place(2, 0);
        // With nothing locked, the T piece falls to row 17, the last of 18.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("6,16 5,17 6,17 7,17", cells());
        assertNotSame(dropped, piece());
        canvas.startGame();
        place(2, 0);
        canvas.keyPressed(Canvas.KEY_NUM7);
        assertEquals("6,16 5,17 6,17 7,17", cells());
    }

    @Test
    public void gravity() throws Exception {
        quiet();
        Tetromino piece = place(0, 0);
        set("lastDropTime", System.currentTimeMillis() - 400);
        canvas.render();
        assertEquals("5,0 6,0 5,1 6,1", blocks(piece));
        set("lastDropTime", System.currentTimeMillis() - 600);
        canvas.render();
        assertEquals("5,1 6,1 5,2 6,2", blocks(piece));
        canvas.render();
        assertEquals("5,1 6,1 5,2 6,2", blocks(piece));
        for (int i = 0; i < 15; i++) {
            piece.moveDown();
        }
        set("lastDropTime", 0);
        canvas.render();
        assertEquals("5,16 6,16 5,17 6,17", cells());
        assertNotSame(piece, piece());
    }

    @Test
    public void lineClears() throws Exception {
        quiet();
        // Points for one to four rows cleared by one drop, starting from a zero score.
        int[] points = {40, 100, 300, 1200};
        for (int full = 1; full <= 4; full++) {
            canvas.startGame();
            // Full rows lack only column 0; for example, full = 2 fills columns 1 to 11 of rows 16
            // and 17.
            for (int y = 18 - full; y < 18; y++) {
                for (int x = 1; x < 12; x++) {
                    lock(x, y);
                }
            }
            lock(5, 17 - full);
            // An upright I piece in column 0 fills the rows; what is left of it drops with the marker.
            place(1, -6);
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            assertEquals(full, canvas.score.getLines());
            assertEquals(points[full - 1], canvas.score.getScore());
            StringBuffer left = new StringBuffer();
            for (int y = 14 + full; y < 18; y++) {
                left.append("0,").append(y).append(y == 17 ? " 5,17" : " ");
            }
            assertEquals(full == 4 ? "5,17" : left.toString(), cells());
        }
    }

    @Test
    public void gameOver() throws Exception {
        // The repaint thread keeps running; gravity waits while the board is set up.
        set("lastDropTime", Long.MAX_VALUE);
        Thread.sleep(50);
        // Columns 5 and 6 are filled from row 1 down, where the pieces seen here appear, so the
        // piece after the drop has no room.
        for (int y = 1; y < 18; y++) {
            lock(5, y);
            lock(6, y);
        }
        place(1, -6);
        canvas.score.addScore(300);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        Alert alert = (Alert) BaseMidlet.getCurrentScreen();
        assertEquals("Game over", alert.getTitle());
        assertEquals("Score: 300", alert.getString());
        // onGameOver starts a new game before showing the alert, so the board and counts are
        // already zero.
        assertEquals("", cells());
        assertEquals(0, canvas.score.getScore());
        assertEquals(0, canvas.score.getLines());
        ((CommandListener) call(alert, Displayable.class, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor(canvas);
        Thread.sleep(100);
        // Still one: the thread ran on behind the alert, and showing the canvas again started no
        // second one.
        assertEquals(1, repaintThreads());
    }

    @Test
    public void pauseMenu() throws Exception {
        assertEquals(0, canvas.getGameAction(Canvas.KEY_STAR));
        // Each choice by its button's item command, then by the menu's screen command.
        for (int route = 0; route < 2; route++) {
            // New game at the end of each pass sets the score back to 0, so 40 holds on the second
            // pass too.
            canvas.score.addScore(40);
            canvas.keyPressed(Canvas.KEY_STAR);
            Form menu = (Form) waitFor(null);
            assertEquals("Falling Blocks", menu.getTitle());
            Thread.sleep(100);
            // Showing the menu hid the canvas and stopped its thread.
            assertEquals(0, repaintThreads());
            String paused = blocks(piece());
            // This is longer than the 600 ms that made gravity drop the piece, yet the piece
            // stays.
            Thread.sleep(600);
            assertEquals(paused, blocks(piece()));
            choose(menu, "Continue", route == 0);
            waitFor(canvas);
            Thread.sleep(100);
            assertEquals(1, repaintThreads());
            assertEquals(40, canvas.score.getScore());
            // A locked cell for New game to clear; Pound opens the same menu as Star.
            lock(3, 17);
            canvas.keyPressed(Canvas.KEY_POUND);
            choose((Form) waitFor(menu), "New game", route == 0);
            waitFor(canvas);
            assertEquals(0, canvas.score.getScore());
            assertEquals(0, canvas.score.getLines());
            assertEquals("", cells());
        }
        // The phone pausing the MIDlet shows the menu, which stays when it resumes.
        BaseMidlet.instance.pauseApp();
        Form menu = (Form) waitFor(null);
        BaseMidlet.instance.startApp();
        Thread.sleep(100);
        assertSame(menu, BaseMidlet.getCurrentScreen());
    }

    @Test
    public void exit() throws Exception {
        // The last flag true puts the store under closeAllStores, which onStop calls.
        RecordStore store = BaseMidlet.openStore("game", true, true);
        // Exit comes while the canvas is hidden and its thread still runs, as behind an alert.
        ((Screen) BaseMidlet.instance).onGameOver();
        assertEquals(1, repaintThreads());
        // Exit has no button, so only the screen command is tried.
        choose((Form) field(Screen.class, "menu").get(BaseMidlet.instance), "Exit", false);
        assertNotSame(BaseMidlet.instance, MIDletBridge.getCurrentMIDlet());
        Thread.sleep(100);
        // onStop called hideNotify, which ended the thread.
        assertEquals(0, repaintThreads());
        BaseMidletTest.assertClosed(store);
    }

    // Stops the repaint thread, so that only the test moves the piece.
    private void quiet() throws InterruptedException {
        canvas.hideNotify();
        // The wait lets the loop see the stopped flag and end before counting.
        Thread.sleep(100);
        assertEquals(0, repaintThreads());
    }

    private void assertMove(int type, int shift, int keyCode, String expected) throws Exception {
        // A digit key here takes no game action that the board uses.
        int action = canvas.getGameAction(keyCode);
        // Up, Down, Left and Right give codes below KEY_NUM0 and must map to an action; digits
        // must map to none or to GAME_A or later.
        assertTrue(keyCode < Canvas.KEY_NUM0 ? action != 0 : action == 0 || action >= Canvas.GAME_A);
        Tetromino piece = place(type, shift);
        canvas.keyPressed(keyCode);
        assertEquals(expected, blocks(piece));
    }

    // A new piece of the type at the spawn place, shifted sideways.
    private Tetromino place(int type, int shift) throws Exception {
        Tetromino piece = new Tetromino(type);
        piece.reset(4, 0);
        // Only a negative shift moves the piece, that many columns left, without a board check.
        for (int i = 0; i < -shift; i++) {
            piece.moveLeft();
        }
        set("piece", piece);
        return piece;
    }

    /**
     * Writes a block straight into the rows, so the board treats the cell as locked.
     */
    private void lock(int x, int y) throws Exception {
        ((Row[]) get("rows"))[y].cells[x] = new Block(255, x, y);
    }

    private Tetromino piece() throws Exception {
        return (Tetromino) get("piece");
    }

    private static String blocks(Tetromino piece) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < piece.blocks.length; i++) {
            text.append(i == 0 ? "" : " ").append(piece.blocks[i].x).append(',').append(piece.blocks[i].y);
        }
        return text.toString();
    }

    // The locked cells, row by row.
    private String cells() throws Exception {
        StringBuffer text = new StringBuffer();
        // Row by row, left to right, so (0,17) comes before (5,17); an empty board gives an empty
        // string.
        Row[] rows = (Row[]) get("rows");
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].cells.length; x++) {
                if (rows[y].cells[x] != null) {
                    text.append(text.length() == 0 ? "" : " ").append(x).append(',').append(y);
                }
            }
        }
        return text.toString();
    }

    private static int repaintThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RepaintThread && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    // Waits for the displayable, or for any other than the canvas when it is null.
    private Displayable waitFor(Displayable displayable) throws InterruptedException {
        // Up to 200 checks 10 ms apart, about two seconds, then the test fails.
        for (int i = 0; i < 200; i++) {
            Displayable current = BaseMidlet.getCurrentScreen();
            if (displayable == null ? current != canvas : current == displayable && current.isShown()) {
                return current;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not shown: " + displayable);
    }

    // Picks a menu entry as the phone does: by selecting its button, or by the menu's command.
    private static void choose(Form menu, String label, boolean button) throws Exception {
        // button sits in both loop conditions, so only one search runs; a label that is not found
        // falls through to the error.
        for (int i = 0; button && i < menu.size(); i++) {
            if (((StringItem) menu.get(i)).getText().equals(label)) {
                call(menu.get(i), Item.class, "select");
                return;
            }
        }
        Vector commands = (Vector) call(menu, Displayable.class, "getCommands");
        for (int i = 0; !button && i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) call(menu, Displayable.class, "getCommandListener")).commandAction(command, menu);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private static Object call(Object target, Class type, String name) throws Exception {
        // Looks up a no-argument method declared on exactly that class; setAccessible lets a
        // non-public one run.
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private Object get(String name) throws Exception {
        return field(BoardCanvas.class, name).get(canvas);
    }

    private void set(String name, Object value) throws Exception {
        field(BoardCanvas.class, name).set(canvas, value);
    }

    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
