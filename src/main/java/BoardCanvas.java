import javax.microedition.lcdui.Font;

/**
 * The board is 12 columns by 18 rows, with rows[0] at the top.
 */
public final class BoardCanvas extends BaseCanvas {
    private Tetromino board;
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
        if (this.fontBaseline <= 2) {
            this.fontBaseline = this.font.getHeight();
        }

        // The board takes two-thirds of the width with square cells, shrunk to fit the height. For
        // 240x200, the cell is 160/12 = 13, but 13*18 = 234 > 200, so it becomes 200/18 = 11. That
        // gives a 132x198 board at top 1.
        this.boardWidth = super.width << 1;
        this.boardWidth /= 3;
        this.boardHeight = super.height;
        this.cellWidth = this.boardWidth / 12;
        this.cellHeight = this.cellWidth;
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
        // Gravity runs on the render thread, stepping down once more than dropDelay ms have
        // passed. handleMove is synchronized because keys arrive on another thread.
        if ((now = System.currentTimeMillis()) - this.lastDropTime > this.dropDelay) {
            this.lastDropTime = now;
            this.handleMove(5);
        }

        BoardCanvas canvas = this;
        super.graphics.setColor(0);
        ((BaseCanvas)canvas).graphics.fillRect(0, 0, ((BaseCanvas)canvas).width, ((BaseCanvas)canvas).height);
        ((BaseCanvas)canvas).graphics.setColor(0);
        ((BaseCanvas)canvas).graphics.fillRect(canvas.boardLeft, canvas.boardTop, canvas.boardWidth, canvas.boardHeight);
        ((BaseCanvas)canvas).graphics.setColor(10066329);

        int i;
        for(i = 0; i <= 12; ++i) {
            ((BaseCanvas)canvas).graphics.drawLine(canvas.boardLeft + i * canvas.cellWidth, canvas.boardTop, canvas.boardLeft + i * canvas.cellWidth, canvas.boardTop + canvas.boardHeight);
        }

        for(i = 0; i <= 18; ++i) {
            ((BaseCanvas)canvas).graphics.drawLine(canvas.boardLeft, canvas.boardTop + i * canvas.cellHeight, canvas.boardLeft + canvas.boardWidth, canvas.boardTop + i * canvas.cellHeight);
        }

        int row;
        int color;
        for(row = 0; row < canvas.rows.length; ++row) {
            for(i = 0; i < canvas.rows[row].cells.length; ++i) {
                if (canvas.rows[row].cells[i] != null) {
                    color = canvas.rows[row].cells[i].color;
                    ((BaseCanvas)canvas).graphics.setColor(color);
                    ((BaseCanvas)canvas).graphics.fillRect(canvas.boardLeft + i * canvas.cellWidth, canvas.boardTop + row * canvas.cellHeight, canvas.cellWidth, canvas.cellHeight);
                }
            }
        }

        // The falling piece is drawn over the locked cells.
        for(i = 0; i < canvas.board.blocks.length; ++i) {
            color = canvas.board.blocks[i].color;
            int x = canvas.board.blocks[i].x;
            int y = canvas.board.blocks[i].y;
            ((BaseCanvas)canvas).graphics.setColor(color);
            ((BaseCanvas)canvas).graphics.fillRect(canvas.boardLeft + x * canvas.cellWidth, canvas.boardTop + y * canvas.cellHeight, canvas.cellWidth, canvas.cellHeight);
        }

        ((BaseCanvas)canvas).graphics.setColor(0);
        ((BaseCanvas)canvas).graphics.fillRect(canvas.panelX, canvas.panelY, canvas.panelWidth, canvas.panelHeight);
        ((BaseCanvas)canvas).graphics.setColor(Resources.textColor);
        ((BaseCanvas)canvas).graphics.drawString(Resources.strings[25], canvas.panelX, canvas.panelY, 20);
        ((BaseCanvas)canvas).graphics.drawString(String.valueOf(((BaseCanvas)canvas).score.getScore()), canvas.panelX + 10, canvas.panelY + canvas.fontBaseline, 20);
        ((BaseCanvas)canvas).graphics.drawString(Resources.strings[26], canvas.panelX, canvas.panelY + 40, 20);
        ((BaseCanvas)canvas).graphics.drawString(String.valueOf(((BaseCanvas)canvas).score.getLines()), canvas.panelX + 10, canvas.panelY + 40 + canvas.fontBaseline, 20);
        return true;
    }

    public final void keyPressed(int keyCode) {
        // Canvas game actions are UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8. They are checked
        // first, so a key mapped to an action never reaches the digit codes.
        switch(this.getGameAction(keyCode)) {
            case 1:
                this.handleMove(1);
                return;
            case 2:
                this.handleMove(3);
                return;
            case 5:
                this.handleMove(4);
                return;
            case 6:
                this.handleMove(2);
                return;
            case 8:
                this.handleMove(6);
                return;
            default:
                // 49 to 55 are keys '1' to '7'.
                switch(keyCode) {
                    case 49:
                        this.handleMove(1);
                        return;
                    case 51:
                        this.handleMove(2);
                        return;
                    case 52:
                        this.handleMove(3);
                        return;
                    case 53:
                        this.handleMove(5);
                        return;
                    case 54:
                        this.handleMove(4);
                        return;
                    case 55:
                        this.handleMove(6);
                        return;
                    default:
                        super.screen.handleOtherKey();
                }
        }
    }

    // 1/2 rotate, 3/4 move left/right, 5 step down, 6 drop.
    private synchronized void handleMove(int move) {
        // Each move is tried on a copy and applied only if the copy fits, so the live piece never
        // overlaps outside lockPiece.
        Tetromino moved = this.board.copy();
        if (move == 1) {
            moved.rotate(true);
            if (!this.collides(moved)) {
                this.board.rotate(true);
            }

        } else if (move == 2) {
            moved.rotate(false);
            if (!this.collides(moved)) {
                this.board.rotate(false);
            }

        } else if (move == 3) {
            moved.moveLeft();
            if (!this.collides(moved)) {
                this.board.moveLeft();
            }

        } else if (move == 4) {
            moved.moveRight();
            if (!this.collides(moved)) {
                this.board.moveRight();
            }

        } else if (move == 5) {
            moved.moveDown();
            if (!this.collides(moved)) {
                this.board.moveDown();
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
        BoardCanvas canvas;
        // Also serves as the hard drop for move 6. It always ends because y >= 18 counts as a
        // collision.
        while(!this.collides(this.board)) {
            this.board.moveDown();
        }

        // The piece now overlaps; its blocks are stored one row above.
        Tetromino piece = this.board;
        canvas = this;

        for(int i = 0; i < piece.blocks.length; ++i) {
            int x = piece.blocks[i].x;
            int y;
            if ((y = piece.blocks[i].y) <= 0) {
                break;
            }

            // The piece's own Block objects go into the grid. spawnPiece then replaces the piece,
            // so they never move again.
            canvas.rows[y - 1].cells[x] = piece.blocks[i];
        }

        canvas = this;
        int cleared = 0;

        // Rows are scanned top to bottom. A clear shifts only rows already checked, so no full row
        // is skipped.
        for(int row = 0; row < canvas.rows.length; ++row) {
            boolean hasGap = false;

            int col;
            for(col = 0; col < canvas.rows[row].cells.length; ++col) {
                if (canvas.rows[row].cells[col] == null) {
                    hasGap = true;
                    break;
                }
            }

            if (!hasGap) {
                for(col = row; col > 0; --col) {
                    canvas.rows[col] = canvas.rows[col - 1];
                }

                canvas.rows[0] = new Row(0, 12);
                ++cleared;
            }
        }

        ((BaseCanvas)canvas).score.addLines(cleared);
        // Clearing one to four lines scores 40, 100, 300 or 1200. Zero lines scores nothing.
        switch(cleared) {
            case 1:
                ((BaseCanvas)canvas).score.addScore(40);
                break;
            case 2:
                ((BaseCanvas)canvas).score.addScore(100);
                break;
            case 3:
                ((BaseCanvas)canvas).score.addScore(300);
                break;
            case 4:
                ((BaseCanvas)canvas).score.addScore(1200);
        }

        this.spawnPiece();
        // If a new piece overlaps at spawn, the game is over.
        if (this.collides(this.board)) {
            super.screen.onGameOver();
        }

    }

    private void spawnPiece() {
        this.board = new Tetromino(BaseMidlet.randomType(7));
        this.board.reset(4, 0);
    }

    private boolean collides(Tetromino piece) {
        for(int i = 0; i < piece.blocks.length; ++i) {
            int y = piece.blocks[i].y;
            int x = piece.blocks[i].x;
            // No negative-row check is needed because offsetY starts at 0 and only increases.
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
