/*
 * Stand-in für die Server, die webstamp.jar braucht und die von hier nicht erreichbar sind:
 * - den Zeitstempeldienst (RFC 3161) von TimeStampHandler.generateSignature: ein POST mit
 *   application/timestamp-query wird mit einer echten, jetzt signierten Antwort beantwortet.
 *   Schlüsselpaar und selbst signiertes Zertifikat entstehen beim Start; das Zertifikat wird in den
 *   genannten Trust Store (JKS) geschrieben, dem webstamp.jar über -Djavax.net.ssl.trustStore vertraut.
 * - die Adressabfrage von Website.getExternalIp (/ip.php): die Adresse des Aufrufers.
 * - die zu sichernde Webseite: der beim Start genannte Ordner, für GET und HEAD.
 * Die festen URLs im Code erreichen ihn über -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>;
 * localhost geht an Java's Proxy vorbei direkt an denselben Server.
 * Start: java -jar standin-server.jar <port> <ordner der webseite> <trust store>
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer implements HttpHandler {

	private File site;
	private TimeStampResponseGenerator responseGenerator;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Stand-in-Server läuft auf Port " + args[0] + " für " + args[1]);
	}

	public static HttpServer start(int port, File site, File trustStore) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new StandInServer(site, trustStore));
		server.start();
		return server;
	}

	private StandInServer(File site, File trustStore) throws Exception {
		this.site = site;
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();

		// TimeStampToken.validate verlangt die als kritisch markierte Verwendung id-kp-timeStamping.
		X500Principal name = new X500Principal("CN=Zeitstempel Stand-in");
		long now = System.currentTimeMillis();
		X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
		certificateGenerator.setSerialNumber(BigInteger.valueOf(now));
		certificateGenerator.setIssuerDN(name);
		certificateGenerator.setSubjectDN(name);
		certificateGenerator.setNotBefore(new Date(now - 24L * 3600 * 1000));
		certificateGenerator.setNotAfter(new Date(now + 365L * 24 * 3600 * 1000));
		certificateGenerator.setPublicKey(keyPair.getPublic());
		certificateGenerator.setSignatureAlgorithm("SHA256withRSA");
		certificateGenerator.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate certificate = certificateGenerator.generate(keyPair.getPrivate(), "BC");
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, null);
		keyStore.setCertificateEntry("zeitstempel", certificate);
		try (FileOutputStream out = new FileOutputStream(trustStore)) {
			keyStore.store(out, "standin".toCharArray());
		}

		// Richtlinie des Stand-ins: eine OID aus dem Beispielbereich, kein echter Dienst.
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(keyPair.getPrivate(), certificate, TSPAlgorithms.SHA1, "1.2.3.4.1");
		tokenGenerator.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(certificate)), "BC"));
		responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("POST")) {
				TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody());
				byte[] response = responseGenerator.generate(request, BigInteger.valueOf(System.nanoTime()), new Date(), "BC").getEncoded();
				answer(exchange, 200, "application/timestamp-reply", response);
			} else if (path.equals("/ip.php")) {
				answer(exchange, 200, "text/plain", (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes());
			} else {
				File file = new File(site, path.endsWith("/") ? path + "index.html" : path);
				if (file.isFile()) {
					answer(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				} else {
					answer(exchange, 404, "text/plain", "Nicht gefunden\n".getBytes());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer(exchange, 500, "text/plain", e.toString().getBytes());
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1);
		switch (extension) {
		case "html": return "text/html";
		case "css": return "text/css";
		case "png": return "image/png";
		case "gif": return "image/gif";
		case "js": return "application/x-javascript";
		default: return "application/octet-stream";
		}
	}

	private static void answer(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
