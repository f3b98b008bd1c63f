/*
 * Wraps the key used to authenticate at the web service. decrypt reverses the XOR encoding with
 * the fixed COMMENT key, fromPlain wraps a key unchanged, and main prints encoded keys that
 * decrypt can later restore.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.crypt.Xor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * An ApiKey is required to authenticate at the supportiety web service. The key is delivered xor-encrypted and
 * decrypted with {@link #decrypt(String)}.
 */
public class ApiKey {
	/**
	 * decrypt and main share this XOR key, so a key printed by main comes back unchanged through
	 * decrypt.
	 */
	private static final String COMMENT = "YOUR_XOR_KEY";
	private final String key;
	
	private ApiKey(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
	
	public static ApiKey decrypt(String crypted) {
		return new ApiKey(Xor.decrypt(crypted, COMMENT));
	}
	
	public static ApiKey fromPlain(String key) {
		return new ApiKey(key);
	}
	
	/**
	 * Reads plain keys line by line from stdin and prints their encrypted form.
	 */
	public static void main(String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			String stuff = in.readLine();
			System.out.println(Xor.encrypt(stuff, COMMENT));
		}
	}
}
