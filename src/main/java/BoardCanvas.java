/*
 * Plays a falling-block game on a 12-column, 18-row grid at the screen's left, with score and line
 * count in a panel to its right. Each render call first applies gravity, stepping the piece down
 * once dropDelay ms have passed, then draws grid, settled cells, live piece and panel. Key presses
 * and the timed step both go through handleMove, which tests each move on a copy of the piece and
 * applies only moves that fit. When a piece can fall no further, lockPiece stores its blocks in
 * rows, clears and scores full rows and spawns the next piece, ending the game if that one already
 * collides.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BoardCanvas extends BaseCanvas {
    private Tetromino piece;
    /**
     * rows[0] is the top row; each cell is null or the Block that settled there.
     */
    private Row[] rows;
    private boolean paused = false;
    private boolean gameOver = false;
    private final Font font;
    private int fontBaseline;
    private long lastDropTime;
    private int dropDelay;
    private int cellWidth;
    private int cellHeight;
    private int boardWidth;
    private int boardHeight;
    private final int boardLeft;
    private final int boardTop;
    private final int panelWidth;
    private final int panelHeight;
    private final int panelX;
    private int panelY = 0;
    private final int centerX;
    private final int centerY;

    public BoardCanvas(Screen screen) {
        super(screen, false, true);
        super.title = Resources.strings[22];
        this.font = super.graphics.getFont();
        this.fontBaseline = this.font.getBaselinePosition();
        // A baseline of 2 px or less is not used; the font height then sets the gap between each
        // panel label and its value.
        if (this.fontBaseline <= 2) {
            this.fontBaseline = this.font.getHeight();
        }

        // For a 240x320 screen: boardWidth starts at 160, cells at 160/12 = 13 px, and 13*18 = 234
        // fits in 320, so the board is 156x234 at boardTop 43 and the panel is 84 px wide at x
        // 157.
        this.boardWidth = super.width << 1;
        this.boardWidth /= 3;
        this.boardHeight = super.height;
        this.cellWidth = this.boardWidth / 12;
        this.cellHeight = this.cellWidth;
        // When 18 cells of that size are taller than the screen, the size comes from the height
        // instead; cells stay square.
        if (this.cellHeight * 18 > this.boardHeight) {
            this.cellWidth = this.boardHeight / 18;
            this.cellHeight = this.cellWidth;
        }

        this.boardWidth = this.cellWidth * 12;
        this.boardHeight = this.cellHeight * 18;
        this.boardLeft = 0;
        this.boardTop = (super.height - this.boardHeight) / 2;
        this.panelWidth = super.width - this.boardWidth;
        this.panelHeight = this.boardHeight;
        this.panelX = this.boardWidth + 1;
        this.panelY += this.boardTop;
        this.centerX = this.boardLeft + this.cellWidth * 12 / 2;
        this.centerY = this.boardTop + this.cellHeight * 18 / 2;
    }

    public final void startGame() {
        super.startGame();
        super.score.reset(1, 0, 0);
        // A lastDropTime of 0 makes the first frame step the piece at once, then roughly every 500
        // ms.
        this.lastDropTime = 0L;
        this.dropDelay = 500;
        this.spawnPiece();
        this.rows = new Row[18];

        for(int i = 0; i < this.rows.length; ++i) {
            this.rows[i] = new Row(i, 12);
        }

    }

    public final boolean render() {
        long now;
        // The timed step is move 5, so it may lock the piece and spawn the next one before this
        // frame is drawn.
        if ((now = System.currentTimeMillis()) - this.lastDropTime > this.dropDelay) {
            this.lastDropTime = now;
            this.handleMove(5);
        }

        super.graphics.setColor(0);
        super.graphics.fillRect(0, 0, super.width, super.height);
        super.graphics.setColor(0);
        super.graphics.fillRect(this.boardLeft, this.boardTop, this.boardWidth, this.boardHeight);
        super.graphics.setColor(10066329);

        int i;
        // 13 vertical and 19 horizontal lines, one more than the cells each way, close the grid on
        // all sides.
        for(i = 0; i <= 12; ++i) {
            super.graphics.drawLine(this.boardLeft + i * this.cellWidth, this.boardTop, this.boardLeft + i * this.cellWidth, this.boardTop + this.boardHeight);
        }

        for(i = 0; i <= 18; ++i) {
            super.graphics.drawLine(this.boardLeft, this.boardTop + i * this.cellHeight, this.boardLeft + this.boardWidth, this.boardTop + i * this.cellHeight);
        }

        int row;
        int color;
        for(row = 0; row < this.rows.length; ++row) {
            for(i = 0; i < this.rows[row].cells.length; ++i) {
                if (this.rows[row].cells[i] != null) {
                    color = this.rows[row].cells[i].color;
                    super.graphics.setColor(color);
                    super.graphics.fillRect(this.boardLeft + i * this.cellWidth, this.boardTop + row * this.cellHeight, this.cellWidth, this.cellHeight);
                }
            }
        }

        for(i = 0; i < this.piece.blocks.length; ++i) {
            color = this.piece.blocks[i].color;
            int x = this.piece.blocks[i].x;
            int y = this.piece.blocks[i].y;
            super.graphics.setColor(color);
            super.graphics.fillRect(this.boardLeft + x * this.cellWidth, this.boardTop + y * this.cellHeight, this.cellWidth, this.cellHeight);
        }

        // Each value is drawn 10 px in and one fontBaseline below its label; the line-count pair
        // sits 40 px below the score pair.
        super.graphics.setColor(0);
        super.graphics.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        super.graphics.setColor(Resources.textColor);
        super.graphics.drawString(Resources.strings[25], this.panelX, this.panelY, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString(String.valueOf(super.score.getScore()), this.panelX + 10, this.panelY + this.fontBaseline, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString(Resources.strings[26], this.panelX, this.panelY + 40, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString(String.valueOf(super.score.getLines()), this.panelX + 10, this.panelY + 40 + this.fontBaseline, Graphics.TOP | Graphics.LEFT);
        return true;
    }

    public final void keyPressed(int keyCode) {
        // Game actions come first: up rotates forward and down backward through the rotations,
        // left and right move, fire drops. Keys with no game action use the number pad: 1 and 3
        // rotate, 4 and 6 move, 5 steps down, 7 drops; other keys go to the screen.
        switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
                this.handleMove(1);
                return;
            case Canvas.LEFT:
                this.handleMove(3);
                return;
            case Canvas.RIGHT:
                this.handleMove(4);
                return;
            case Canvas.DOWN:
                this.handleMove(2);
                return;
            case Canvas.FIRE:
                this.handleMove(6);
                return;
            default:
                switch(keyCode) {
                    case Canvas.KEY_NUM1:
                        this.handleMove(1);
                        return;
                    case Canvas.KEY_NUM3:
                        this.handleMove(2);
                        return;
                    case Canvas.KEY_NUM4:
                        this.handleMove(3);
                        return;
                    case Canvas.KEY_NUM5:
                        this.handleMove(5);
                        return;
                    case Canvas.KEY_NUM6:
                        this.handleMove(4);
                        return;
                    case Canvas.KEY_NUM7:
                        this.handleMove(6);
                        return;
                    default:
                        super.screen.handleOtherKey();
                }
        }
    }

    // 1/2 rotate, 3/4 move left/right, 5 step down, 6 drop.
    private synchronized void handleMove(int move) {
        // synchronized keeps key presses and the timed step in render from changing the piece at
        // the same time. A blocked move changes nothing, except that a blocked move 5 locks the
        // piece; move 6 locks at once, and lockPiece drops it first. Other values do nothing.
        Tetromino moved = this.piece.copy();
        if (move == 1) {
            moved.rotate(true);
            if (!this.collides(moved)) {
                this.piece.rotate(true);
            }

        } else if (move == 2) {
            moved.rotate(false);
            if (!this.collides(moved)) {
                this.piece.rotate(false);
            }

        } else if (move == 3) {
            moved.moveLeft();
            if (!this.collides(moved)) {
                this.piece.moveLeft();
            }

        } else if (move == 4) {
            moved.moveRight();
            if (!this.collides(moved)) {
                this.piece.moveRight();
            }

        } else if (move == 5) {
            moved.moveDown();
            if (!this.collides(moved)) {
                this.piece.moveDown();
            } else {
                this.lockPiece();
            }

        } else {
            if (move == 6) {
                this.lockPiece();
            }

        }
    }

    private void lockPiece() {
        // After a blocked move 5 this is one step; after move 6 it is a full drop.
        while(!this.collides(this.piece)) {
            this.piece.moveDown();
        }

        // The piece now overlaps; its blocks are stored one row above.
        for(int i = 0; i < this.piece.blocks.length; ++i) {
            int x = this.piece.blocks[i].x;
            int y;
            // A block in row 0 or less has no row above it on the board, and storing ends at the
            // first such block.
            if ((y = this.piece.blocks[i].y) <= 0) {
                break;
            }

            this.rows[y - 1].cells[x] = this.piece.blocks[i];
        }

        int cleared = 0;

        for(int row = 0; row < this.rows.length; ++row) {
            boolean hasGap = false;

            int col;
            for(col = 0; col < this.rows[row].cells.length; ++col) {
                if (this.rows[row].cells[col] == null) {
                    hasGap = true;
                    break;
                }
            }

            if (!hasGap) {
                // Shifts every row above the full one down by one and puts a new empty row on top.
                // Rows scanned before stay non-full, so the scan goes on downward and several rows
                // can clear in one lock.
                for(col = row; col > 0; --col) {
                    this.rows[col] = this.rows[col - 1];
                }

                this.rows[0] = new Row(0, 12);
                ++cleared;
            }
        }

        super.score.addLines(cleared);
        // Points by rows cleared at once: 1 gives 40, 2 gives 100, 3 gives 300, 4 gives 1200, and
        // none gives nothing.
        switch(cleared) {
            case 1:
                super.score.addScore(40);
                break;
            case 2:
                super.score.addScore(100);
                break;
            case 3:
                super.score.addScore(300);
                break;
            case 4:
                super.score.addScore(1200);
        }

        this.spawnPiece();
        // The game ends when the new piece already overlaps settled cells where it appears.
        if (this.collides(this.piece)) {
            super.screen.onGameOver();
        }

    }

    private void spawnPiece() {
        // Type 0 to 6; reset places its mask at column 4 of the top row.
        this.piece = new Tetromino(BaseMidlet.randomType(7));
        this.piece.reset(4, 0);
    }

    private boolean collides(Tetromino piece) {
        for(int i = 0; i < piece.blocks.length; ++i) {
            int y = piece.blocks[i].y;
            int x = piece.blocks[i].x;
            // Bounds are checked before rows is indexed, so a block below row 17 or outside
            // columns 0 to 11 counts as a collision instead of an index error.
            if (y >= 18) {
                return true;
            }

            if (x < 0 || x >= 12) {
                return true;
            }

            if (this.rows[y].cells[x] != null) {
                return true;
            }
        }

        return false;
    }
}
