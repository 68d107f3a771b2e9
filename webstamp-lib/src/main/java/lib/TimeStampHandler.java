/*
 * Gets an RFC 3161 timestamp for a checksum log with Bouncy Castle and later checks it.
 * generateSignature hashes the log with SHA-1, posts a timestamp query to timeStampServer,
 * prepends a three-line header to the log, saves the token to timeStampCertificate as
 * comma-separated signed bytes and then calls validate. validate reads the token back, rehashes
 * the log without the header and compares it with the token's imprint. On a match it checks the
 * signer's certificate chain and the token signature. validate needs both files that
 * generateSignature writes.
 */
package lib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TimeStampHandler {
	
	private String tempFileName; //Name for the temp file when removing the timestamp from a file
	private String logChecksum;
	private String timeStampServer;
	/**
	 * Path of the text file that holds the encoded token.
	 */
	private String timeStampCertificate;
	
	String msgExitOnKeyPressed = "Drücken Sie eine beliebige Taste um die Anwendung zu beenden.";

	
	public TimeStampHandler(String tempFileName, String logChecksum, String timeStampServer, String timeStampCertificate){
		this.tempFileName = tempFileName;
		this.logChecksum = logChecksum;
		this.timeStampServer = timeStampServer;
		this.timeStampCertificate = timeStampCertificate;
	}

	/**
	 * With removeTimeStamp, the first three lines are dropped by copying the rest to tempFileName
	 * with "\n" endings in the default charset and reading that copy. The result equals the bytes
	 * stamped before the header was added only if the log used "\n" endings, ended with a newline
	 * and survives decoding and re-encoding.
	 */
	private byte[] getByteArray(File file, boolean removeTimeStamp) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		FileInputStream fileInputStream;
        if (removeTimeStamp) {
            FileInputStream fstream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fstream)); 
            int lineCounter = 0;
            String line;
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tempFileName));
            while ((line = reader.readLine()) != null) {   
            	lineCounter++;
                //ignore header lines
                if (lineCounter > 3) {
                    writer.write(line);
                    writer.write("\n");
                }
            }
            writer.close();
            fstream.close();
            fileInputStream = new FileInputStream(tempFileName);
        } else {
        	fileInputStream = new FileInputStream(file);
        }      

        byte[] buffer = new byte[16384];
        int len = fileInputStream.read(buffer);

        while (len > 0) {
        	byteArrayOutputStream.write(buffer, 0, len);
            len = fileInputStream.read(buffer);
        }
        fileInputStream.close();
		
		//Delete temp file
		File temp = new File(tempFileName);
		temp.delete();
		
		return byteArrayOutputStream.toByteArray();
	}
    
	/**
	 * Reports by printing only: every exception is caught below, so a failed check never reaches
	 * the caller.
	 */
	public void validate() throws IOException{
        try {        
        	byte[] tstEncoded = getEncodedTimeStampFromFile(timeStampCertificate);
        	
            TimeStampToken tst  = new TimeStampToken(new CMSSignedData(tstEncoded));
     
            TimeStampTokenInfo tsInfo = tst.getTimeStampInfo(); 
     
            //
            // check validation
            //
			SignerId signer_id = tst.getSID();
			// The token names its signer by issuer and serial number; the loop picks the matching
			// certificate from those embedded in the token, which exist because generateSignature
			// sets setCertReq. cert stays null if none matches.
			BigInteger signerCertSerialNumber = signer_id.getSerialNumber();
			X500Principal signerCertIssuer = signer_id.getIssuer();
 
			Security.addProvider(new BouncyCastleProvider());
			// verify token
			CertStore certStore = tst.getCertificatesAndCRLs("Collection",BouncyCastleProvider.PROVIDER_NAME);
			Collection<? extends Certificate> certificates = certStore.getCertificates(null);
			X509Certificate cert = null;
 
			for (Certificate certificate : certificates) {
				X509Certificate x509Certificate = (X509Certificate) certificate;
				if (signerCertIssuer.equals(x509Certificate.getIssuerX500Principal())&& signerCertSerialNumber.equals(x509Certificate.getSerialNumber())) {
					cert = x509Certificate;
					break;
				}
			}
			
			// true drops the three header lines so the hash covers the same content that was
			// stamped.
			byte[] diskData = getByteArray(new File(logChecksum), true);
			
	        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
	        messageDigest.update(diskData);
	        byte[] digest = messageDigest.digest();
	        
	        // The imprint is the SHA-1 hash sent in the request, so equal arrays mean the log body
	        // is unchanged since stamping.
	        byte[] tstData = tst.getTimeStampInfo().getMessageImprintDigest();
	        
	        if(Arrays.equals(digest, tstData)){
				// Das Zertifikat des Zeitstempeldienstes muss zum Zeitpunkt des Zeitstempels auf eine Wurzel
				// des Java Trust Stores zurückgehen (javax.net.ssl.trustStore, sonst cacerts); Sperrlisten werden nicht abgefragt.
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
				for (X509Certificate root : ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers())
					trustAnchors.add(new TrustAnchor(root, null));
				X509CertSelector signerSelector = new X509CertSelector();
				signerSelector.setCertificate(cert);
				// The selector makes the builder look for a path that ends at the signer
				// certificate, with intermediates taken from the token's own store.
				PKIXBuilderParameters pkixParameters = new PKIXBuilderParameters(trustAnchors, signerSelector);
				pkixParameters.addCertStore(certStore);
				pkixParameters.setRevocationEnabled(false);
				// Checking validity at the stamp's generation time lets an expired TSA certificate
				// pass if it was valid then; build throws when no path exists, and the catch
				// reports that the check failed.
				pkixParameters.setDate(tsInfo.getGenTime());
				CertPathBuilder.getInstance("PKIX").build(pkixParameters);
				// Verifies the token signature with the signer certificate; a failure throws and
				// is reported by the catch.
				tst.validate(cert, "BC");
				 System.out.println("Der Zeitstempel für die gesicherten Daten ist gültig. Die Daten wurden zu folgendem Zeitpunkt signiert: ["
                          + tsInfo.getGenTime() + "]");
	        }else{
	        	System.out.println("Der Zeitstempel für die gesicherten Daten ist nicht gültig. Der Zeitpunkt zu dem die Daten signiert wurden kann nicht bestätigt werden!");
	        }
        } catch (Exception ex) {
            System.out.println("Der Zeitstempel für die gesicherten Daten konnte nicht überprüft werden. Der Zeitpunkt zu dem die Daten signiert wurden kann nicht bestätigt werden!");
            System.out.println("----------");
            ex.printStackTrace();            
        }
    }
	
	/**
	 * Reverses getDigest: lines are joined with no separator, split on commas, and each trimmed
	 * part is parsed as a signed byte, e.g. "48, -126, 3" gives {48, -126, 3}. An empty file
	 * leaves one empty part, and parseByte throws NumberFormatException.
	 */
	private byte[] getEncodedTimeStampFromFile(String filename) throws IOException{
       	String line;
    	String tstEncoded = new String();
		FileInputStream fstream = new FileInputStream(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fstream)); 
	
		while((line = reader.readLine()) != null){   
			tstEncoded += line;
		}
		
    	String[] temp = tstEncoded.split(",");
    	byte[] retByte = new byte[temp.length];
 
    	for(int i = 0; i < temp.length; i++){
    		retByte[i] = Byte.parseByte(temp[i].trim());
    	}
		reader.close();
    	return retByte;
	}
	
	public void generateSignature() throws IOException{
        try {
			byte[] data = getByteArray(new File(logChecksum), false);
			TimeStampRequestGenerator reqgen = new TimeStampRequestGenerator();
			// Asks the server to embed its certificate in the token; validate looks for the signer
			// certificate only there.
			reqgen.setCertReq(true);
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(data);
			byte[] digest = messageDigest.digest();						
	
			OutputStream out = null;
			TimeStampRequest req = reqgen.generate(TSPAlgorithms.SHA1, digest);
	
			byte[] request = req.getEncoded();
	
			URL url = new URL(timeStampServer);
	
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
	
			con.setDoOutput(true);
			con.setDoInput(true);			
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-type", "application/timestamp-query");
			con.setRequestProperty("Content-length",String.valueOf(request.length));
	
			out = con.getOutputStream();
			out.write(request);
			out.flush();
			out.close();
	
			InputStream in = con.getInputStream();
			TimeStampResponse response = new TimeStampResponse(in);
			in.close();
			
			// Throws TSPException when the response does not match this request, e.g. a different
			// message imprint.
			response.validate(req);
	
			//Add a header with the timestamp to the log file
	        //Read File Line By Line
			FileInputStream fstream = new FileInputStream(logChecksum);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream)); 
            String line;
            
            FileWriter writer = new FileWriter(logChecksum + "_tmp", true);
        	byte[] tstEncoded = response.getTimeStampToken().getEncoded();
       
        	// getByteArray skips exactly these three header lines; changing their count breaks
        	// validate.
        	writer.write("In diesem Log befinden sich die Hash Werte von allen gesicherten Dateien. Als " +
        			"Algorithmus wurde SHA-512 verwendet.\n");
        	writer.write("Zeitstempel: " + response.getTimeStampToken().getTimeStampInfo().getGenTime().toString() + "\n");
        	writer.write("\n");
            while ((line = br.readLine()) != null) {   
                writer.write(line + "\n");
            }    
           
            writer.close();
            br.close();
            
            // The original is deleted and the _tmp copy is renamed in its place, so the log ends
            // up as the header followed by its former lines.
            File tmpFile = new File(logChecksum);
            if(tmpFile.exists())
            tmpFile.delete();
            File newFile = new File(logChecksum + "_tmp");
            newFile.renameTo(new File(logChecksum));
            
            // Overwrites the token file with the token bytes as signed decimals, e.g. 48, -126, 3.
            writer = new FileWriter(timeStampCertificate);
        	
        	writer.write(getDigest(tstEncoded));
        	writer.close();
			// validate prints its result and catches its own exceptions, so a failed check does
			// not make this method throw.
			validate();
		} catch (Exception e) {
			// Every failure, including HTTP errors and a rejected response, reaches the caller as
			// one IOException with the original as cause.
			throw new IOException("Die Sicherung konnte nicht mit einem Zeitstempel signiert werden", e);
		}
	}
	
	/**
	 * Formats the bytes as signed decimals joined by ", "; an empty array gives an empty string.
	 */
	private String getDigest(byte[] digest){
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < digest.length; i++) {
			sb.append(digest[i]);
			if (i < digest.length - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
}
