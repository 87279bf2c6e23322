package qrcode;

/**
 * Bounding box of one filled region of the image, with the fill color of the region and the
 * center of the box.
 */
public class Bounds {
	public int color;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int centerX;
	public int centerY;

	public Bounds() {
	}

	/**
	 * Takes y before x.
	 */
	public Bounds(int color, int minY, int minX, int maxY, int maxX) {
		this.color = color;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		update();
	}

	/**
	 * This takes x before y, unlike the constructor, and leaves the center as it was until update
	 * runs.
	 */
	public void reset(int color, int minX, int minY, int maxX, int maxY) {
		this.color = color;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * Recomputes the center from the box.
	 */
	public void update() {
		// Division truncates: minX 3 and maxX 8 give centerX 5.
		centerX = (minX + maxX) / 2;
		centerY = (minY + maxY) / 2;
	}
}
