/*
 * Names the digest algorithms a download can be checked with; getEnumByType maps a request's type
 * number to one of them.
 */
package com.mideria.download;

/**
 * Digest algorithm of a download request: its type number in the request, the MessageDigest
 * name, and the length of its hex digest.
 */
public enum EDigestType {
	MD5(0, "MD5", 32),
	SHA1(1, "SHA-1", 40),
	SHA256(2, "SHA-256", 64);

	private final int type;
	private final String name;
	/**
	 * The hex digest has two hex characters per byte, so the 32 bytes of SHA-256 give 64.
	 */
	private final int length;

	EDigestType(int type, String name, int length) {
		this.type = type;
		this.name = name;
		this.length = length;
	}

	/**
	 * An unknown type number falls back to the default, SHA1.
	 */
	public static EDigestType getEnumByType(int type) {
		// A linear search over values(); a type number of 5, for example, matches none and gets
		// SHA1.
		for (EDigestType item : values()) {
			if (item.type == type) {
				return item;
			}
		}
		return SHA1;
	}

	public String getName() {
		return name;
	}

	public int getLength() {
		return length;
	}
}
