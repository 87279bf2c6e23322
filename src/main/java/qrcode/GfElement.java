package qrcode;

/**
 * Element of GF(256) with the QR code polynomial x^8 + x^4 + x^3 + x^2 + 1, held as the exponent of
 * the generator a (value = a^exponent); the exponent -1 stands for zero. Results are written into
 * this element, which may also be one of the operands.
 */
public class GfElement {
	static final int[] EXP = new int[255];
	static final int[] LOG = new int[256];

	static {
		int value = 1;
		for (int i = 0; i < 255; i++) {
			EXP[i] = value;
			LOG[value] = i;
			value <<= 1;
			if (value >= 256) {
				// Past 8 bits, 0x11d reduces by the field polynomial. The 255 steps fill every
				// nonzero value once, and LOG[0] is never used.
				value ^= 0x11d;
			}
		}
	}

	int exponent;

	/**
	 * Zero.
	 */
	public GfElement() {
		exponent = -1;
	}

	/**
	 * a^exponent, so new GfElement(0) is one.
	 */
	public GfElement(int exponent) {
		setExponent(exponent);
	}

	public void set(GfElement e) {
		exponent = e.exponent;
	}

	/**
	 * Sets the element from its byte value 0..255.
	 */
	public void setValue(int value) {
		// value must be 0..255, or LOG throws.
		exponent = value == 0 ? -1 : LOG[value];
	}

	public int getValue() {
		return exponent < 0 ? 0 : EXP[exponent];
	}

	/**
	 * A negative exponent gives zero; others are taken modulo 255.
	 */
	public void setExponent(int exponent) {
		this.exponent = exponent < 0 ? -1 : exponent % 255;
	}

	public int getExponent() {
		return exponent;
	}

	public void add(GfElement a, GfElement b) {
		setValue(a.getValue() ^ b.getValue());
	}

	public void multiply(GfElement a, GfElement b) {
		if (a.exponent < 0 || b.exponent < 0) {
			exponent = -1;
		} else {
			// a^255 = 1, so exponents add modulo 255: a^200 times a^100 is a^45.
			exponent = (a.exponent + b.exponent) % 255;
		}
	}

	/**
	 * The inverse of a; zero stays zero.
	 */
	public void setInverse(GfElement a) {
		// One (exponent 0) is its own inverse.
		exponent = a.exponent < 0 ? -1 : (255 - a.exponent) % 255;
	}
}
