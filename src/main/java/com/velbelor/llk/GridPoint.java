/*
 * A row and column pair that names one board cell.
 */
package com.velbelor.llk;

/**
 * A cell of the board: row and col index GameView.grid, and (-1, -1) means no cell.
 */
public class GridPoint {
	public int row;

	public int col;

	public GridPoint(int row, int col) {
		this.row = row;
		this.col = col;
	}
}
