/**
 * One board row, with a cell for each column; an empty cell is null.
 */
public final class Row {
    public Block[] cells;

    public Row(int index, int width) {
        this.cells = new Block[width];
    }
}
