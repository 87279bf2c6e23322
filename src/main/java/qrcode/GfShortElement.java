package qrcode;

/**
 * Element of GF(16) for the BCH code of the format information, held as the exponent of the
 * generator a (value = a^exponent); the exponent -1 stands for zero. The field polynomial is
 * x^4 + x^3 + 1, the reciprocal of the x^4 + x + 1 of the standard, because the decoder puts the
 * first format bit at x^0. Results are written into this element, which may also be one of the
 * operands.
 */
public class GfShortElement {
	static final int[] EXP = new int[15];
	static final int[] LOG = new int[16];

	static {
		int value = 1;
		for (int i = 0; i < 15; i++) {
			EXP[i] = value;
			LOG[value] = i;
			value <<= 1;
			if (value >= 16) {
				// Past 4 bits, 0x19 reduces by x^4 + x^3 + 1. The 15 steps fill all nonzero
				// values.
				value ^= 0x19;
			}
		}
	}

	int exponent;

	/**
	 * Zero.
	 */
	public GfShortElement() {
		exponent = -1;
	}

	public void set(GfShortElement e) {
		exponent = e.exponent;
	}

	/**
	 * A negative exponent gives zero; others are taken modulo 15.
	 */
	public void setExponent(int exponent) {
		this.exponent = exponent < 0 ? -1 : exponent % 15;
	}

	public int getExponent() {
		return exponent;
	}

	public void add(GfShortElement a, GfShortElement b) {
		int value = (a.exponent < 0 ? 0 : EXP[a.exponent]) ^ (b.exponent < 0 ? 0 : EXP[b.exponent]);
		// Addition is the XOR of the values, taken back to an exponent through LOG.
		exponent = value == 0 ? -1 : LOG[value];
	}

	public void multiply(GfShortElement a, GfShortElement b) {
		if (a.exponent < 0 || b.exponent < 0) {
			exponent = -1;
		} else {
			// a^15 = 1, so exponents 10 and 9 give a^4.
			exponent = (a.exponent + b.exponent) % 15;
		}
	}
}
