/*
 * Encrypts and decrypts byte arrays in 8-byte blocks with a 16-round TEA-style cipher keyed by the
 * four-word key field set in the constructor. Each block is read as two 32-bit words through
 * ByteCodec.toInt and mixed with shifts, XOR and modular additions. The words are then written
 * back through swapBytes, wordsToBytes and swapWordBytes, and decrypt runs the rounds in reverse
 * order.
 */
package drarorix;

public final class TeaCipher {
	private int[] key;
	public TeaCipher() {
		this.key = new int[]{0, 0, 0, 0};
	}

	// Reverses the byte order of the low 32 bits.
	private static long swapBytes(long value, boolean skip0x) {
		return (value & ~0xffffffL) >> 24 | ((255L & value) << 24 | (65280L & value) << 8 | (16711680L & value) >> 8);
	}

	/**
	 * Writes words[0] and words[1] most significant byte first into a new 8-byte array.
	 */
	private static byte[] wordsToBytes(int[] words, int count) {
		byte[] bytes = new byte[8];
		int i = 0;

		for(int offset = 0; offset < 8; offset += 4) {
			bytes[offset + 3] = (byte)words[i];
			bytes[offset + 2] = (byte)(words[i] >> 8);
			bytes[offset + 1] = (byte)(words[i] >> 16);
			bytes[offset] = (byte)(words[i] >>> 24);
			++i;
		}

		return bytes;
	}

	/**
	 * Reverses each group of four bytes; an array whose length is not a multiple of 4 is returned
	 * as is.
	 */
	private static byte[] swapWordBytes(byte[] bytes) {
		if (bytes.length % 4 != 0) {
			return bytes;
		} else {
			byte[] newbytes = new byte[bytes.length];

			for(int i = 0; i < bytes.length; i += 4) {
				newbytes[i] = bytes[i + 3];
				newbytes[i + 1] = bytes[i + 2];
				newbytes[i + 2] = bytes[i + 1];
				newbytes[i + 3] = bytes[i];
			}

			return newbytes;
		}
	}

	// TEA rounds computed with 32-bit words held as unsigned values in longs.
	public final byte[] encrypt(byte[] targetArray) {
		int m = targetArray.length;
		byte[] z = new byte[m];
		int n = 0;

		// Blocks are taken 8 bytes at a time, so the input length is expected to be a multiple of
		// 8; the 120-byte packets give 15 blocks.
		while(n < m) {
			int[] k = this.key;
			byte[] va = new byte[4];
			byte[] vb = new byte[4];

			int i;
			for(i = 0; i < 4; ++i) {
				va[i] = targetArray[i + n];
			}

			for(i = 0; i < 4; ++i) {
				vb[i] = targetArray[i + 4 + n];
			}

			int[] v = new int[2];
			v[0] = ByteCodec.toInt(va);
			v[1] = ByteCodec.toInt(vb);
			int left = v[0];
			int right = v[1];
			int k0 = k[0];
			int k1 = k[1];
			int k2 = k[2];
			int k3 = k[3];
			long sum = 0L;

			// The longs hold unsigned 32-bit values: adding 4294967296 (2^32) to a negative int
			// gives its unsigned value, and each (int) cast keeps only the low 32 bits, so results
			// equal wrapping 32-bit addition.
			for(long round = 0L; round < 16L; ++round) {
				sum += 2654435769L;
				if (sum < 0L) {
					sum += 4294967296L;
				}
				if(sum > 4294967296L){
					sum -= 4294967296L;
				}
				// This half round adds ((right << 4) + k0) ^ (right + sum) ^ ((right >>> 5) + k1)
				// to left.
				int word = right << 4;
				long wide = word;
				if(word < 0){
					wide += 4294967296L;
				}
				int part1 = (int)(wide + (long)k0);
				int part2 = (int)((long)right + sum);
				word = right >>> 5;
				wide = word;
				if(word < 0){
					wide += 4294967296L;
				}
				wide += k1;
				if(wide > 4294967296L){
					wide -= 4294967296L;
				}
				word = (int)(wide);
				part1 ^= part2 ^ word;
				wide = part1;
				if(part1 < 0){
					wide += 4294967296L;
				}
				if(left < 0){
					wide += left + 4294967296L;
				}
				else{
					wide += (long)left;
				}
				if(wide > 4294967296L){
					wide -= 4294967296L;
				}
				left = (int)(wide);
				// The second half round adds ((left << 4) + k2) ^ (left + sum) ^ ((left >>> 5) +
				// k3) to right, using the left just updated.
				wide = left << 4;
				if(wide < 0){
					wide += 4294967296L;
				}
				wide += k2;
				if(wide > 4294967296L){
					wide -= 4294967296L;
				}
				word = (int)(wide);
				wide = (long)left;
				if(wide < 0){
					wide += 4294967296L;
				}
				wide += sum;
				if(wide < 0){
					wide += 4294967296L;
				}
				if(wide > 4294967296L){
					wide -= 4294967296L;
				}
				part1 = (int)wide;
				wide = left >>> 5;
				if(wide < 0){
					wide += 4294967296L;
				}
				wide += k3;
				if(wide > 4294967296L){
					wide -= 4294967296L;
				}
				int part3 = (int)wide;
				right = (int)((long)right + (long)(word ^ part1 ^ part3));
			}

			long wideLeft = left;
			if (left < 0) {
				wideLeft += 4294967296L;
			}
			// swapBytes, big-endian wordsToBytes and swapWordBytes reverse bytes three times, so
			// each word lands in z most significant byte first: bits 24–31 at n, bits 0–7 at n+3.
			v[0] = (int)swapBytes(wideLeft, true);
			long wideRight = right;
			if (right < 0) {
				wideRight += 4294967296L;
			}
			v[1] = (int)swapBytes(wideRight, true);
			System.arraycopy(swapWordBytes(wordsToBytes(v, 0)), 0, z, n, 8);
			n += 8;
		}

		return z;
	}

	/**
	 * Undoes encrypt round by round. sum starts at 3816266640, which is 16 × 2654435769 reduced
	 * modulo 2^32, the value encrypt reaches after its last round, and drops by that delta after
	 * each round.
	 */
	public final byte[] decrypt(byte[] targetArray) {
		byte[] z = new byte[targetArray.length];

		for(int n = 0; n < targetArray.length; n += 8) {
			int[] k = this.key;
			byte[] va = new byte[4];
			byte[] vb = new byte[4];

			int i;
			for(i = 0; i < 4; ++i) {
				va[i] = targetArray[i + n];
			}

			for(i = 0; i < 4; ++i) {
				vb[i] = targetArray[i + 4 + n];
			}

			int[] v = new int[2];
			v[0] = ByteCodec.toInt(va);
			v[1] = ByteCodec.toInt(vb);
			int left = v[0];
			int right = v[1];
			int k0 = k[0];
			int k1 = k[1];
			int k2 = k[2];
			int k3 = k[3];
			long sum = 3816266640L;

			for(long round = 0L; round < 16L; ++round) {
				// Right is restored first, from the current left, because encrypt changed left
				// first and right second; left is then restored from the restored right with the
				// same sum.
				int word = left << 4;
				long wide = word;
				if (word < 0) {
					wide += 4294967296L;
				}
				int part1 = (int)wide + k2;
				long oldLeft = left;
				long wideSum = (oldLeft < 0L ? oldLeft + 4294967296L : oldLeft) + sum;
				if (wideSum < 0L) {
					wideSum += 4294967296L;
				}
				int part2 = (int)wideSum;
				word = left >>> 5;
				wide = word;
				if (word < 0) {
					wide += 4294967296L;
				}
				int part3 = (int)(wide + k3);
				long wideRight = right;
				if (wideRight < 0L) {
					wideRight += 4294967296L;
				}
				int mixed = part3 ^ (part1 ^ part2);
				right = (int)(wideRight - (mixed < 0 ? mixed + 4294967296L : mixed));
				word = right << 4;
				part1 = (int)((word < 0 ? word + 4294967296L : word) + k0);
				part2 = (int)(right + sum);
				word = right >>> 5;
				wide = word;
				if (word < 0) {
					wide += 4294967296L;
				}
				mixed = part1 ^ part2 ^ (int)(wide + k1);
				left = (int)((left < 0 ? oldLeft + 4294967296L : oldLeft) - (mixed < 0 ? mixed + 4294967296L : mixed));
				sum -= 2654435769L;
				if (sum < 0L) {
					sum += 4294967296L;
				}
			}

			long wideLeft = left;
			if (left < 0) {
				wideLeft += 4294967296L;
			}
			v[0] = (int)swapBytes(wideLeft, true);
			long wideRight = right;
			if (right < 0) {
				wideRight += 4294967296L;
			}
			v[1] = (int)swapBytes(wideRight, true);
			System.arraycopy(swapWordBytes(wordsToBytes(v, 0)), 0, z, n, 8);
		}

		return z;
	}
}
