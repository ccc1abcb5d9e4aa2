/**
 * Models one falling piece as four blocks on the board grid. updateBlocks scans the 4x4 mask for
 * the current type and rotation row by row and sets each block to mask column plus offsetX and
 * mask row plus offsetY; for type 0 at offset (4,0) the blocks land at (5,0), (6,0), (5,1), (6,1).
 * Every move or rotate changes offset or rotation, then recomputes the blocks. Rotation wraps over
 * the type's mask count, 1, 2 or 4. copy builds a separate piece with fresh blocks so callers can
 * test a move without touching this one.
 */
public final class Tetromino {
    private static int[] pieceColors = {255, 16711680, 13421568, 13382655, 16750899, 65280, 52428};
    // Indexed by [type][rotation][row][column]; 1 marks an occupied cell.
    private final int[][][][] shapes = new int[][][][]{
        new int[][][]{{{0, 1, 1, 0}, {0, 1, 1, 0}, new int[4], new int[4]}},
        new int[][][]{{{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}}, {{1, 1, 1, 1}, new int[4], new int[4], new int[4]}},
        new int[][][]{{{0, 0, 1, 0}, {0, 1, 1, 1}, new int[4], new int[4]}, {{0, 0, 1, 0}, {0, 1, 1, 0}, {0, 0, 1, 0}, new int[4]}, {{0, 1, 1, 1}, {0, 0, 1, 0}, new int[4], new int[4]}, {{0, 0, 1, 0}, {0, 0, 1, 1}, {0, 0, 1, 0}, new int[4]}},
        new int[][][]{{{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 1, 0}, new int[4]}, {{0, 0, 0, 1}, {0, 1, 1, 1}, new int[4], new int[4]}, {{0, 1, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, new int[4]}, {{0, 1, 1, 1}, {0, 1, 0, 0}, new int[4], new int[4]}},
        new int[][][]{{{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 1, 1, 0}, new int[4]}, {{0, 1, 1, 1}, {0, 0, 0, 1}, new int[4], new int[4]}, {{0, 1, 1, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, new int[4]}, {{0, 1, 0, 0}, {0, 1, 1, 1}, new int[4], new int[4]}},
        new int[][][]{{{0, 0, 1, 0}, {0, 1, 1, 0}, {0, 1, 0, 0}, new int[4]}, {{0, 1, 1, 0}, {0, 0, 1, 1}, new int[4], new int[4]}},
        new int[][][]{{{0, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 1, 0}, new int[4]}, {{0, 0, 1, 1}, {0, 1, 1, 0}, new int[4], new int[4]}}};
    private int type;
    private int rotation;
    private int offsetX;
    private int offsetY;
    public Block[] blocks;

    public Tetromino(int type) {
        if (type < 0 || type > 6) {
            System.err.println(new StringBuffer("Invalid Type: ").append(type).toString());
        }

        this.type = type;
        this.rotation = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.blocks = new Block[4];

        for(int i = 0; i < 4; ++i) {
            this.blocks[i] = new Block(pieceColors[type], 0, 0);
        }

        this.updateBlocks();
    }

    public final void rotate(boolean clockwise) {
        int rotationCount = this.shapes[this.type].length;
        if (clockwise) {
            ++this.rotation;
            if (this.rotation >= rotationCount) {
                this.rotation = 0;
            }
        } else {
            --this.rotation;
            if (this.rotation < 0) {
                this.rotation = rotationCount - 1;
            }
        }

        this.updateBlocks();
    }

    public final void moveDown() {
        ++this.offsetY;
        this.updateBlocks();
    }

    public final void moveLeft() {
        --this.offsetX;
        this.updateBlocks();
    }

    public final void moveRight() {
        ++this.offsetX;
        this.updateBlocks();
    }

    public final void reset(int x, int y) {
        this.offsetX = 4;
        this.offsetY = 0;
        this.updateBlocks();
    }

    private void updateBlocks() {
        int count = 0;

        scan:
        for(int row = 0; row < 4; ++row) {
            for(int col = 0; col < 4; ++col) {
                if (this.shapes[this.type][this.rotation][row][col] == 1) {
                    if (count == this.blocks.length) {
                        break scan;
                    }

                    Block block = this.blocks[count];
                    block.x = this.offsetX + col;
                    block.y = this.offsetY + row;
                    ++count;
                }
            }
        }

    }

    public final Tetromino copy() {
        Tetromino copy = new Tetromino(this.type);
        copy.offsetX = this.offsetX;
        copy.offsetY = this.offsetY;
        copy.rotation = this.rotation;

        for(int i = 0; i < this.blocks.length; ++i) {
            copy.blocks[i] = new Block(this.blocks[i].color, this.blocks[i].x, this.blocks[i].y);
        }

        return copy;
    }
}
