import java.util.Vector;

/**
 * One side's units (Figure) and the map cells they hold. Units enter only through
 * GameCanvas.addPiece; add marks the cell a unit stands on.
 */
public final class Grid extends Vector {
	/** True for the side the computer plays. */
	public boolean enemySide;
	/** Indexed [row][col]. */
	public boolean[][] occupied;

	public Grid(boolean enemySide, int rows, int cols) {
		this.enemySide = enemySide;
		clearOccupancy(rows, cols);
	}

	public void clearOccupancy(int rows, int cols) {
		this.occupied = new boolean[rows][cols];
	}

	public void add(Figure figure) {
		addElement(figure);
		this.occupied[figure.row][figure.col] = true;
	}
}
