/*
 * Stand-in für Jacksum (von keiner Registry angeboten): nur das, was Website.writeChecksumSHA512
 * und main.Main.verifyHashList aufrufen. Die Prüfsumme rechnet java.security.MessageDigest.
 */
package jonelo.jacksum.algorithm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

public class AbstractChecksum {

	private MessageDigest messageDigest;
	private byte[] digest = new byte[0];
	private String filename = "";

	public AbstractChecksum(MessageDigest messageDigest) {
		this.messageDigest = messageDigest;
	}

	/**
	 * Berechnet die Prüfsumme über den Inhalt der Datei.
	 */
	public void readFile(String filename) throws IOException {
		this.filename = filename;
		messageDigest.reset();
		try (InputStream in = new FileInputStream(filename)) {
			byte[] buffer = new byte[16384];
			int len;
			while ((len = in.read(buffer)) != -1) {
				messageDigest.update(buffer, 0, len);
			}
		}
		digest = messageDigest.digest();
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Die Prüfsumme in Kleinbuchstaben hexadezimal, ein Leerzeichen, dann der Dateiname.
	 */
	@Override
	public String toString() {
		return HexFormat.of().formatHex(digest) + " " + filename;
	}
}
