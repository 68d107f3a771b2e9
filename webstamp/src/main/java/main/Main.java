package main;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jonelo.jacksum.JacksumAPI;
import jonelo.jacksum.algorithm.AbstractChecksum;

import lib.TimeStampHandler;
import lib.Website;

public class Main {

	JTextArea outputArea = new JTextArea(5, 30);
	JScrollPane scrollPane = new JScrollPane(outputArea);

	String command = "";
	boolean storeExternalFiles = false;
	boolean storeHTMLFromCSSJS = false;
	String url;
	String storageRoot;
	String projectName;
	String checksumList;
	String checksumDirectory;
	String checksumCertificate;
	String tempFileName;
	Website website;
	String timeStampServer = "http://zeitstempel.dfn.de/";

	public static void main(String[] args) throws IOException {
		new Main(args);
	}
	
	public Main(String[] args) throws IOException {

		this.init(args);
		
		// Each command ends the program with status 0 once it returns.
		if (command.equals("store")){
			this.store();
			System.exit(0);
		}
		else if (command.equals("verify")) {
			this.verify();
			System.exit(0);
		}
		else if (command.equals("help")) {
			this.printHelp();
			System.exit(0);
		}
	
	}
	
	/**
	 * Diese Methode führt die Initialisierung des Programms auf Basis der
	 * übergebenen Kommandozeilenparameter durch. 
	 * @param args String Array, die Kommandozeilenparameter 
	 */
	private void init(String[] args) {
		
		if (args.length == 0) {
			System.out.println("Ungültige Parameter Anzahl");
			System.exit(1);
		}
		
		// Every argument is scanned, so -c may appear anywhere. A later -c overrides an earlier
		// one.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-c")) {
				command = args[i+1];
			}
		}
		
		if (!command.equals("store") && !command.equals("verify") && !command.equals("help")) {
			System.out.println("Fehler, sie müssen eines der folgenden Kommandos benutzen: 'store', 'verify','help'.");
			System.exit(1);
		}
		
		/*
		 * Die folgenden Abschnitte werden nur ausgeführt, wenn die Webseite mit
		 * dem Parameter store gespeichert werden soll.
		 */
		if (command.equals("store")) {

			// Pairs of -c, -url, -dir and -name give 8 arguments. The two optional flag pairs
			// bring the maximum to 12.
			if (!(args.length >= 8 && args.length <= 12)) {
				System.out.println("Ungültige Parameter Anzahl");
				System.exit(1);
			}
	
			// Defaults: content from external domains is fetched, HTML from CSS/JS is not. For
			// either flag, any value other than "true" turns it off.
			storeExternalFiles = true;
			storeHTMLFromCSSJS = false;
					
	
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-url")) {
					url = args[i+1];
				}
				else if (args[i].equals("-dir")) {
					storageRoot = args[i+1];
				}
				else if (args[i].equals("-name")) {
					projectName = args[i+1];
				}
				
				else if (args[i].equals("-fetchExtDomains")) {
					if (args[i+1].equals("true")) {
						storeExternalFiles = true;
					}
					else {
						storeExternalFiles = false;
					}
				}
	
				else if (args[i].equals("-fetchHTMLScripts")) {
					if (args[i+1].equals("true")) {
						storeHTMLFromCSSJS = true;
					}
					else {
						storeHTMLFromCSSJS = false;
					}
				}
			}
		} 
		/*
		 * Die folgenden Abschnitte werden nur ausgeführt, wenn mit
		 * dem Parameter verify nach Veränderungen an einem bereits 
		 * gespeicherten Projekt gesucht werden soll.
		 */
		else if (command.equals("verify")) {
			
			// Exactly "-c verify -dir <path>" is accepted.
			if (args.length != 4){
				System.out.println("Ungültige Parameter Anzahl");
				System.exit(1);
			}
			
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-dir")) {
					initVerifyVars(args[i+1]);
				}
			}
		}
	
	}

	/**
	 * Diese Methode führt die Initialisierung der globalen Variablen 
	 * auf der Basis des übergebenen Projekt Verzeichnisses durch. 
	 * Diese Methode wird nur beim Parameter verify durchgeführt.
	 * @param projectFolderString String, der Projktordner welcher verifiziert werden soll.
	 */
	private void initVerifyVars(String projectFolderString) {
		
		File projectFolder = new File(projectFolderString);
		FileFilter fileFilterDir = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
		
		FileFilter fileFilterFile = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile();
			}
		};
		
		File[] directories = projectFolder.listFiles(fileFilterDir); 
		File[] files = projectFolder.listFiles(fileFilterFile); 
		
		if (directories == null) {
			System.out.println("Fehler: Der ausgewählte Speicherort existiert nicht!");
			System.exit(1);
		}
		
		// A project folder with more than two subdirectories is rejected before any hashing.
		if (!(directories.length <= 2)) {
			System.out.println("Das Projekt wurde verändert, es dürften nur zwei Ordner existieren!");
			System.exit(1);
			
		}
		
		// This local shadows the field, so the field projectName stays unset for verify.
		String projectName = null;
		
		for (int i = 0; i < files.length; i++) {
			String curFileName = files[i].getName();
			// The project name is the file name up to "_certificate.log". If several files match,
			// the last one listed wins. If none match, the name stays null and the paths below
			// contain "null".
			if (curFileName.contains("_certificate.log")) {
				projectName = curFileName.substring(0, curFileName.indexOf("_certificate.log"));
			}
		}
		
		checksumDirectory = projectFolderString;
		// These paths are joined with "/", as verifyHashList appends "/" to the directory.
		checksumList = projectFolderString + "/" + projectName + "_checksum.log";							
		checksumCertificate = projectFolderString + "/" + projectName + "_certificate.log";
		
	}
	
	
	
	/**
	 * Diese Methode führt das Speichern der Webseite, welche in der globalen 
	 * Variable url definiert ist im Verzeichnis, welche in  der globalen 
	 * Variable definiert ist durch.
	 */
	private void store() {	
		//TODO: Fehlermeldung wenn leerer Ordner schon vorhanden
		//TODO: Fehlermeldung wenn Ordner vorhanden, aber nur alle hash Datien

		File projectFolder = new File(storageRoot);
		// The target must be absent or empty, so an earlier backup is never mixed into a new one.
		if (projectFolder.exists()){
			File[] files = projectFolder.listFiles(); 
			if(files.length != 0) {
				System.out.println("Fehler: Die Sicherung benötigt als Speicherort einen leeren Ordner!");
				System.exit(1);
			}
		}
		
		// Backslashes become "/" and both parts get a trailing "/". Example: "C:\Downloads" and
		// "Google" become "C:/Downloads/" and "Google/".
		String tempStorageRoot = storageRoot.replace("\\", "/");
		String tempProjectName = projectName;

		if (!tempStorageRoot.endsWith("/")) {
			tempStorageRoot += "/";
		}
		if (!tempProjectName.endsWith("/")) {
			tempProjectName += "/";
		}

		try {
			website = new Website(url, tempStorageRoot, tempProjectName,
					storeExternalFiles, storeHTMLFromCSSJS);
		} catch (IOException e) {
			// An I/O failure is printed and ends the program with status 1.
			e.printStackTrace();
			System.exit(1);
		} catch (URISyntaxException e) {
			System.out.println("Die angegebene URL ist ungültig");
			e.printStackTrace();
			System.exit(1);
		}

	}
	
    /**
     * Diese Methode prüft die Gültigkeit der Zeitstempel, sowie den Inhalt 
     * auf Veränderungen einer gesicherten Webseite.
     *
     * @return boolean, True ist alle geprüften Daten gültig sind, sonst false.
     * @throws IOException
     */
	private boolean verify() throws IOException {
		boolean valid = true;
		
		String tempFileName = checksumDirectory+ "/temp.temp";
		TimeStampHandler tsHandler = new TimeStampHandler(tempFileName,checksumList, timeStampServer, checksumCertificate);
		tsHandler.validate();
		
		// The temp file is deleted before the hash list is checked. A leftover temp.temp would add
		// one to the recursive file count.
		File tempFile = new File(tempFileName);
		tempFile.delete();
		
		valid = verifyHashList(checksumList, checksumDirectory);

		if (valid)
			System.out.println("\nAlle Daten der ausgewählten Sicherung sind gültig!");
		else 
			System.out.println("\nEine oder mehrere Daten der ausgewählten Sicherung wurden verändert. Um herauszfinden um welche Daten es sich dabei handelt sehen Sie bitte in der obrigen Liste nach. Falls keine Daten verändert wurde so wurden Dateien hinzugefügt oder entfernt!");
		
		return valid;
	}
	
    /**
     * Diese Methode prüft ob der in der Liste steckende Hash für die Datei stimmt.
     * Daten werden bei dieser Prüfung geöffnet und ein neuer Hash gerechnet. 
     *
     * @param checksumList String, die Checksummen Liste.
     * @param directory String, der Ordner in welchem die zu prüfenden Daten "liegen".
     * @return boolean, True wenn alle gültig sind , sonst false.
     */
	private boolean verifyHashList(String checksumList, String directory) {
		boolean valid = true;
		
		if (!directory.endsWith("/")){
			/* 
			 * Falls nötig "/" anfügen, da später für das erstellen des Speicherpfades 
			 * der jeweiligen Dateien vorausgesetzt wird das jedes Verzeichnis 
			 * mit dem "/" Operator abgeschlossen wird.
			 */
			directory += "/"; 
		}
		
		int lineNumber = 1;
		
		try {
			// Open the list File
			FileInputStream fstream = new FileInputStream(checksumList);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				
				// Only lines after the three header lines are treated as entries. Blank lines and
				// the file-count line are skipped. Each entry is the stored hash, one space, then
				// the relative path. Everything after the first space is the path, so a path may
				// itself contain spaces.
				if ((lineNumber > 3) && !(line.contains("Dateien Anzahl: ")) && !(line.equals(""))) {
					
					String hash = line.substring(0, line.indexOf(" "));
					String filename = directory + line.substring(line.indexOf(" ") + 1, line.length());
		
					AbstractChecksum checksum = null;
					
					try {
						checksum = JacksumAPI.getChecksumInstance("sha-512");
					} catch (NoSuchAlgorithmException e1) {
					}
				
					try {
						checksum.readFile(filename);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
		
					boolean check;
					String info;
					
					// The part of the SHA-512 result's toString() before the first space is
					// compared with the stored hash. Any mismatch marks the whole backup invalid,
					// but the remaining entries are still checked and listed.
					if (checksum.toString().substring(0, checksum.toString().indexOf(" ")).equals(hash)) {
						check = true;
					}
					else {
						check = false;
						valid = false;
					}
						
					if (check)
						info = "[Gültig]";
					else
						info = "[Ungültig]";
					
					System.out.println(info + ":" + filename);
				}
				
				lineNumber++;
				
				// The count line is handled after the entry check for the same line. If the counts
				// differ, the method returns at once and later lines are not checked.
				if(line.contains("Dateien Anzahl: ")) {
					
					// The number after ": " is parsed, so "Dateien Anzahl: 12" gives 12.
					int fileCount = Integer.parseInt(line.substring(line.indexOf(": ")+2, line.length()));				
					if (validateFileCount(directory, fileCount)) {
						System.out.println("[Info]:Die Sicherung beinhaltet " + fileCount + " Datei(en).");
					}
					else {
						System.out.println("[Info]:Die Sicherung sollte "+fileCount+" Datei(en) enthalten, dies ist allerdings nicht der Fall. Es wurden entweder Daten entfernt oder hinzugefügt!");
						valid=false;
						in.close();
						return valid;
					}
				}
		
			}
			// Close the input stream
			in.close();
		} catch (Exception e) {// Catch exception if any
			System.err.println("Error: " + e.getMessage());
			valid = false;
		}
		
		return valid;
	}
	
    
    /**
     * Diese Methode prüft ob die Anzahl der Dateien im übergebenen Verzeichnis, 
     * gleich der geprüfte Anzahl der Checksummen Liste ist.
     *
     * @param directory String, das zu prüfende Verzeichnis.
     * @param count int, die Anzahl welche auf Gleichheit geprüft werden soll. 
     * @return boolean, True wenn eine Gleichheit vorliegt, sonst false.
     * @throws FileNotFoundException
     */
	private boolean validateFileCount(String directory, int count) throws FileNotFoundException {
		
		File dir = new File(directory);
		
		int realCount = getFileCount(dir);
		// Erwartet werden zwei Dateien je Listeneintrag plus fünf weitere Dateien.
		if (realCount == ((count*2)+5)) {
			return true;
		}
		else {
			return false;
		}
		
	}
	
	
    /**
     * Diese Methode liest die Anzahl alle Dateien in einem Verzeichnis aus.
     *
     * @param file File, der File in welchem die Anzahl erhoben wird.
     * @return int, die Anzahl des Parameters File.
     */
	public int getFileCount(File file) {
		
		// A plain file counts as 1. A directory counts only what it contains, recursively. A
		// directory whose listing returns null counts 0.
		if (!file.isDirectory()) return 1;

		int count = 0;
		
		File[] files = file.listFiles();
		if (files != null){
			for(File f : files){
				count += getFileCount(f);
			}
		}
		
		return count;
	}


	private void printHelp() {
		System.out.println("Die folgende Hilfe bezieht sich auf die Verwendung von Webstamp über die Konsole.");
		System.out.println();
		System.out.println("Benutzung");
		System.out.println("Es existieren drei Kommandos welche mit der Variable -c eingeleitet werden: 'store', 'verify' und 'help'");
		System.out.println("------------------------------------------------------------");System.out.println();
		System.out.println("-c store");
		System.out.println("Zweck: Führt die Sicherung einer Webseite durch.");
		System.out.println("Beispiel: -c store -url http://www.google.at -dir C:/Downloads -name Google -fetchExtDomains true -f2 fetchHTMLScripts");
		System.out.println();
		System.out.println("Der store Befehl erwartet 5 weitere Parameter.");
		System.out.println("-url\tDie URL der zu sichernden Webseite.");
		System.out.println("-dir\tSpeicherort auf der Festplatte, wo die Sicherung abgelegt werden soll.");
		System.out.println("-name\tProjektordner welcher am Speicherort für die Sicheurng angelegt wird.");
		System.out.println("-fetchExtDomains\tGibt an ob Inhalte der Webseite welche sich nicht auf ihrer Domain befinden gesichert werden soll. Gültige Werte sind (true/false). Die Verwendung von true wird empfohlen!");
		System.out.println("-fetchHTMLScripts\tGibt an ob HTML Inhalte aus Javascript- und CSS-Dateien extrahiert werden sollen. Gültige Werte sind (true/false). Die Verwendung von false wird empfohlen.");
		System.out.println("------------------------------------------------------------");System.out.println();
		System.out.println("-c verify");
		System.out.println("Zweck: Verifiziert ob die Dateien einer gespeicherten Webseite verändert wurden.");
		System.out.println("Beispiel: -c verify -dir C:/Downloads");
		System.out.println();
		System.out.println("Der verify Befehl erwaret einen weiteren Parameter.");
		System.out.println("-dir Der bei der Sicherung angegebene Speicherort (Projektordner).");
		System.out.println("------------------------------------------------------------");System.out.println();
		System.out.println("-c help");
		System.out.println("Zweck: Zeigt diese Hilfe an");
		System.out.println("Beispiel: -c help");
		System.out.println("------------------------------------------------------------");
		System.exit(0);
	}
	/**
	 * invokeLater queues the append on the Swing event thread.
	 */
	private void updateTextArea(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				outputArea.append(text);
			}
		});
	}

	private void redirectSystemStreams() {
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// A single byte is turned straight into a char. Byte arrays below are decoded with
				// the platform default charset.
				updateTextArea(String.valueOf((char) b));
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				updateTextArea(new String(b, off, len));
			}

			@Override
			public void write(byte[] b) throws IOException {
				write(b, 0, b.length);
			}
		};
		// Autoflush is on, so every println reaches the text area immediately. Both streams share
		// the same target.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));

	}

}
