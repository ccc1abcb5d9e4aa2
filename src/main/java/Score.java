/**
 * The level, score and cleared lines of the current game.
 */
public final class Score {
    private int level;
    private int score;
    private int lines;

    /**
     * Sets all three values at once, dropping what the last game had.
     */
    public final void reset(int level, int score, int lines) {
        this.level = level;
        this.score = score;
        this.lines = lines;
    }

    public final int getScore() {
        return this.score;
    }

    public final int getLines() {
        return this.lines;
    }

    /**
     * Both adders add the argument as given, with no limit or sign check.
     */
    public final void addScore(int points) {
        this.score += points;
    }

    public final void addLines(int count) {
        this.lines += count;
    }
}
