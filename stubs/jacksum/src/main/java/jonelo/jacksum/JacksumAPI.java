/*
 * Stand-in für Jacksum (von keiner Registry angeboten): nur das, was Website.writeChecksumSHA512
 * und main.Main.verifyHashList aufrufen. Die Prüfsumme rechnet java.security.MessageDigest.
 */
package jonelo.jacksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jonelo.jacksum.algorithm.AbstractChecksum;

public class JacksumAPI {

	/**
	 * Liefert eine Prüfsumme für den Algorithmus, z.B. "sha-512". Einen unbekannten Namen meldet
	 * MessageDigest mit NoSuchAlgorithmException.
	 */
	public static AbstractChecksum getChecksumInstance(String name) throws NoSuchAlgorithmException {
		return new AbstractChecksum(MessageDigest.getInstance(name));
	}
}
