/*
 * Decodes a sampled QR symbol grid into text, for versions 1 to 10, by chaining steps through
 * shared fields. decode derives the version from the grid width. readFormatInfo corrects the
 * format bits to get the error-correction level and mask pattern. applyMask unmasks the grid and
 * markFunctionPatterns flags modules that carry no data. readCodewords walks the remaining modules
 * into codewords, splitDataBlocks de-interleaves and corrects them block by block, and
 * decodeSegments parses the data codewords into text. Each step reads fields set by the one before
 * it, so the call order in decode must be kept.
 */
package qrcode;

public class QrDecoder {
	/**
	 * Decoded text; decode resets it to empty and decodeSegments appends each segment to it.
	 */
	String text;
	/**
	 * Raw codewords in module reading order, filled by readCodewords.
	 */
	int [] codewords;
	/**
	 * Corrected data codewords of all blocks, concatenated block after block by splitDataBlocks.
	 */
	int [] datacodewords;
	/**
	 * Two-bit level index from the format bits; splitDataBlocks logs index 0 to 3 as M, L, H, Q.
	 */
	int ecLevel;
	int version;
	/**
	 * Read cursor for readBits, counted in bits from the start of the array; decodeSegments resets
	 * it to zero.
	 */
	int bitPosition;
	/**
	 * Three-bit value from the format bits that selects the formula in applyMask.
	 */
	int maskPattern;
	BitMatrix matrix;
	/**
	 * XORed bit by bit with the reversed first format copy before the format bits are corrected.
	 */
	static final int []formatMask={1,0,1,0,1,0,0,0,0,0,1,0,0,1,0};

	/**
	 * Reads count bits most-significant first from bitPosition onward, advances the cursor and
	 * returns them as an int. For example, with bytes {0xA5} and the cursor at 0, reading 4 bits
	 * gives 1010, which is 10, and leaves the cursor at 4.
	 */
	int readBits(int[] bytes, int count) {

		// Clamps the read at the end of the array, so reads past the end return fewer bits, or 0
		// once the cursor is already at the end.
		if ((bitPosition + count) > bytes.length * 8) {
			count = bytes.length * 8 - bitPosition;
		}
		int res = 0;
		int mask;
		for (int i = 0; i < count; i++) {
			// Stream bit 0 is bit 7 of byte 0, so the shift within the byte counts down from 7.
			mask = (7 - (bitPosition & 7));
			res = (res << 1) + ((bytes[bitPosition >> 3] & (1 << mask)) >> mask);
			bitPosition++;
		}
		return res;
	}

	/**
	 * Gaussian elimination over the field on the err-by-err matrix whose entry (i, j) is
	 * synd[i+j]. It multiplies the pivots together and returns the determinant's value, or 0 when
	 * the matrix is singular. synd must hold at least 2*err-1 elements. correctBlock calls it with
	 * decreasing sizes to find how many errors are present.
	 */
	int syndromeDeterminant(GfElement[] synd, int err) {

		GfElement determinant = new GfElement(0);
		GfElement div_val = new GfElement();
		GfElement tmp_val = new GfElement();
		// Marks rows still available as pivots (1); a row is cleared to 0 once it has served as a
		// pivot.
		int[] targeted = new int[err];
		GfElement[][] rows = new GfElement[err][err];
		for (int i = 0; i < err; i++) {
			targeted[i] = 1;
			for (int j = 0; j < err; j++) {
				rows[i][j] = new GfElement();
				rows[i][j].set(synd[j + i]);
			}
		}
		// For each column, the first still-available row with a non-zero entry (exponent of 0 or
		// more) becomes the pivot.
		for (int i = 0; i < err; i++) {
			int j;
			for (j = 0; j < err; j++) {
				if (targeted[j] != 1) {
					continue;
				}
				if (rows[j][i].getExponent() >= 0)
					break;
			}
			// No available row has a non-zero entry in this column, so the matrix is singular.
			if (j == err) {
				return 0;
			}
			determinant.multiply(determinant, rows[j][i]);
			// Scaling the pivot row by the inverse of its pivot makes the pivot one; columns left
			// of i are already zero, so the scaling starts at column i.
			div_val.setInverse(rows[j][i]);

			for (int k = i; k < err; k++) {
				rows[j][k].multiply(rows[j][k], div_val);
			}
			// Clears column i in every other available row by adding the pivot row times that
			// row's entry.
			for (int k = 0; k < err; k++) {
				if (k == j) {
					continue;
				}
				if (targeted[k] != 1) {
					continue;
				}
				if (rows[k][i].getExponent() < 0) {
					continue;
				}
				tmp_val.set(rows[k][i]);

				for (int l = i; l < err; l++) {
					div_val.multiply(tmp_val, rows[j][l]);
					rows[k][l].add(rows[k][l], div_val);
				}
			}
			targeted[j] = 0;
		}
		return determinant.getValue();
	}

	public String getText() {
		return text;
	}

	/**
	 * Collects the codewords by walking column pairs from the bottom-right module, first upward
	 * and then downward, reading the right module before the left. Every module read is marked in
	 * functionPatterns so that the next bit moves past it. functionPatterns is therefore changed
	 * in place and must hold the function-pattern marks before the call.
	 */
	void readCodewords(BitMatrix functionPatterns, BitMatrix maskDecoded) {
		// Total codewords per version, indexed by version-1; a version outside 1 to 40 indexes
		// past the table.
		int[] sizeTable = { 26, 44, 70, 100, 134, 172, 196, 242, 292, 346, 404, 466, 532,
				581, 655, 733, 815, 901, 991, 1085, 1156, 1258, 1364, 1474, 1588, 1706, 1828,
				1921, 2051, 2185, 2323, 2465, 2611, 2761, 2876, 3034, 3196, 3362, 3532, 3706 };
		codewords = new int[sizeTable[version - 1]];
		// The grid is 17+4*version modules wide, so this is the last row and column.
		int ptn_x = 16 + version * 4, ptn_y = 16 + version * 4;
		boolean ptn_y_inc = true;
		boolean ptn_x_move = true;
		for (int i = 0; i < codewords.length; i++) {
			for (int j = 0; j < 8; j++) {
				// Moves until an unmarked module is found, which also steps over function patterns
				// and modules already read.
				while (functionPatterns.get(ptn_x, ptn_y) != 0) {
					// Column 6 is stepped over entirely, so the pairs left of it line up one
					// column further left.
					if (ptn_x == 6) {
						ptn_x--;
					}
					if (ptn_x_move == true) {
						ptn_x--;
						ptn_x_move = false;
						continue;
					}
					ptn_x_move = true;

					// Returns to the right column one row further along; at the top or bottom edge
					// it moves to the next pair on the left and reverses direction.
					if (ptn_y_inc == true) {
						if (ptn_y == 0) {
							ptn_x--;
							ptn_y_inc = false;
						} else {
							ptn_x++;
							ptn_y--;
						}
					} else {
						if (ptn_y == 16 + version * 4) {
							ptn_x--;
							ptn_y_inc = true;
						} else {
							ptn_x++;
							ptn_y++;
						}
					}
				}
				functionPatterns.set(ptn_x, ptn_y, 1);

				// The first module read for a codeword supplies bit 7, the last bit 0.
				codewords[i] |= maskDecoded.get(ptn_x, ptn_y) != 0 ? 1 << (7 - j) : 0;
			}
		}

	}

	
	/**
	 * Corrects the errors of one block in place; false when the block still has errors afterwards
	 * (more than it can correct).
	 */
	boolean correctBlock(int[] data, int dataCount, int ecb, int err) {

		GfElement[] synd = new GfElement[ecb];
		for (int i = 0; i < synd.length; i++) {
			synd[i] = new GfElement();
		}

		GfElement[] sigma = new GfElement[err];
		for (int i = 0; i < sigma.length; i++) {
			sigma[i] = new GfElement();
		}
		GfElement out_sum = new GfElement();
		GfElement comp = new GfElement();
		int res;
		int size = data.length;
		// Zero syndromes mean no errors, and the block is left unchanged.
		int syndCount = syndromes(data, synd);
		if(syndCount==0)//No syndromes 
			return true;
		// The error count is the largest s up to err for which the s-by-s syndrome matrix is
		// non-singular.
		int s = err;
		while (s > 0) {
			res = syndromeDeterminant(synd, s);
			if (res == 0)
				s--;
			else
				break;
		}
		int ecc = s;
		QrDetector.log("error num:"+ecc);
		// Syndromes are non-zero but no size gives a non-singular matrix, so the block cannot be
		// corrected.
		if (ecc == 0)
			return false;
		
		// Augmented system with rows synd[i..i+ecc], whose last column is synd[i+ecc]; solving it
		// gives the error locator coefficients. ecb must be at least 2*ecc, which errc = ecb/2
		// keeps.
		GfElement[][] ql=new GfElement[ecc][ecc+1];
		int[] posError=new int[ecc];
		for (int i = 0; i < ecc; i++) {
			for (int j = 0; j <=ecc; j++) {
				ql[i][j]=new GfElement();
				ql[i][j].set(synd[j + i]);
			}
		}

		for (int i = 0; i < ecc; i++) {
			eliminate(ql, i);
		}
		// After elimination each row has a single non-zero coefficient column j, and its
		// right-hand side is that coefficient, stored in reverse order in sigma.
		for (int i = 0; i < ecc; i++) {

			for (int j = 0; j < ecc; j++) {
				if(ql[i][j].getExponent()!=-1){
					sigma[ecc-1-j].set(ql[i][ecc]);
				}
			}
		}
		int posIdx=0;
		for (int f = 0; f < size; f++) {
			// Evaluates x^ecc plus the sigma terms at the power with exponent f. Index f counts
			// from the end of data, matching how syndromes weights data[size-1-f].
			out_sum.setExponent(f * ecc);
			// a zero of the error locator polynomial marks an error position
			for (int k = ecc-1; k >=1; k--) {
				comp.setExponent(f * k);
				comp.multiply(comp, sigma[ecc-1-k]);
				out_sum.add(out_sum, comp);
			}
			out_sum.add(out_sum,sigma[ecc-1]);
			if(out_sum.getExponent()<0){
				posError[posIdx]=size-1-f;
				// Reuses ql for a second system: column posIdx holds the powers for the found
				// position, and row posIdx's right side is synd[posIdx]. Solving it yields the
				// error values.
				for (int j = 0; j < ecc; j++) {
					ql[j][posIdx].setExponent(f * j);
				}			
				ql[posIdx][ecc].set(synd[posIdx]);
				posIdx++;
			}
		}
		
		for (int i = 0; i < ecc; i++) {
			eliminate(ql, i);
		}
		//posIdx当たったエラー位置　
		for (int i = 0; i < ecc; i++) {
			// A row whose coefficient at column j has exponent 0 carries the error value of
			// position j in its last column; XOR removes it from the codeword.
			for (int j = 0; j < ecc; j++) {
				if(ql[i][j].getExponent()==0)
					data[posError[j]]=data[posError[j]]^ql[i][ecc].getValue();
			}
		}
		// Syndromes left after the correction: the errors were more than the block can correct.
		for (int k = 0; k < ecb; k++) {
			// Resets every syndrome to zero, because syndromes adds onto existing values.
			synd[k].setExponent(-1);
		}
		return syndromes(data, synd) == 0;
	}

	/**
	 * Adds the syndromes of data to synd (which start at zero) and returns how many are non-zero.
	 */
	int syndromes(int[] data, GfElement[] synd) {
		GfElement out_sum = new GfElement();
		GfElement comp = new GfElement();
		int size = data.length;
		int ecb = synd.length;
		// synd[k] is the sum over f of data[size-1-f] times the power with exponent f*k. The last
		// codeword therefore has weight one in every syndrome, and synd[0] is the plain sum of all
		// codewords.
		for (int f = 0; f < size; f++) {
			QrDetector.log(""+(size-1-f)+" "+data[size-1-f]);
			out_sum.setValue(data[size-1-f]);

			for (int k = 0; k < ecb; k++) {

				comp.setExponent(f * k);
				comp.multiply(out_sum, comp);
				synd[k].add(synd[k], comp);
			}
		}

		// Counts syndromes whose exponent is not -1, that is, the non-zero ones.
		int syndCount=0;
		for (int k = 0; k < ecb; k++) {
			if(synd[k].getExponent()!=-1)
				syndCount++;
		}
		return syndCount;
	}
	
	
	/**
	 * Performs one Gauss-Jordan step on the augmented matrix ql for column p. ql must have one
	 * more column than rows, as qsize assumes. It picks a pivot row, scales it so its pivot is one
	 * and removes column p from all other rows.
	 */
	void eliminate(GfElement[][] ql, int p) {
		int size = ql.length;
		GfElement div_val = new GfElement();
		GfElement q_val = new GfElement();

		boolean pdone = false;
		int x = 0;

		// The pivot is the first row that is non-zero at p and zero in every earlier column, so
		// rows already used for earlier columns are passed over.
		for (int i = 0; i < size; i++) {
			if (!pdone) {
				if (ql[i][p].getExponent() != -1) {
					boolean used = true;
					for (int k = 0; k < p; k++) {
						if (ql[i][k].getExponent() != -1) {
							used = false;
							break;
						}
					}
					if (used == true) {
						pdone = true;
						x = i;
					}
				}
			}
		}
		div_val.setInverse(ql[x][p]);
		int qsize = ql.length + 1;
		for (int i = p; i < qsize; i++) {
			ql[x][i].multiply(ql[x][i], div_val);
		}
		// Only entries from column p rightward change, since columns left of p are already zero in
		// the pivot row.
		for (int i = 0; i < size; i++) {
			if (i == x) // 同じ行
				continue;
			if (ql[i][p].getExponent() == -1)
				continue;
			q_val.set(ql[i][p]);
			for (int j = p; j < qsize; j++) {
				div_val.multiply(ql[x][j], q_val);
				ql[i][j].add(ql[i][j], div_val);
			}
		}
	}

	/**
	 * Looks up the block layout for the version (1 to 10) and the level, and returns false for
	 * anything else. It splits the interleaved codewords into blocks and corrects each one. On
	 * success it fills datacodewords with the data codewords, block by block.
	 */
	boolean splitDataBlocks(int level) {

		int[][] blocks=null;
		int[] ecPerBlock = null;
		int[] dataPerBlock = null;

		QrDetector.log("version:"+version+" level:"+(new char[]{'M', 'L', 'H', 'Q'})[level]);
		switch (version) {
		case 1:
			switch (level) {
			case 0:
				blocks=new int[1][];
				dataPerBlock = new int[] { 16 };
				ecPerBlock = new int[] { 10 };
				break;
			case 1:
				blocks=new int[1][];
				dataPerBlock = new int[] { 19 };
				ecPerBlock = new int[] { 7 };
				break;
			case 2:
				blocks=new int[1][];
				dataPerBlock = new int[] { 9 };
				ecPerBlock = new int[] { 17 };
				break;
			case 3:
				blocks=new int[1][];
				dataPerBlock = new int[] { 13 };
				ecPerBlock = new int[] { 13 };
				break;
			default:
				return false;
			}
			break;
		case 2:
			switch (level) {
			case 0:
				blocks=new int[1][];
				dataPerBlock = new int[] { 28 };
				ecPerBlock = new int[] { 16 };
				break;
			case 1:
				blocks=new int[1][];
				dataPerBlock = new int[] { 34 };
				ecPerBlock = new int[] { 10 };
				break;
			case 2:
				blocks=new int[1][];
				dataPerBlock = new int[] { 16 };
				ecPerBlock = new int[] { 28 };
				break;
			case 3:
				blocks=new int[1][];
				dataPerBlock = new int[] { 22 };
				ecPerBlock = new int[] { 22 };
				break;
			default:
				return false;
			}
			break;
		case 3:
			switch (level) {
			case 0:
				blocks=new int[1][];
				dataPerBlock = new int[] { 44 };
				ecPerBlock = new int[] { 26 };
				break;
			case 1:
				blocks=new int[1][];
				dataPerBlock = new int[] { 55 };
				ecPerBlock = new int[] { 15 };
				break;
			case 2:
				blocks=new int[2][];
				dataPerBlock = new int[] { 13, 13 };
				ecPerBlock = new int[] { 22, 22 };
				break;
			case 3:
				blocks=new int[2][];
				dataPerBlock = new int[] { 17, 17 };
				ecPerBlock = new int[] { 18, 18 };
				break;
			default:
				return false;
			}
			break;

		case 4:
			switch (level) {
			case 0:
				blocks=new int[2][];
				dataPerBlock = new int[] { 32, 32 };
				ecPerBlock = new int[] { 18, 18 };
				break;
			case 1:
				blocks=new int[1][];
				dataPerBlock = new int[] { 80 };
				ecPerBlock = new int[] { 20 };
				break;
			case 2:
				blocks=new int[4][];
				dataPerBlock = new int[] { 9, 9, 9, 9 };
				ecPerBlock = new int[] { 16, 16, 16, 16 };
				break;
			case 3:
				blocks=new int[2][];
				dataPerBlock = new int[] { 24, 24 };
				ecPerBlock = new int[] { 26, 26 };
				break;
			default:
				return false;
			}
			break;
		case 5:
			switch (level) {
			case 0:
				blocks=new int[2][];
				dataPerBlock = new int[] { 43, 43 };
				ecPerBlock = new int[] { 24, 24 };
				break;
			case 1:
				blocks=new int[1][];
				dataPerBlock = new int[] { 108 };
				ecPerBlock = new int[] { 26 };
				break;
			case 2:
				blocks=new int[4][];
				dataPerBlock = new int[] { 11, 11, 12, 12 };
				ecPerBlock = new int[] { 22, 22, 22, 22 };
				break;
			case 3:
				blocks=new int[4][];
				dataPerBlock = new int[] { 15, 15, 16, 16 };
				ecPerBlock = new int[] { 18, 18, 18, 18 };
				break;
			default:
				return false;
			}
			break;
		case 6:
			switch (level) {
			case 0:
				blocks=new int[4][];
				dataPerBlock = new int[] { 27, 27, 27, 27 };
				ecPerBlock = new int[] { 16, 16, 16, 16 };
				break;
			case 1:
				blocks=new int[2][];
				dataPerBlock = new int[] { 68, 68 };
				ecPerBlock = new int[] { 18, 18 };
				break;
			case 2:
				blocks=new int[4][];
				dataPerBlock = new int[] { 15, 15, 15, 15 };
				ecPerBlock = new int[] { 28, 28, 28, 28 };
				break;
			case 3:
				blocks=new int[4][];
				dataPerBlock = new int[] { 19, 19, 19, 19 };
				ecPerBlock = new int[] { 24, 24, 24, 24 };
				break;
			default:
				return false;
			}
			break;
		case 7:
			switch (level) {
			case 0:
				blocks=new int[4][];
				dataPerBlock = new int[] { 31, 31, 31, 31 };
				ecPerBlock = new int[] { 18, 18, 18, 18 };
				break;
			case 1:
				blocks=new int[2][];
				dataPerBlock = new int[] { 78, 78 };
				ecPerBlock = new int[] { 20, 20 };
				break;
			case 2:
				blocks=new int[5][];
				dataPerBlock = new int[] { 13, 13, 13, 13, 14 };
				ecPerBlock = new int[] { 26, 26, 26, 26, 26 };
				break;
			case 3:
				blocks=new int[6][];
				dataPerBlock = new int[] { 14, 14, 15, 15, 15, 15 };
				ecPerBlock = new int[] { 18, 18, 18, 18, 18, 18 };
				break;
			default:
				return false;
			}
			break;
		case 8:
			switch (level) {
			case 0:
				blocks=new int[4][];
				dataPerBlock = new int[] { 38, 38, 39, 39 };
				ecPerBlock = new int[] { 22, 22, 22, 22 };
				break;
			case 1:
				blocks=new int[2][];
				dataPerBlock = new int[] { 97, 97 };
				ecPerBlock = new int[] { 24, 24 };
				break;
			case 2:
				blocks=new int[6][];
				dataPerBlock = new int[] { 14, 14, 14, 14, 15, 15 };
				ecPerBlock = new int[] { 26, 26, 26, 26, 26, 26 };
				break;
			case 3:
				blocks=new int[6][];
				dataPerBlock = new int[] { 18, 18, 18, 18, 19, 19 };
				ecPerBlock = new int[] { 22, 22, 22, 22, 22, 22 };
				break;
			default:
				return false;
			}
			break;
		case 9:
			switch (level) {
			case 0:
				blocks=new int[5][];
				dataPerBlock = new int[] { 36, 36, 36, 37, 37 };
				ecPerBlock = new int[] { 22, 22, 22, 22, 22 };
				break;
			case 1:
				blocks=new int[2][];
				dataPerBlock = new int[] { 116, 116 };
				ecPerBlock = new int[] { 30, 30 };
				break;
			case 2:
				blocks=new int[8][];
				dataPerBlock = new int[] { 12, 12, 12, 12, 13, 13, 13, 13 };
				ecPerBlock = new int[] { 24, 24, 24, 24, 24, 24, 24, 24 };
				break;
			case 3:
				blocks=new int[8][];
				dataPerBlock = new int[] { 16, 16, 16, 16, 17, 17, 17, 17 };
				ecPerBlock = new int[] { 20, 20, 20, 20, 20, 20, 20, 20 };
				break;
			default:
				return false;
			}
			break;
		case 10:
			switch (level) {
			case 0:
				blocks=new int[5][];
				dataPerBlock = new int[] { 43, 43, 43, 43, 44 };
				ecPerBlock = new int[] { 26, 26, 26, 26, 26 };
				break;
			case 1:
				blocks=new int[4][];
				dataPerBlock = new int[] { 68, 68, 69, 69 };
				ecPerBlock = new int[] { 18, 18, 18, 18 };
				break;
			case 2:
				blocks=new int[8][];
				dataPerBlock = new int[] { 15, 15, 15, 15, 15, 15, 16, 16 };
				ecPerBlock = new int[] { 28, 28, 28, 28, 28, 28, 28, 28 };
				break;
			case 3:
				blocks=new int[8][];
				dataPerBlock = new int[] { 19, 19, 19, 19, 19, 19, 20, 20 };
				ecPerBlock = new int[] { 24, 24, 24, 24, 24, 24, 24, 24 };
				break;
			default:
				return false;
			}
			break;
		default:
			return false;
		}

		final int blockCount = blocks.length;
		for (int i = 0; i < blockCount; i++) {
			// Every block of one layout has the same number of error-correction codewords, so
			// ecPerBlock[0] sizes every block.
			blocks[i] = new int[dataPerBlock[i] + ecPerBlock[0]];
		}

		// The tables list shorter blocks first, so the last block has the most data codewords.
		final int maxDataCount = dataPerBlock[blockCount - 1];
		int ptr = 0;
		// Data codewords are dealt round-robin across the blocks, and shorter blocks sit out the
		// last round. For version 5 level index 2 (11, 11, 12, 12), 11 full rounds take 44
		// codewords and a twelfth round gives blocks 2 and 3 one more each, 46 in total.
		for (int j = 0; j < maxDataCount; j++) {
			for (int i = 0; i < blockCount; i++) {
				if (j < dataPerBlock[i]) {
					blocks[i][j] = codewords[ptr];
					ptr++;
				}
			}
		}
		// Tries at most half the error-correction codewords as errors, except for the listed small
		// layouts. For example, version 1 level index 0 has 10 such codewords but is capped at 4.
		int errc = ecPerBlock[0] / 2;
		if (version == 1) {
			switch (level) {
			case 0:
				errc = 4;
				break;
			case 1:
				errc = 2;
				break;
			case 2:
				errc = 8;
				break;
			case 3:
				errc = 6;
				break;
			}
		}
		if (version == 2 && level == 1)
			errc = 4;
		if (version == 3 && level == 1)
			errc = 7;

		// Error-correction codewords follow all data codewords, also round-robin, and land after
		// each block's data part.
		final int ecCount = ecPerBlock[0];
		for (int j = 0; j < ecCount; j++) {
			for (int i = 0; i < blockCount; i++) {
				blocks[i][dataPerBlock[i] + j] = codewords[ptr];
				ptr++;
			}

		}

		// Stops at the first block that still has errors; datacodewords is then left as it was.
		for (int i = 0; i < blockCount; i++) {
			if (!correctBlock(blocks[i], dataPerBlock[i], ecPerBlock[i],
					errc)) {
				return false;
			}
		}
		// Counts the total data codewords to size datacodewords.
		int ptrt = 0;
		for (int i = 0; i < blockCount; i++) {
			int dataCount = dataPerBlock[i];
			for (int j = 0; j < dataCount; j++) {
				ptrt++;

			}
		}
		datacodewords = new int[ptrt];
		ptrt = 0;
		for (int i = 0; i < blockCount; i++) {
			int dataCount = dataPerBlock[i];
			for (int j = 0; j < dataCount; j++) {
				datacodewords[ptrt] = blocks[i][j];
				ptrt++;

			}
		}
		return true;
	}

	/**
	 * Runs the decoding steps on a sampled grid and returns whether text was produced. A width of
	 * 21 gives version 1 and 25 gives version 2.
	 */
	public boolean decode(BitMatrix mat) {
		text = "";

		matrix = mat;
		version = (matrix.getWidth() - 17) / 4;
		BitMatrix maskDecoded=new BitMatrix(version);
		BitMatrix functionPatterns=new BitMatrix(version);
		

		// Must come before applyMask, which reads maskPattern; ecLevel is read later by
		// splitDataBlocks.
		readFormatInfo();
		applyMask(maskDecoded);
		// Must run before readCodewords, which skips the modules marked here.
		markFunctionPatterns(functionPatterns);
		readCodewords(functionPatterns,maskDecoded);
		// false for a version without block tables and for a block with too many errors
		if(splitDataBlocks(ecLevel) && decodeSegments(datacodewords)){
			QrDetector.log("decode OK\n");
			return true;
		}else{
			QrDetector.log("decode NG\n");
			return false;
		}
	}

	/**
	 * Parses the segments of the data codewords and appends each to text. It returns false on an
	 * unknown mode indicator and true once the data ends or a terminator is read.
	 */
	boolean decodeSegments(int[] data) {
		char[] alphanumericChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
				'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
				'X', 'Y', 'Z', ' ', '$', '%', '*', '+', '-', '.', '/', ':' };
		// Count-field widths in bits: rows cover versions below 10, 10 to 26 and 27 to 40, and
		// columns cover numeric, alphanumeric, byte and kanji.
		int[][] characterCountBits = { { 10, 9, 8, 8 }, { 12, 11, 16, 10 }, { 14, 13, 16, 12 } };
		int versionRange;
		if (version >= 10) {
			if (version < 27) {
				versionRange = 1;
			} else if (version < 41) {
				versionRange = 2;
			} else {
				versionRange = 0;
			}

		} else {
			versionRange = 0;
		}

		bitPosition = 0;
		while (bitPosition < data.length * 8) {
			int mode = readBits(data, 4);
			QrDetector.log("mode:"+mode);
			switch (mode) {

			// Moving the cursor to the end ends the loop.
			case 0:
				// terminate
				bitPosition = (data.length * 8);
				break;
			case 1:
				// numeric
				int len = readBits(data, characterCountBits[versionRange][0]);
				int lencnt = 0;
				// Three digits take 10 bits, and a final group of 2 or 1 digits takes 7 or 4 bits.
				// A count of 5 reads 10 bits printed with three digits, then 7 bits printed with
				// two.
				for (lencnt = 0; lencnt < len; lencnt += 3) {
					int numl = len - lencnt;
					if (numl == 2) {
						int char_2 = readBits(data, 7);
						text += String.format("%02d", char_2);
					} else if (numl == 1) {
						int char_1 = readBits(data, 4);
						text += String.format("%01d", char_1);

					} else {
						int numc = readBits(data, 10);
						text += String.format("%03d", numc);

					}
				}
				break;
			case 2:
				// alphanumeric
				int alph_len = readBits(data, characterCountBits[versionRange][1]);
				int alph_lencnt;
				// Two characters share 11 bits as first*45+second, and a last odd character takes
				// 6 bits. A pair value of 779 gives indices 17 and 14, that is "HE".
				for (alph_lencnt = 0; alph_lencnt < alph_len; alph_lencnt += 2) {
					int alph_numl = alph_len - alph_lencnt;
					if (alph_numl > 1) {
						int pair = readBits(data, 11);
						char[] chr = {
								alphanumericChars[pair / 45],
								alphanumericChars[pair % 45] };
						text += new String(chr);
					} else {
						char[] alph_chr = { alphanumericChars[readBits(data, 6)], };
						text += new String(alph_chr);
					}
				}
				break;
			case 4:
				// byte
				int arrlen = readBits(data, characterCountBits[versionRange][2]);
				byte[] arr = new byte[arrlen];
				for (int i = 0; i < arrlen; i++) {
					int arr_num = readBits(data, 8);
					arr[i] = (byte) (arr_num & 0xFF);
				}
				// The bytes are turned into text with the platform default charset.
				text += new String(arr);
				break;
			case 8:
				// kanji
				int k_len=readBits(data, characterCountBits[versionRange][3]);
				byte[] kanjiBytes = new byte[k_len * 2];
				for (int i = 0; i < k_len; i++) {
					int kj = readBits(data, 13);
					// Each 13-bit value splits into a Shift_JIS byte pair. The high byte is
					// value/0xC0 plus 0x81, moved up by 0x40 above 0x9F, and the low byte is
					// value%0xC0 plus 0x40. A value of 200 gives 0x82 and 0x48.
					int high = (int) Math.floor(kj / 0xc0) + 0x81;
					if (high > 0x9f) {
						high += 0x40;
					}
					byte h = (byte) (high & 0xff);

					int low = kj % 0xc0 + 0x40;
					byte l = (byte) (low & 0xff);
					kanjiBytes[i * 2] = h;
					kanjiBytes[i * 2 + 1] = l;
				}
				// If the charset call throws, the kanji segment is dropped and parsing continues.
				try {
					text += new String(kanjiBytes,
							"Shift_JIS");
				} catch (Exception e) {
				}
				break;
			default:
				QrDetector.log(""+mode);
				return false;

			}
			QrDetector.log(text);
		}
		return true;
	}
	
	/**
	 * Corrects the first format copy as a 15-bit BCH word. It computes syndromes, derives a
	 * three-error locator and flips the first five bits where the locator is zero. From those bits
	 * it sets ecLevel and maskPattern.
	 */
	void readFormatInfo(){
		int[] formatBits=new int[5];
		int[] formatCopy1=new int[15];
		int[] formatCopy2=new int[15];
		GfShortElement[] synd=new GfShortElement[5];
		for (int i = 0; i < synd.length; i++) {
			synd[i] = new GfShortElement();
		}
		
		GfShortElement[] sigma=new GfShortElement[3];
		for (int i = 0; i < sigma.length; i++) {
			sigma[i] = new GfShortElement();
		}
		
		GfShortElement tmp1=new GfShortElement();
		GfShortElement tmp2=new GfShortElement();
		int[] formatCopyxor=new int[15];
		// The first copy runs down column 8 and then leftward along row 8; index 6 is skipped on
		// both runs.
		for(int i=0;i<=5;i++){
			formatCopy1[i]=matrix.get(8, i);
		}
		formatCopy1[6]=matrix.get(8, 7);
		formatCopy1[7]=matrix.get(8, 8);
		formatCopy1[8]=matrix.get(7, 8);
		for(int i=0;i<=5;i++){
			formatCopy1[i+9]=matrix.get(5-i,8);
		}
		for(int i=0;i<=7;i++){
			formatCopy2[i]=matrix.get(matrix.getHeight()-1-i,8);
		}
		for(int i=0;i<=6;i++){
			formatCopy2[i+8]=matrix.get(8,matrix.getHeight()-7+i);
		}
		// Reverses the bit order, so index i is treated as the coefficient of power i in the
		// syndrome loop.
		for(int i=0;i<15;i++){
			formatCopyxor[i]=formatCopy1[14-i]^formatMask[i];
		}

		// Only the odd syndromes (indices 0, 2, 4) are summed from the set bits, with power
		// (j+1)*i.
		for(int i=0;i<15;i++){
			if(formatCopyxor[i]!=0){
				for(int j=0;j<5;j+=2){
					tmp2.setExponent((j+1)*i);
					synd[j].add(synd[j],tmp2);
				}
			}
		}
		
		// The even syndromes follow by squaring: the second is the square of the first, and the
		// fourth the square of the second.
		synd[1].multiply(synd[0],synd[0]);
		synd[3].multiply(synd[1],synd[1]);
		sigma[0].set(synd[0]);
		// The second coefficient is (S5 + S2*S3) / (S3 + S1*S2), with the division done by
		// subtracting exponents. It is zero when either side is zero.
		tmp1.multiply(synd[1],synd[2]);
		tmp1.add(synd[4],tmp1);
		tmp2.multiply(synd[0],synd[1]);
		tmp2.add(synd[2],tmp2);

		// Adding 15 keeps the exponent difference from going negative.
		if(tmp1.getExponent()>=0&&tmp2.getExponent()>=0)
			sigma[1].setExponent((tmp1.getExponent())-(tmp2.getExponent())+15);
		else
			sigma[1].setExponent(-1);
		tmp1.multiply(synd[1],sigma[0]);
		tmp2.multiply(synd[0],sigma[1]);
		tmp1.add(tmp1,tmp2);
		sigma[2].add(synd[2],tmp1);

		// Only positions 0 to 4 are tested, since only they give the level and mask bits. A zero
		// of x^3 + sigma0*x^2 + sigma1*x + sigma2 marks a bit to flip.
		for(int i=0;i<5;i++){
			tmp1.setExponent(i*3);
			tmp2.setExponent(i*2);
			tmp2.multiply(tmp2,sigma[0]);
			tmp1.add(tmp1,tmp2);
			tmp2.setExponent(i);
			tmp2.multiply(tmp2,sigma[1]);
			tmp1.add(tmp1,tmp2);
			tmp1.add(tmp1,sigma[2]);
			if(tmp1.getExponent()<0)
				formatBits[i]=formatCopyxor[i]^1;
			else
				formatBits[i]=formatCopyxor[i];
		}
		// Bits 0 and 1 form the level index, and bits 2 to 4 the mask pattern.
		ecLevel=(formatBits[0]<<1)+(formatBits[1]<<0);
		maskPattern=(formatBits[2]<<2)+(formatBits[3]<<1)+formatBits[4];
		QrDetector.log(ecLevel+" "+maskPattern);

	}
	
	/**
	 * Writes into target each module of matrix XORed with the condition of the selected mask
	 * pattern. Every module is unmasked, function patterns included; those are later skipped
	 * because they are marked.
	 */
	void applyMask(BitMatrix target) {
		int size=target.getHeight();
		switch (maskPattern) {
			case 0:
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						target.set(i,j,matrix.get(i, j)^((i + j) % 2 == 0?1:0));
					}
				}
				break;
			case 1:
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						target.set(i,j,matrix.get(i, j)^((j) % 2 == 0?1:0));
					}
				}
	
				break;
			case 2:
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						target.set(i,j,matrix.get(i, j)^((i) % 3 == 0?1:0));
					}
				}
				break;
			case 3:
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						target.set(i,j,matrix.get(i, j)^((i + j) % 3 == 0?1:0));
					}
				}
				break;
			case 4:
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						// j/2 and i/3 are integer divisions already, so the floor calls do not
						// change their values.
						target.set(i,j,matrix.get(i, j)^((Math.floor(j / 2) + Math.floor(i / 3)) % 2.0 == 0?1:0));
					}
				}
				break;
			case 5:
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						target.set(i,j,matrix.get(i, j)^((i * j) % 3 + (i * j) % 2 == 0?1:0));
					}
				}
				break;
			case 6:
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						target.set(i,j,matrix.get(i, j)^(((i * j) % 3 + (i * j) % 2) % 2 == 0?1:0));
					}
				}
				break;
			case 7:
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						target.set(i,j,matrix.get(i, j)^((((i + j) % 2) + ((i * j) % 3)) % 2 == 0?1:0));
					}
				}
				break;
		}
	
	}
	
	/**
	 * Sets to 1 every module that carries no codeword bits, for versions 1 to 10, 12 and 13; other
	 * versions leave target unmarked. The marked modules are the finders with their separators,
	 * the format strips, the timing lines, the alignment patterns and, from version 7 on, the
	 * version information blocks.
	 */
	void markFunctionPatterns(BitMatrix target) {
		switch (version) {
		case 1:
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					target.set(x,y,1);
					// version*4+9 is the grid width minus 8, where the top-right and bottom-left
					// corner areas begin; for version 1 that is 13 on a grid 21 wide.
					target.set(version * 4 + 9 + x,y,1);
					target.set(x,version * 4 + 9 + y,1);
				}
			}
			for (int i = 0; i < 8; i++) {
				target.set(i,8,1);
				target.set(8,i,1);
				target.set(8,version * 4 + 9 + i,1);
				target.set(version * 4 + 9 + i,8,1);
			}
			// The module where the two format strips meet.
			target.set(8,8,1);
			// Timing lines run along row and column 6 between the corner areas.
			for (int i = 9; i < version * 4 + 9; i++) {
				target.set(i,6,1);
				target.set(6,i,1);
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					target.set(x,y,1);
					target.set(version * 4 + 9 + x,y,1);
					target.set(x,version * 4 + 9 + y,1);
				}
			}
			for (int i = 0; i < 8; i++) {
				target.set(i,8,1);
				target.set(8,i,1);
				target.set(8,version * 4 + 9 + i,1);
				target.set(version * 4 + 9 + i,8,1);
			}
			target.set(8,8,1);
	
			// A single alignment pattern centred at 4*version+10, for example at 18 for version 2.
			for (int x = -2; x <= 2; x++) {
				for (int y = -2; y <= 2; y++) {
					target.set(version * 4 + 10 + x,version * 4 + 10 + y,1);
				}
			}
	
			for (int i = 9; i < version * 4 + 9; i++) {
				target.set(i,6,1);
				target.set(6,i,1);
			}
			break;
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 13:
			// The two 3-by-6 version information blocks, starting 11 modules before the far edge.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 6; j++) {
					target.set(version * 4 + 6 + i,j,1);
					target.set(j,version * 4 + 6 + i,1);
				}
			}
	
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					target.set(x,y,1);
					target.set(version * 4 + 9 + x,y,1);
					target.set(x,version * 4 + 9 + y,1);
				}
			}
			for (int i = 0; i < 8; i++) {
				target.set(i,8,1);
				target.set(8,i,1);
				target.set(8,version * 4 + 9 + i,1);
				target.set(version * 4 + 9 + i,8,1);
			}
			target.set(8,8,1);
			// Alignment centres run from 6 to 4*version+10 in steps of 2*version+2; for version 7
			// that is 6, 22 and 38.
			for (int i = 6; i <= version * 4 + 10; i += version * 2 + 2) {
				for (int j = 6; j <= version * 4 + 10; j += version * 2 + 2) {
					// Leaves out the two centres that would overlap the top-right and bottom-left
					// finders.
					if (!(i == 6 && j == version * 4 + 10)
							&& !(j == 6 && i == version * 4 + 10)) {
						for (int x = -2; x <= 2; x++) {
							for (int y = -2; y <= 2; y++) {
								target.set(j + x,i + y,1);
							}
						}
					}
				}
			}
	
			for (int i = 9; i < version * 4 + 9; i++) {
				target.set(i,6,1);
				target.set(6,i,1);
			}
			break;
		}
	
	}

}
