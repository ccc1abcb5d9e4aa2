/**
 * One cell of a piece or of the board, in board columns and rows.
 */
public final class Block {
    public int color;
    public int x;
    public int y;

    public Block(int color, int x, int y) {
        this.color = color;
        this.x = x;
        this.y = y;
    }
}
