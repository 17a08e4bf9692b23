package unnamed;

/**
 * Crc32 class provides a method to compute the CRC checksum of a given byte array
 */
final class Crc32 {
	// Crc table
	private static int[] table;

	/**
	 * Returns the crc checksum for the given byte array
	 * @param data the byte array to checksum
	 * @param off the index of the first byte to checksum
	 * @param len the length to checksum
	 */
	static int compute(byte[] data, int off, int len) {
		// Starts from all ones and is inverted at the end, the standard CRC-32 form with reflected
		// polynomial 0xEDB88320.
		int crc = -1;

		// generate crc table if needed
		if (table == null) {
			// The table is built lazily on first call and reused afterwards.
			int[] t = new int[256];

			for (int i = 0; i < 256; i++) {
				int buff = i;

				for (int bit = 0; bit < 8; bit++) {
					if ((buff & 1) == 1) {
						buff = 0xEDB88320 ^ (buff >>> 1);
					} else {
						buff = buff >>> 1;
					}
				}

				t[i] = buff;
			}
			// published only once filled, so another caller never reads a half-built table
			table = t;
		}

		for (int i = 0; i < len; i++) {
			crc = table[(crc ^ data[off + i]) & 0xff] ^ (crc >>> 8);
		}

		return ~crc;
	}
}
