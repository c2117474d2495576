package com.belnozo.util.core.network;

public final class LegacyCipher {

	private static final int[] MASK = new int[64]; // placeholder key

	private static final int CHECKSUM_LENGTH = 4, INDEX_LENGTH = 2;
	private static final String ZEROES = "00";

	private static int computeChecksum(String src) {

		long sum = 0;

		for (char c : src.toCharArray()) {
			sum += c;
		}

		return (int) (sum & 0xffff);

	}

	public static String decrypt(String cyphertext) throws IllegalArgumentException {

		if (cyphertext.length() < (CHECKSUM_LENGTH + INDEX_LENGTH))
			return cyphertext;

		int index = Integer.parseInt(cyphertext.substring(0, INDEX_LENGTH), 16);

		if (index < 0 || index >= MASK.length)
			return cyphertext;	// do not insert, throw or stop, simply return received string.

		int declaredCheck = Integer
				.parseInt(cyphertext.substring(cyphertext.length() - CHECKSUM_LENGTH), 16);
		int realCheck = computeChecksum(cyphertext.substring(0, cyphertext.length() - CHECKSUM_LENGTH));

		if (declaredCheck != realCheck)
			return cyphertext;

		String data = cyphertext.substring(INDEX_LENGTH, cyphertext.length() - CHECKSUM_LENGTH);

		if (data.length() % 4 != 0)
			return cyphertext;	// do not insert, throw or stop, simply return received string.

		// each 4-digit group carries one byte in its first two hex digits
		StringBuilder plaintext = new StringBuilder();
		for (int i = 0; i < data.length(); i += 4) {
			int character = Integer.parseInt(data.substring(i, i + 2), 16);
			character ^= MASK[index++];

			if (index >= MASK.length)
				index = 0;

			String hex = Integer.toHexString(character & 0xFF);

			if (hex.length() < 2) {
				hex = ZEROES.substring(hex.length()) + hex;
			}
			plaintext.append(hex);

		}
		return plaintext.toString();
	}
}
