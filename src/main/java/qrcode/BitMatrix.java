package qrcode;

/**
 * Module grid of one QR code symbol: 17 + 4 * version modules on each side, 1 for a dark module
 * and 0 for a light one. x is the column and y the row.
 */
public class BitMatrix {
	int version;
	int dimension;
	int[] bits;

	public BitMatrix(int version) {
		this.version = version;
		// Version 1 gives 21 modules a side, and version 40 gives 177.
		this.dimension = 17 + version * 4;
		this.bits = new int[dimension * dimension];
	}

	/**
	 * Number of modules on each side.
	 */
	public int getWidth() {
		return dimension;
	}

	/**
	 * Number of modules on each side.
	 */
	public int getHeight() {
		return dimension;
	}

	/**
	 * Number of modules on each side.
	 */
	public int getDimension() {
		return dimension;
	}

	public int get(int x, int y) {
		// The grid is row-major. x is not checked, so x equal to the width reaches the first
		// module of the next row.
		return bits[x + y * dimension];
	}

	public void set(int x, int y, int value) {
		bits[x + y * dimension] = value;
	}
}
