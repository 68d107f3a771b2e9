package lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jonelo.jacksum.JacksumAPI;
import jonelo.jacksum.algorithm.AbstractChecksum;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

public class Website {

	private URL url;
	/**
	 * Compared in makeLocalLink, where the start URL without parameters is given the ".file"
	 * suffix.
	 */
	private URL urlStripped; //Start-URL ohne Parameter
	private String domain;
	private String userAgent;
	/**
	 * Work queue of absolute URL strings. process always takes element 0 and removes it after
	 * handling, so URLs found while handling one resource are processed after everything already
	 * queued.
	 */
	private ArrayList<String> links;
	/**
	 * Every URL that was ever queued or processed. It is checked before queueing so that no URL is
	 * added twice.
	 */
	private ArrayList<String> linksDone;
	/**
	 * After the constructor this is the root directory plus the project name; the original copies
	 * are stored under it.
	 */
	private String storageRoot;
	private String storageRootLive;
	/**
	 * Length of the bare root directory passed to the constructor. writeChecksumSHA512 cuts this
	 * many characters off each path so checksum entries name files relative to the root.
	 */
	private int storageRootLength;
	private boolean storeExternalFiles;
	private boolean storeHTMLFromCSSJS;
	private String startFile;
	/**
	 * Matches CSS-style url(...) with optional spaces and optional single or double quotes, e.g.
	 * url('img/a.png'). Only the characters in the bracket class are accepted between the
	 * parentheses.
	 */
	private String regexUrl="url\\ *\\(\\ *[\"']?[:\\?\\.\\d\\w-_/=,]*[\"']?\\ *\\)";
	private String regexHttp="\"http(s)?[:\\?\\.\\d\\w-_/=]*\"";
	/**
	 * Timeout in milliseconds for both jsoup fetches in store.
	 */
	private int jsoupReadTimeout=10000;
	
	/**
	 * Set in the constructor to 232 minus the live root's length. makeLocalLink truncates longer
	 * URL strings to this length before turning them into paths.
	 */
	private int maxUrlLength;
	
	String timeStampServer="http://zeitstempel.dfn.de/";
	String urlWhatIsMyIpCom="http://ip-lookup.example/ip.php";
	TimeStampHandler tsHandler;
	
	private String logDefault;
	private String logFilename;
	private String logChecksum;
	private String logHeader;
	private String configFile; //Datei welche den UserAgent String enthaelt
	/**
	 * Charset used by makeUrlsLocal to parse the live HTML file back from disk.
	 */
	private String charset="iso-8859-1"; //Zeichensatz der Sicherung (analysierte Seiten)
	/**
	 * linksTotalCount and linksCurrentCount feed the "(current/total)" progress prefix.
	 * filesTotalCount counts the original copies and is written to the checksum log at the end.
	 */
	private int linksTotalCount=0;
	private int linksCurrentCount=0;
	private int filesTotalCount;

	String timeStampCertificate;
	String tempFileName;

	/**
	 * The order of the steps matters: the root directory must exist before any log is written, the
	 * log paths must be set before initLogs, and the user agent must be read before
	 * initialURLValide, which may log headers. Example: storageRoot "C:/b/" and projectName
	 * "shop/" give originals under "C:/b/shop/", live copies under "C:/b/shop_live/" and logs such
	 * as "C:/b/shop_default.log". projectName must not be empty, or substring throws.
	 */
	public Website(String urlString, String storageRoot, String projectName, boolean storeExternalFiles, boolean storeHTMLFromCSSJS) throws IOException, URISyntaxException {
		

		initRootDir(storageRoot); //Der Root Folder muss zuerst erstellt werden.
		
		// Drops projectName's last character, e.g. "shop/" becomes "shop", to build the log file
		// names.
		String pName=projectName.substring(0, projectName.length()-1);
		logDefault=storageRoot+pName+"_default.log";
		logFilename=storageRoot+pName+"_filename.log";
		logChecksum=storageRoot+pName+"_checksum.log";
		logHeader=storageRoot+pName+"_header.log";
		configFile=System.getProperty("user.dir")+"/config.txt";

		initLogs(); //Header setzen	
		
		initUserAgent();
		
		// A start URL that fails the check only produces a notice; the crawl still runs.
		if(!initialURLValide(urlString))
		{
			System.out.println("Hinweis: Die angegebene URL existiert nicht, eine Sicherung wird trotzdem durchgeführt!");
		}
		
		timeStampCertificate=storageRoot+projectName.substring(0, projectName.length()-1)+"_certificate.log";
		tempFileName=storageRoot+projectName.substring(0, projectName.length()-1)+"_temp";
		// The handler receives the temp file, the checksum log, the time-stamp server and the
		// certificate log path. Its generateSignature is called once, at the end of process.
		tsHandler=new TimeStampHandler(tempFileName,logChecksum,timeStampServer,timeStampCertificate);
			
		url = new URL(urlString); //Start-URL setzen
		urlStripped = new URL(stripParameter(urlString)); //stripped-URL setzen
		domain = url.getHost(); //Host Adresse der start-URL setzen, um zu unterscheiden ob es sich um eine interne oder externe Ressource handelt.
		this.storeExternalFiles = storeExternalFiles; //Gibt an ob externe Dateien gespeichert werden sollen oder nicht.
		this.storeHTMLFromCSSJS =storeHTMLFromCSSJS; //Gibt an ob in CSS oder JS Dateien gefundene HTML Dateien gespeichert werden sollen.
		storageRootLength = storageRoot.length();
		this.storageRoot = storageRoot+projectName;
		this.storageRootLive = storageRoot+projectName.substring(0, projectName.length()-1)+"_live/"; //Speicherort der Seite, bei welcher die Links auf lokale Pfade umgeschrieben werden(auf dem lokalen PC)
		// Example: a live root "C:/b/shop_live/" of 15 characters leaves 217 characters for URLs.
		maxUrlLength=232-storageRootLive.length(); //Begrenzt die Laenge der lokalen Pfade
		linksDone = new ArrayList<String>();
		links = new ArrayList<String>();
		
		
		//Start Screen Ausgabe
		System.out.println("Der Sicherungsvorgang wurde gestartet.\nFolgende Webseite wird nun gesichert: "+url.toExternalForm());
		System.out.println("V_SHFCSSJS1:"+storeHTMLFromCSSJS); //OutputDebug
		System.out.println("V1_SEF:"+storeExternalFiles); //Ausgabe der Einstellungen
		
		Logger.write(logDefault,"Webseite: "+url.toExternalForm(),true);
		
		// The whole crawl runs here, so the constructor returns only after the backup and the
		// signature are finished.
		process();
	}
	
	//Erstellt dein Root-Verzeichnis
	private void initRootDir(String dir)
	{
		// mkdirs also creates any missing parent directories.
		File file = new File(dir);
		if(!file.exists()) file.mkdirs(); 
	}
	
	/**
	 * Joins every line of config.txt that does not start with "#" into one user agent, separated
	 * by single spaces. For example, the lines "Mozilla/5.0" and "(X11)" give "Mozilla/5.0 (X11)".
	 * A missing file or a read or close error ends the JVM with status 1.
	 */
	private void initUserAgent() 
	{
		userAgent=new String();
		FileInputStream fstream=null;
		try {
			fstream = new FileInputStream(configFile);
		} catch (FileNotFoundException e) {
			System.out.println("[Fehler]:Sicherung kann nicht durchgeführt werden da die Datei config.txt im Root-Verzeichnis des Programmes nicht gefunden werden kann."); 
			e.printStackTrace();
			System.exit(1);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(fstream));
		String line;
		try {
			while((line=reader.readLine())!=null)
			{
				//Hier Konfig auslesen, Zeilen mit # sind Kommentare
				if(!line.startsWith("#"))
				{
					if(userAgent.equals(""))
							userAgent=line;
					else userAgent+=" "+line;
				}
			}
		} catch (IOException e) {
			System.out.println("[Fehler]:Der UserAgent kann nicht aus der Datei config.txt gelesen werden. Überprüfen Sie bitte die Konfiguration");
			System.exit(1); 
			e.printStackTrace();
		}
		
		try {
			fstream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(1);
		}
	}

	private void process() throws IOException, URISyntaxException {
		
		// The start URL is the first queue entry and is counted so that progress starts at (1/1).
		links.add(url.toExternalForm()); //fuege Start-URL in die Liste der Links die noch bearbeitet werden muessen ein
		linksTotalCount++; //Counter erhoehen
		// parent stays empty only until the first reachable resource is handled. Several steps
		// below use the empty value to recognise the start URL.
		String parent="";
		
		while (links.size() > 0) {
			
			linksCurrentCount++;
			// The head of the queue is removed only at the end of the iteration, whether or not it
			// was reachable.
			String link = links.get(0); //link vormerken
			String filename=link;
			String filenameLive=filename;
			String filenameBefore=filename;

			System.out.print("("+linksCurrentCount+"/"+linksTotalCount+") ");
			System.out.flush();

			//fuege link als schon besichtigt in die Liste ein
			linksDone.add(link);

			String contentType = "";

			//Nur Ressource analysieren wenn sie auch wirklich erreichbar ist
			if (urlIsAvailable(link))
			{
				// Fetched through a separate connection; the content type decides how store saves
				// the resource and whether links are extracted from it.
				contentType = getContentType(link); //content-type der aktuellen url speichern

				/***Datei Anpassung***/
				//Bei der Startseite wird an eine URL mit "/" am Ende index.html angehaengt,
				//bei anderen URLs mit "/" am Ende wird das "/" durch ".file" ersetzt.
				if(filename.endsWith("/") && parent.isEmpty())
				{
					//parent ist "", somit erkennt man dass es sich um die "Start-Url" handelt
					filename+="index.html";
				}
				else
				{
					if(filename.endsWith("/"))
					{
						URL testUrl=new URL(filename);

						if(!(testUrl.equals(testUrl.toExternalForm()))&&!filename.endsWith(".file"))
						{
							filename=filename.substring(0,filename.length()-1)+".file";
						}
					}
				}


				filename=escapeParameter(filename); //Ersetzt Parameter- und Sonderzeichen im Dateinamen
				if(!filenameBefore.equals(filename))
				{
					Logger.write(logFilename,"Umbenennung: Vorher: "+filenameBefore+" Nachher: "+filename,true); 
				}

				filenameLive=filename; //Handelt es sich um die LiveVersion
				// The same escaped name gives two paths, one under storageRoot for the original
				// copy and one under storageRootLive for the live copy.
				filename=makeLocalLink(filename,false,false,false); //Lokaler Pfad der Originalversion
				filenameLive=makeLocalLink(filenameLive, false, false, true); //Lokaler Pfad der Live-Version
								
				// Only the first reachable resource has an empty parent, so only it is recorded as
				// the start file.
				if(parent.isEmpty())
				{
					startFile="file:///"+filenameLive; //Start-Dateiname abspeichern
					Logger.write(logDefault, "Start-Datei: "+filename, true);
				}
				
				// The original is stored before the live copy. Extraction and rewriting below both
				// read the live file, so they must come after the second store call.
				store(link, filename, link, contentType, false); //Speichert die Originalversion
				//hier die live-conforme anpassung
				store(link, filenameLive, link, contentType, true); //Speichert die Live-Version

				// From here on, parent is non-empty and serves as the base for resolving relative
				// links found in this resource.
				parent = link;

				//Nur aus HTML, CSS und JavaScript Dateien werden weitere Links ausgelesen
				if (contentType.startsWith("text/html") || contentType.startsWith("text/css")
						|| contentType.contains("javascript")){
					// Runs before makeUrlsLocal because it reads the live file while its links are
					// still absolute; after rewriting, they are local file paths.
					extractURLs(filenameLive,contentType, parent); //Ergaenzt die Liste der noch zu bearbeitenden Links
					makeUrlsLocal(filenameLive, contentType, parent, charset); //Wandelt die Url´s dieser Version in lokale Url´s um.
				}
			}
			//entferne link von der Liste der noch zu bearbeitenden link´s
			links.remove(link);
		}
		// Written once, after the queue is empty and every file checksum has been appended.
		Logger.write(logChecksum, "Dateien Anzahl: "+filesTotalCount, false);
		
		if(startFile!=null)
		{
			System.out.println("Der Sicherungsvorgang ist abgeschlossen.\nDie Standalone Version der Sicherung kann über folgenden Link aufgerufen werden: "+startFile);
			System.out.println("----------");
			
			Logger.write(logDefault, "Der Sicherungsvorgang ist abgeschlossen.\nDie Standalone Version der Sicherung kann über folgenden Link aufgerufen werden: "+startFile, true);
		}
		else 
		{
			System.out.println("Der Sicherungsvorgang ist abgeschlossen.");
			System.out.println("----------");
			Logger.write(logDefault, "Der Sicherungsvorgang ist abgeschlossen.",true);
		}
		// The three logs are checksummed into the checksum log, and the signature is generated
		// after all of them have been written.
		writeChecksumSHA512(logDefault);
		writeChecksumSHA512(logFilename);
		writeChecksumSHA512(logHeader);
		
		tsHandler.generateSignature();
	}

	//Veraendert die bereits gespeicherte Datei, und speichert die neue Version
	private void makeUrlsLocal(String file, String contentType, String parent, String charset) throws IOException {

		if (contentType.startsWith("text/html")) {

			Document doc=Jsoup.parse(new File(file), charset);
			Elements media = doc.select("[src]"); //Elemente mit src Attribut
			Elements imports = doc.select("link[href]"); //link Elemente mit href Attribut
			Elements objects = doc.select("object[data]"); //object Elemente mit data Attribut
			Elements scripts = doc.select("script"); //script tags

			for (Element src : media) {
				// The value must already be absolute, which the live store provides through
				// makeUrlsAbsolute. A value that is no URL, empty or e.g. "data:", stays as it is.
				URL url;
				try {
					url = new URL(src.attr("src"));
				} catch (MalformedURLException e) {
					continue;
				}
				String newUrl=getLocalLink(url);
				if(src.attr("src",newUrl).hasText()){ //attr() setzt den Wert bereits in der Bedingung
					src.attr("src", newUrl);
				}
			}
			
			for (Element link : imports) {
				URL url;
				try {
					url = new URL(link.attr("href"));
				} catch (MalformedURLException e) {
					continue;
				}
				String newUrl=getLocalLink(url);
				if(link.attr("href",newUrl).hasText()) //attr() setzt den Wert bereits in der Bedingung
					link.attr("href", newUrl);
			}

			for (Element object : objects) {
				// The data value is resolved against parent, so relative values work. A value that
				// cannot form a URL throws MalformedURLException out of this method.
				URL url = new URL(new URL(parent), object.attr("data"));
				String newUrl=getLocalLink(url);
				object.attr("data", newUrl);
			}
			
			//Hier muss nun noch der Body.html() dem regex uebergeben werden
			String data = doc.html();
			data = makeUrlsLocalRegex(data, parent, regexUrl, "(", ")");
			
			for (Element script : scripts) {
				String scriptData = script.data();
				scriptData=makeUrlsLocalRegex(scriptData, parent, regexHttp, "\"", "\"");
				// Replaces the script's original text wherever it occurs in the snapshot with the
				// rewritten text.
				data = data.replace(script.data(), scriptData);
			}
			
			doc.outputSettings().escapeMode(Entities.EscapeMode.extended); //Um HTML Entities zu speichern

			String docEncoding=doc.outputSettings().charset().name(); //Sollte wieder das gefundene Encoding verwendet werden.
			// The file is written in the charset jsoup reports for the document.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), docEncoding);
			writer.write(data);
			writer.close();
			
		} else if (contentType.startsWith("text/css")) {
			
			
			StringBuilder text = new StringBuilder();
			String NL = System.getProperty("line.separator");
			// Lines are rejoined with the platform line separator, so every line, including the
			// last, ends with it.
			Scanner scanner = new Scanner(new FileInputStream(file));
			while (scanner.hasNextLine()) {
				text.append(scanner.nextLine() + NL);
			}
			String data = text.toString();
			data = makeUrlsLocalRegex(data, parent, regexUrl, "(", ")");
			OutputStreamWriter writer = new OutputStreamWriter(
					new FileOutputStream(file));
			writer.write(data);
			writer.close();
			scanner.close();
			
		}
	}

	/**
	 * With live=false, it downloads the raw bytes, logs the resolved IP, the external IP and the
	 * request and response headers, writes the SHA-512 checksum and counts the file. With
	 * live=true, HTML is fetched with jsoup, its links are made absolute and it is written in the
	 * document's charset. CSS and JavaScript are downloaded and rewritten with absolute URLs, and
	 * other types are kept as downloaded.
	 */
	private void store(String url, String filename, String parent, String contentType, boolean live) throws MalformedURLException, IOException, URISyntaxException {
		
		File file = new File(filename); //filename  == Path and Filename
		File dir = file.getParentFile(); //get only the Path

		// Console and default-log output happen only on the live pass, so each resource is
		// announced once.
		if(live) { System.out.println(url + " [" + contentType + "]"); Logger.write(logDefault, "Speichere ["+contentType+"] Datei:"+file.toString()+" von URL ["+url+"]",true);}
		
		if (!dir.exists())
			dir.mkdirs(); //legt das Verzeichnis an, wenn nicht existiert

		// process passes the URL itself as parent, so resolving it here gives back the same URL.
		if (!parent.equals("")) {
			url = new URL(new URL(parent), url).toString(); //url relativ zu parent aufloesen
		} else {
			parent = url; //parent = "" somit url in parent kopieren
		}
		

		if (contentType.startsWith("text/html")) {
			
			//Ist das Dokument nicht abrufbar, wird es nicht als HTML behandelt
			try {
				// A probe fetch: an IOException switches the content type to "unknown", so the
				// resource is saved by the byte-copy branch instead.
				Document doc = Jsoup
						.connect(url)
						.header("HTTP_ACCEPT","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
						.userAgent(userAgent).timeout(jsoupReadTimeout).get();	
			} catch (IOException e) {
				contentType="unknown";
				System.out.println("Es ist ein unerwarteter Fehler aufgetreten!");
			}
		}
		
		if (contentType.startsWith("text/html")) {

				// Second fetch of the same page; any exception here leaves the method.
				Document doc = Jsoup
						.connect(url)
						.header("ACCEPT",
								"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
						.header("ACCEPT_LANGUAGE",
								"de-de,de;q=0.8,en-us;q=0.5,en;q=0.3")
						.header("ACCEPT_ENCODING", "gzip, deflate")
						.header("ACCEPT_CHARSET",
								"ISO-8859-1,utf-8;q=0.7,*;q=0.7")
						.header("DNT", "1").userAgent(userAgent)
						.timeout(jsoupReadTimeout).referrer("http://www.google.at").get();					
				
				//Links in absolute Links umaendern.
				doc.setBaseUri(parent); 

				// For the original copy, the jsoup document is not used; the server's bytes are
				// stored so that the checksum covers exactly what was received.
				if(!live)
				{					
					URL urlN = new URL(url);				
	
					String host = urlN.getHost();
					InetAddress address = InetAddress.getByName(host);
					String ip = address.getHostAddress();
					
					HttpURLConnection conn = (HttpURLConnection) urlN.openConnection();
					conn.addRequestProperty("User-Agent", userAgent);
					conn.setUseCaches(false);
					
					// getRequestProperties is only allowed before the connection exists, and
					// getHeaderFields makes the request. These two calls must stay in this order.
					Map reqHeaderFields = conn.getRequestProperties();
					Map resHeaderFields = conn.getHeaderFields();
					
					InputStream in = conn.getInputStream();
					DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
					
					OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
					
					// Copies in 16 KiB blocks until read returns -1 at the end of the stream.
					byte[] buff = new byte[16384];
					int count;
					while((count=dis.read(buff)) != -1 ){
						out.write(buff,0,count); 
						}
					
					Set resHeaders=resHeaderFields.entrySet();
					Set reqHeaders=reqHeaderFields.entrySet();
					
					Logger.write(logHeader, "[URL: "+url+"]"+" ["+ip+"]", true);
					// getExternalIp makes one extra request for every original file stored.
					Logger.write(logHeader, "[Request IP: "+getExternalIp()+"]", true);
					Logger.write(logHeader, "[HEADER Request]",true);
					
					for (Iterator i=reqHeaders.iterator(); i.hasNext();) {
						 
						Map.Entry map = (Map.Entry)i.next();
						// The entry with a null key is the status line, e.g. "HTTP/1.1 200 OK".
						// Brackets from the list's toString are stripped, so "[text/html]" becomes
						// "text/html".
						if(map.getKey()==null)
						{
							Logger.write(logHeader, map.getValue().toString().replace("[","").replace("]", ""),true);
						}
						else Logger.write(logHeader,map.getKey()+": "+map.getValue().toString().replace("[","").replace("]", ""),true);
						
					}
					
					Logger.write(logHeader, "[HEADER Response]",true);
					for (Iterator i=resHeaders.iterator(); i.hasNext();) {
					 
						Map.Entry map = (Map.Entry)i.next();
						if(map.getKey()==null)
						{
							Logger.write(logHeader, map.getValue().toString().replace("[","").replace("]", ""),true);
						}
						else Logger.write(logHeader,map.getKey()+": "+map.getValue().toString().replace("[","").replace("]", ""),true);
						
					} 
					Logger.write(logHeader, "\n",false);
					 
					out.close();
					in.close();
					
					// Runs after out.close so that all buffered bytes are on disk before they are
					// hashed.
					writeChecksumSHA512(filename);
					
					filesTotalCount++;
					// Returns so that the live-only steps below are skipped for the original copy.
					return;
				}
				
				// Reached only on the live pass for HTML.
				doc = makeUrlsAbsolute(doc, parent);

				doc.outputSettings().escapeMode(Entities.EscapeMode.extended); //Um HTML Entities zu speichern
				String docEncoding=doc.outputSettings().charset().name(); //Sollte wieder das gefundene Encoding verwendet werden.
				OutputStreamWriter writer = new OutputStreamWriter(
						new FileOutputStream(filename),docEncoding);
				writer.write(doc.html());
				writer.close();

		} else {
				try {
					URL urlN = new URL(url);
					
					//Hier noch IP rausfinden
					String host = urlN.getHost();
					InetAddress address = InetAddress.getByName(host);
					String ip = address.getHostAddress();
					
					HttpURLConnection conn = (HttpURLConnection) urlN.openConnection();
					conn.addRequestProperty("User-Agent", userAgent);
					conn.setUseCaches(false);
					
					Map reqHeaderFields = conn.getRequestProperties();
					Map resHeaderFields = conn.getHeaderFields();
					
					InputStream in = conn.getInputStream();
					DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
					
					OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
					
					byte[] buff = new byte[16384];
					int count;
					while((count=dis.read(buff)) != -1 ){
						out.write(buff,0,count); 
						}
					
					// Closed before the file may be read back for rewriting below.
					out.close();
					// Header logging and file counting happen only for the original copy.
					if(!live)
					{
						Set resHeaders=resHeaderFields.entrySet();
						Set reqHeaders=reqHeaderFields.entrySet();
						
						Logger.write(logHeader, "[URL: "+url+"]"+" ["+ip+"]", true);
						Logger.write(logHeader, "[Request IP: "+getExternalIp()+"]", true);
						Logger.write(logHeader, "[HEADER Request]",true);
						
						for (Iterator i=reqHeaders.iterator(); i.hasNext();) {
							 
							Map.Entry map = (Map.Entry)i.next();
							if(map.getKey()==null)
							{
								Logger.write(logHeader, map.getValue().toString().replace("[","").replace("]", ""),true);
							}
							else Logger.write(logHeader,map.getKey()+": "+map.getValue().toString().replace("[","").replace("]", ""),true);
							
						}
						Logger.write(logHeader, "[HEADER Response]",true);
						for (Iterator i=resHeaders.iterator(); i.hasNext();) {
						 
							Map.Entry map = (Map.Entry)i.next();
							if(map.getKey()==null)
							{
								Logger.write(logHeader, map.getValue().toString().replace("[","").replace("]", ""),true);
							}
							else Logger.write(logHeader,map.getKey()+": "+map.getValue().toString().replace("[","").replace("]", ""),true);
						}
					
						Logger.write(logHeader, "\n",false);					
						
						filesTotalCount++;
						
						out.close();
						in.close();
					}					
					
					// The live CSS or JavaScript file is read back, rewritten and overwritten. CSS
					// gets only url(...) rewritten; JavaScript gets both quoted http literals and
					// url(...).
					if(live && (contentType.startsWith("text/css")||contentType.contains("javascript")))
					{
						//In der Live-Version die Urls der CSS und JavaScript Dateien absolut machen
						StringBuilder text = new StringBuilder();
						String NL = System.getProperty("line.separator");
						Scanner scanner = new Scanner(new FileInputStream(filename));
						while (scanner.hasNextLine()) {
							text.append(scanner.nextLine() + NL);
						}
						scanner.close();
						String data = text.toString();
						
						if(contentType.startsWith("text/css"))
							data=makeUrlsAbsoluteRegex(data, parent, regexUrl, "(", ")");
						else {
							data=makeUrlsAbsoluteRegex(data, parent, regexHttp, "\"","\"");
							data=makeUrlsAbsoluteRegex(data,parent, regexUrl,"(",")");
						} 
						
						OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filename));
						writer.write(data);
						writer.close();

						in.close();
						out.close();
						return;
						
					}
					else if(live) {
						in.close();
						return;
					}
						
					// Checksum for an original copy that is not HTML.
					writeChecksumSHA512(filename);
					out.close();
					in.close();
					
				} catch (FileNotFoundException e) {
					//Ressource nicht vorhanden, wird uebersprungen
				}
		}
	}

	private String makeLocalLink(String url, boolean addFile, boolean quotes, boolean live) throws IOException {
		
		
		// Example: with maxUrlLength 217, a URL of 300 characters keeps only its first 217. Both
		// the original and the shortened URL go to the filename log and the default log.
		if(url.length()>maxUrlLength)
		{
			Logger.write(logFilename, "---Kürzung-URL---",true);
			Logger.write(logFilename, "Original URL:["+url+"]["+url.length()+"]",true);
			Logger.write(logDefault, "---Kürzung-URL---",true);
			Logger.write(logDefault, "Original URL:["+url+"]["+url.length()+"]",true);
			
			url=url.substring(0, maxUrlLength);
			
			Logger.write(logFilename, "Gekürzte URL:["+url+"]["+url.length()+"]\n",true);
			Logger.write(logDefault, "Gekürzte URL:["+url+"]["+url.length()+"]\n",true);
		}
		
		//Die Start-URL ohne Parameter erhaelt die Endung .file
		if (url.equals(urlStripped.toExternalForm())
			|| (!url.endsWith("/") && urlStripped.toExternalForm().equals(url+ "/")))
		{
			url+=".file";
		}
		
		
		//Protokoll und ungueltige Zeichen entfernen
		url = url.replace("https://", "");
		url = url.replace("http://", "");
		url = url.replace("www.", "");
		url = url.replace("://", "");
		// Removing "//" joins the parts on either side, e.g. "a//b" becomes "ab".
		url = url.replace("//", "");
		url = url.replace(":8080", "");
		url = url.replace("../", "");
		url = url.replace("%", "");
		url = url.replace(":", "");
		url = url.replace("<", "");
		url = url.replace(">", "");
		url = url.replace(":", "");
		url = url.replace("\"", "");
		url = url.replace("\\", "");
		url = url.replace("|", "");
		url = url.replace("?", "");
		url = url.replace("*", "");
		while (url.contains("../"))
		{
			url = url.replace("../", "");
		}

		if (live) {
			url = storageRootLive + url;
		} else {
			url = storageRoot + url;
		}
		
		File tmpFile=new File(url);
		
		// getName is the last path segment; only a segment without any dot gets the ".file"
		// suffix.
		if(!tmpFile.getName().contains("."))
		{
			if(url.endsWith("/"))
				url=url.substring(0, url.length()-1);
			
				url=url+".file";
				Logger.write(logFilename, "Unbekannte Dateiendung: Dateiendung wurde auf .file festgelegt:[" +url+"]",true);
		}

		// The rewriting callers pass true here so the result can be used as a link inside the live
		// copy.
		if (addFile)
		{
			url = "file:///" + url;
		}
		if(quotes)
		{
			url= "\""+url+"\"";
		}
		return url;

	}

	//Ueberprueft ob die Endung so vorhanden ist
	private boolean isValidExtension(String extension) {
		ArrayList<String> extensions = new ArrayList<String>();

		if (extensions.contains(extension))
			return true;
		else
			return false;
	}
	
	/**
	 * HTML links come from ListLinks.getLinks. Each one needs a content type and, unless external
	 * files are stored, the start URL's host, and it is queued only if urlIsDone is false. CSS
	 * goes to getLinksFromCSS and JavaScript to getLinksFromJS. A malformed link is skipped.
	 */
	private void extractURLs(String file, String contentType, String url) throws IOException {

		Logger.write(logDefault, "Ressourcen werden von folgender Quelle extrahiert: ["+file+"] ["+contentType+"]",true);
		
		if (contentType.startsWith("text/html")) {
			
			ArrayList<String> newLinks = ListLinks.getLinks(file, url,
							storeExternalFiles, storeHTMLFromCSSJS, domain);
			for (int i = 0; i < newLinks.size(); i++) {
				
				String newLink=newLinks.get(i);
				
				try
				{
					URL newLinkURL = new URL(newLink);
					
					String host = newLinkURL.getHost();
					
					String curFileContentType = getContentType(newLink);
					if(curFileContentType==null)
					{
						continue;
					}
					if (!(storeExternalFiles)	&& !(host.equals(domain))) {
						continue;
					}
					if (!(urlIsDone(newLink))) {
						links.add(newLink);
						linksTotalCount++;
						
						Logger.write(logDefault, "Neue Ressource: ["+newLink+"]:["+curFileContentType+"]", true);

						// Marked as done as soon as it is queued, so a later page that links it
						// again does not queue it a second time.
						linksDone.add(newLink);
					}
				}
				catch(MalformedURLException e)
				{
				}

			}

		} else if (contentType.startsWith("text/css")) {
			getLinksFromCSS(file, contentType, url);

		} else if (contentType.contains("javascript")) {
			getLinksFromJS(file, contentType, url);
		}
	}

	/**
	 * Also treats "x/" as done when "x" is done; the reverse is not checked.
	 */
	private boolean urlIsDone(String url) {
		boolean result = false;

		if (linksDone.contains(url))
			return true;

		if (url.endsWith("/") && linksDone.contains(url.substring(0, url.length()-1)))
			return true;

		return result;
	}

	/**
	 * getFile holds the path plus the query, and the part from "?" onward is cut. Resolving
	 * against url keeps its protocol and host.
	 */
	public URL stripParameter(URL url) throws MalformedURLException {

		String urlString = url.getFile();
		int i = urlString.indexOf("?");

		if (i > -1) {
			urlString = urlString.substring(0, i);
		}
		return new URL(url, urlString);
	}

	public String stripParameter(String urlString) {

		int i = urlString.indexOf("?");

		if (i > -1) {
			urlString = urlString.substring(0, i);
		}
		return urlString;
	}

	//Prueft ob die Ressource erreichbar ist
	private boolean urlIsAvailable(String urlString) throws IOException
	{
		URL u = new URL(urlString);
		try 
		{
			HttpURLConnection huc = (HttpURLConnection) u.openConnection(); // to check if actual url is available
			huc.setRequestMethod("GET");

			huc.setRequestProperty("User-Agent", userAgent);
            huc.setUseCaches(false);
			huc.connect();
			int responseCode = huc.getResponseCode();
			huc.disconnect();

			//Sind Ressourcen verfuegbar?
			if (responseCode == 404 || responseCode ==403 || responseCode == 204 || responseCode == 400 || responseCode == 401 || responseCode == 500 || responseCode == 406 || responseCode == 505
					|| responseCode == 502 || responseCode == 503)
			{
			System.out.println("[UrlIsAvailable] NOT: "+urlString+" Code: "+responseCode); 
			
			// Checks that the log path has been set before writing to it.
			if(logDefault!=null)
			{
				Logger.write(logDefault,"Ressource konnte nicht gesichert werden: ["+urlString+"] Code: ["+responseCode+"]",true);
			}
			return false;
			}
			else //Verfügbar
			{
				if(urlIsAvailableModified(u.toExternalForm()))
					return true;
				
				System.out.println("[UrlIsAvailable] Ressource war nur auf einem Proxy vorhanden: "+urlString);
				
				if(logDefault!=null)
				{
					Logger.write(logDefault,"Ressource war nur auf einem Proxy vorhanden: ["+urlString+"]",true);
				}
				
				return false;
			}
		} catch (ClassCastException e3) { System.out.println("[UrlIsAvailable] Error_ClassCast: "+urlString);
			if(logDefault!=null)
			{
				Logger.write(logDefault,"Ressource konnte nicht gesichert werden: ["+urlString+"]",true);
			}
			return false; 
		}
		  catch(UnknownHostException e4){
			  System.out.println("Fehler: Unbekannter Host: "+urlString);
			  if(logDefault!=null)
			  {
				  Logger.write(logDefault,"Ressource konnte nicht gesichert werden: ["+urlString+"]",true);
			  }
			  return false;
		  }catch (ConnectException e2) { System.out.println("[UrlIsAvailable] Error_Connection refused: "+urlString); 
				if(logDefault!=null)
				{
					Logger.write(logDefault,"Ressource konnte nicht gesichert werden: ["+urlString+"]",true);
				}
		  return false;}
	}

	//Ueberprueft durch Anhaengen eines zusaetzlichen Parameters, ob die Seite nur über einen Proxy abrufbar ist.
	private boolean urlIsAvailableModified(String urlString) throws IOException
	{
		urlString=urlString.replace("#", "");
		
		URL u = new URL(urlString);
		if(u.equals(this.url)) return true; //Die vom User angegebene Start-URL gilt immer als verfuegbar.
		
		String query=u.getQuery();//Besteht bereits ein Query/Parameter
		
		StringBuffer sb=new StringBuffer(urlString);
		String newQueryQ="";
		
		if(u.getPath()==null)
		{
			newQueryQ="/?";
		}
		else newQueryQ="?";
		
		if(query==null) //Kein Parameter vorhanden, leeren Query anhaengen
		{
			sb.append(newQueryQ);
		}
		else //Zufaelligen zusaetzlichen Parameter anhaengen
		{	
			String validParam=getValidParam(query);
			sb.append(validParam);
		}
		
		u=new URL(sb.toString());
		
		try {
			HttpURLConnection huc = (HttpURLConnection) u.openConnection(); // to check if actual url is available
			huc.setRequestMethod("GET");

			huc.setRequestProperty("User-Agent", userAgent);

			huc.connect();

			int responseCode = huc.getResponseCode();

			huc.disconnect();

			// This list is shorter than the one in urlIsAvailable: 406, 502 and 503 count as
			// available here.
			if (responseCode == 404 || responseCode ==403 || responseCode == 204 || responseCode == 400 || responseCode == 401 || responseCode == 500 || responseCode == 505)
				return false;
			else
				return true;
		} catch (ClassCastException e3) { return false; } catch(UnknownHostException e4){
		return false;}
	}

	//get random valid Param, this is necessary for urlIsAvailableModified()
	private String getValidParam(String query) {
		//Zufaelliger Parametername, der im bestehenden Query nicht vorkommt
		int rand = (int)(Math.random() * 1000 + 1);
		String retString=("a"+rand);
		
		while(query.contains(retString))
		{
			 rand = (int)(Math.random() * 1000 + 1);
			 retString=("a"+rand);
		}
		
		return "&"+retString;
	}

	/**
	 * First collects url(...) links as in CSS, then reads the file again and collects
	 * double-quoted http literals.
	 */
	private void getLinksFromJS(String file, String contentType, String parent)
			throws FileNotFoundException, MalformedURLException {
		getLinksFromCSS(file, contentType, parent); //Nimmt CSS Links mit auf
		

		StringBuilder text = new StringBuilder();
		String NL = System.getProperty("line.separator");
		Scanner scanner = new Scanner(new FileInputStream(file));
		while (scanner.hasNextLine()) {
			text.append(scanner.nextLine() + NL);
		}
		scanner.close();
		//JavaScript nachsehen
		String data = text.toString();

		getLinksFromRegex(data, parent, regexHttp, "\"", "\"");
		

	}

	//fuer Links die in CSS´s enthalten sind
	private void getLinksFromCSS(String file, String contentType, String parent)
			throws FileNotFoundException, MalformedURLException {

		StringBuilder text = new StringBuilder();
		String NL = System.getProperty("line.separator");
		Scanner scanner = new Scanner(new FileInputStream(file));
		while (scanner.hasNextLine()) {
			text.append(scanner.nextLine() + NL);
		}
		scanner.close();
		String data = text.toString();
		getLinksFromRegex(data, parent, regexUrl, "(",")");
	}
	private String escapeParameter(String url)
	{
		//Alle Parameterzeichen ? # ; mit _ ersetzen, nach dem ? auch /
		int pos=url.indexOf("?");
		url=url.replace("?", "_");
		url=url.replace("#", "_");
		url=url.replace(";", "_");
		if(pos>-1)
		{
			String firstPart=url.substring(0,pos+1); //firstPart enthaelt ~/index.html_
			String secondPart="";
			if(url.length()-1>pos) //Prüft für secondPart ob Zeichen vorhanden sind.
			{
				 secondPart=url.substring(pos+1, url.length()).replace("/", "_");
			}
			url=firstPart+secondPart;
		}
		return url;
	}
	/**
	 * Example: "/a%20b;v=1" becomes "/a20b_v=1".
	 */
	private String makeFileConform(String file)
	{
		file=file.replace(";", "_");
		file=file.replace("%", "");
		
		return file;
	}
	
	private String makeUrlsAbsoluteRegex(String data, String parent,String regex, String signLeft, String signRight) throws MalformedURLException
    {
    	
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(data);
        ArrayList<String> regexFoundList = new ArrayList<String>();
        while (m.find()) {
        	
        int startBracket;
        int endBracket;
                
        String link = m.group();
        startBracket = (link.indexOf(signLeft)+1);
        endBracket = (link.lastIndexOf(signRight));
        link = link.substring(startBracket, endBracket);
        link = link.replace("\"", "");
        link = link.replace("'", "");
        link=link.trim();
        if(!link.isEmpty()){
            URL url = new URL(new URL(parent),link);
            
            String newUrl=url.toExternalForm();
            // replace already changes every occurrence of the match, so identical matches found
            // later are skipped.
            if (!regexFoundList.contains(m.group())){
                data=data.replace(m.group(), m.group().replace(link, newUrl)); //Nur gefundene Stellen ersetzen, nicht Teile anderer Links
                
                regexFoundList.add(m.group());
            }
        }
      }
        return data;
    }

	
	/**
	 * Uses the base URI set in store to make a href, src and link href values absolute. jsoup
	 * returns an empty string for a value it cannot resolve, and that empty string is then set on
	 * the attribute. The same document is returned after being changed in place.
	 */
	private Document makeUrlsAbsolute(Document doc, String parent) throws IOException {
        
        Elements links = doc.select("a[href]"); //<a href> Elemente
        
        for (Element link : links) { //macht absolute Pfade
            String curLink=link.attr("abs:href");
            link.attr("href",curLink);
        }
        
        Elements media = doc.select("[src]"); //Elemente mit src Attribut
        
        for (Element src : media) {
        	src.attr("src",src.attr("abs:src"));
        }

        Elements imports = doc.select("link[href]"); //link Elemente mit href Attribut
        
        for (Element link : imports) {
        	link.attr("href", link.attr("abs:href"));
        }

        //Das Ergebnis der Ersetzung in data wird nicht in das Dokument uebernommen
        String data = doc.html();
        Pattern p = Pattern.compile(regexUrl);
        Matcher m = p.matcher(data);
        while (m.find()) {
        	int startBracket;
            int endBracket;
                    
            String link = m.group();
            
            startBracket = (link.indexOf("(")+1);
            endBracket = (link.indexOf(")"));
            		
            link = link.substring(startBracket, endBracket);
            link = link.replace("\"", "");
            link = link.replace("'", "");
            link=link.trim();
            if(!link.isEmpty()){
                URL newUrl = new URL(new URL(parent),link);
                String path=newUrl.getPath();
                String newUrlReplaced=makeLocalLink(newUrl.getProtocol()+"://"+newUrl.getHost()+path, true,false,true);
                           
                data=data.replace(link, newUrlReplaced);
                }
            
    	}
        return doc;
    }
	private String getLocalLink(URL url) throws IOException
	{
		String path=makeFileConform(url.getPath());
    	String params="";
    	
    	if(url.getQuery()!=null)
    		params=escapeParameter("?"+url.getQuery());
        
    	return makeLocalLink(url.getProtocol()+"://"+url.getAuthority()+path+params,true,false,true);
	}
	private String makeUrlsLocalRegex(String data, String parent, String regex, String signLeft, String signRight) throws IOException
    {
    	
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(data);
        ArrayList<String> regexFoundList = new ArrayList<String>(); //Wird notwendig um nicht mehrmals die einzelnen Gruppen, unter Matcher zu ersetzen.
        
        while (m.find()) {
        	
        int startBracket;
        int endBracket;
                
        String link = m.group();
        startBracket = (link.indexOf(signLeft)+1);
        endBracket = (link.lastIndexOf(signRight));
        link = link.substring(startBracket, endBracket);
        link = link.replace("\"", "");
        link = link.replace("'", "");
        link=link.trim();
        if(!link.isEmpty()){
            URL url = new URL(new URL(parent),link);
                           
            String path=makeFileConform(url.getPath());
            
            String params="";
            
            if(url.getQuery()!=null)
            	params=escapeParameter("?"+url.getQuery());
            
            String newUrl=makeLocalLink(url.getProtocol()+"://"+url.getAuthority()+path+params,true,false,true);
            
            if (!regexFoundList.contains(m.group())){
                data=data.replace(m.group(), m.group().replace(link, newUrl)); //Nur gefundene Stellen ersetzen, nicht Teile anderer Links
                regexFoundList.add(m.group());
            }
        }
      }
        return data;
    }

	/**
	 * For each match, it resolves the link against parent, requires urlIsAvailable and a content
	 * type allowed by storeHTMLFromCSSJS, then queues it if it is internal or external files are
	 * stored and it is not yet in linksDone. Exceptions for one match are caught so that the scan
	 * continues with the next. The data is returned unchanged.
	 */
	private String getLinksFromRegex(String data, String parent, String regex,String signLeft,String signRight) throws MalformedURLException
    {
    	
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(data);
        while (m.find()) {
        
        int startBracket;
        int endBracket;
                
        String link = m.group();
        
        startBracket = (link.indexOf(signLeft)+1);
        endBracket = (link.lastIndexOf(signRight));
        link = link.substring(startBracket, endBracket);
        link = link.replace("\"", "");
        link = link.replace("'", "");
        link=link.trim();
        try{
            URL url = new URL(new URL(parent),link);
            link=url.toExternalForm();
            
            // Opens and closes a connection before the availability check.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            conn.disconnect();


            if(urlIsAvailable(link))
            {
            	//Test storeHTMLFromCSS/JS Flag before adding
            	String contentType = getContentType(link);
            	if(contentType.startsWith("text/html") && !storeHTMLFromCSSJS){
            		continue;
            	}
            URL newUrl = new URL(new URL(parent),link);
            String host = newUrl.getHost();
            boolean exists = linksDone.contains(newUrl.toExternalForm());
            
            if (!(link.isEmpty()) && (storeExternalFiles || (host.equals(domain))) && !(exists))
            {
                links.add(newUrl.toExternalForm());
                linksTotalCount++;

                linksDone.add(newUrl.toExternalForm());
            }
            
            }
            }catch(MalformedURLException e){
            }catch (IOException ex) {
                ex.printStackTrace();
              } catch(NullPointerException e){
              }
            catch (IllegalArgumentException e){
            }
     
      }
        return data;
    }

	/**
	 * Each call makes its own request. A missing Content-Type becomes "unknown", so callers can
	 * use startsWith without a null check.
	 */
	private String getContentType(String url) throws MalformedURLException, IOException {
		URLConnection uc = new URL(url).openConnection();
		String contentType = uc.getContentType();
		if(contentType==null){
			contentType="unknown";
		}
		return contentType;
	}

	private void writeChecksumSHA512(String filename) {

		AbstractChecksum checksum = null; //Bestandteil des Jacksum´s
		try {
			checksum = JacksumAPI.getChecksumInstance("sha-512"); //Bestandteil des Jacksum´s
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		try {
			checksum.readFile(filename); //Bestandteil des Jacksum´s
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		try {
			// Example: with a root "C:/b/" of length 5, "C:/b/shop/ex.org/a.css" is logged as
			// "shop/ex.org/a.css". Every path passed in from this class starts with that root.
			checksum.setFilename(filename.substring(storageRootLength, filename.length())); //Dateiname relativ zum Root-Verzeichnis

			Logger.write(logChecksum, checksum.toString(),false);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the first line of the lookup service's response.
	 */
	private String getExternalIp() throws IOException
	{
		URL whatismyip = new URL(urlWhatIsMyIpCom);
       BufferedReader in = new BufferedReader(new InputStreamReader(
                       whatismyip.openStream()));

       String ip = in.readLine(); //you get the IP as a String

       in.close();
       
       return ip;
	}
	
	/**
	 * Writes the header text of the filename, default and header logs before the crawl writes its
	 * entries.
	 */
	private void initLogs() throws IOException
	{
		Logger.write(logFilename, "---Diese Log-Datei enthält alle Dateinamen welche im Rahmen der Sicherung geändert werden mussten auf Grund von ungültigen Zeichen oder eines zu langem Dateinamens---",false);
		Logger.write(logDefault, "---In dieser Log-Datei befinden sich alle erforderlichen Informationen um den Sicherungsvorgang nachvollziehen zu können. Enthalten sind jende Daten welche beim Sichern auf der Konsole angezeigt werden sowie zusätzliche Informationen bezüglich der Herkunft einzelner Dateien---\n",false);
		Logger.write(logHeader, "---In dieser Log-Datei befinden sich die HTTP Rquest und Response Header der einzelnen Dateien---\n",false);
		
	}
	
	/**
	 * Pads on the right to at least n characters, e.g. ("ab", 5) gives "ab   ". Longer strings are
	 * not cut.
	 */
	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", s);
	}
	
	/**
	 * Pads on the left, e.g. ("ab", 5) gives "   ab".
	 */
	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}
	
	/**
	 * Only a 200 answer to the HEAD request gives true, so a start URL that answers with a
	 * redirect gives false and only the notice is printed. A malformed URL ends the JVM with
	 * status 0. Any other exception logs the headers via logHeader and gives true; an IOException
	 * from logHeader itself leaves this method and the constructor.
	 */
	private boolean initialURLValide(String urlString) throws IOException
	{
		try
		{
		    // Only this request does not follow redirects, the requests of the crawl do.
		    HttpURLConnection con =(HttpURLConnection) new URL(urlString).openConnection();
		    con.setInstanceFollowRedirects(false);
		    con.setRequestMethod("HEAD");
		    if((con.getResponseCode()==HttpURLConnection.HTTP_OK))
		    {
		    	return true;
		    }
		    else return false;
		}
		catch (MalformedURLException e)
		{
		    System.out.println("Fehler: Die angegebene URL ist ungültig, bitte überprüfen Sie die entsprechende Einstellung.");
		    System.exit(0);
		    return false;
		}
		catch (Exception e)
		{
			logHeader(urlString);
		    return true; //Bei anderen Fehlern werden die Header protokolliert und die URL als gueltig angenommen
		    
		}
	}
	
	/**
	 * Logs the URL with its resolved IP, the external IP and the request and response headers in
	 * the same format store uses, but downloads no body. An unknown host is logged with the IP
	 * "Unbekannt".
	 */
	private void logHeader(String url) throws IOException
	{
		
		
		URL urlN = new URL(url);				

		String host = urlN.getHost();
		InetAddress address=null;
		String ip=null;
		try
		{
		 address = InetAddress.getByName(host);

		 ip = address.getHostAddress();
		}
		catch (UnknownHostException e)
		{
			 ip="Unbekannt";
			address = InetAddress.getLocalHost();
		}
		
		HttpURLConnection conn = (HttpURLConnection) urlN.openConnection();
		conn.addRequestProperty("User-Agent", userAgent);
		conn.setUseCaches(false);
		
		// getRequestProperties must come before getHeaderFields, which makes the request.
		Map reqHeaderFields = conn.getRequestProperties();
		Map resHeaderFields = conn.getHeaderFields();		
		
		Set resHeaders=resHeaderFields.entrySet();
		Set reqHeaders=reqHeaderFields.entrySet();
		
		Logger.write(logHeader, "[URL: "+url+"] ["+ip+"]", true);
		Logger.write(logHeader, "[Request IP: "+getExternalIp()+"]",true);
		
		Logger.write(logHeader, "[HEADER Request]",true);
		for (Iterator i=reqHeaders.iterator(); i.hasNext();) {
			 
			Map.Entry map = (Map.Entry)i.next();
			if(map.getKey()==null)
			{
				Logger.write(logHeader, map.getValue().toString().replace("[","").replace("]", ""),true);
			}
			else Logger.write(logHeader,map.getKey()+": "+map.getValue().toString().replace("[","").replace("]", ""),true);
			
		}
		
		Logger.write(logHeader, "[HEADER Response]",true);
		for (Iterator i=resHeaders.iterator(); i.hasNext();) {
		 
			Map.Entry map = (Map.Entry)i.next();
			if(map.getKey()==null)
			{
				Logger.write(logHeader, map.getValue().toString().replace("[","").replace("]", ""),true);
			}
			else Logger.write(logHeader,map.getKey()+": "+map.getValue().toString().replace("[","").replace("]", ""),true);
			
		} 
		Logger.write(logHeader, "\n",false);
		
	}
}
