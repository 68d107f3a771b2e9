/*
 * Extracts resource URLs from a saved HTML page. getLinks parses the local file with jsoup and
 * gathers links from url(...) references in the markup, double-quoted strings in script elements,
 * src attributes, non-canonical link hrefs, and object and iframe targets. The first two sources
 * are resolved against parent and checked over the network before being kept; the others are added
 * without requests. Each add is skipped if the exact string is already present, and a final pass
 * strips "../" and drops empty and mailto entries.
 */
package lib;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ListLinks {

	/**
	 * Sends a GET and treats only the listed status codes as unavailable; any other code, e.g. 301
	 * or 503, returns true. Connection failures throw to the caller.
	 */
	private static boolean urlIsAvailable(String urlString) throws IOException {
		URL u = new URL(urlString); // URL Klasse instanzen
		HttpURLConnection huc = (HttpURLConnection) u.openConnection(); // Verbindung öffnen
		huc.setRequestMethod("GET"); // Request METHOD festlegen
		huc.connect(); // Verbinden
		int responseCode = huc.getResponseCode();
		if (responseCode == 404 || responseCode == 403 || responseCode == 204
				|| responseCode == 400 || responseCode == 401
				|| responseCode == 500 || responseCode == 406) {
			return false;
		} else {
			return true;
		}

	}

	public static ArrayList<String> getLinks(String file, String parent, boolean storeExternalFiles, boolean storeHTMLFromCSSJS, String domain)
			throws IOException {
		ArrayList<String> linkList = new ArrayList<String>();

		File input = new File(file);
		Document doc = Jsoup.parse(input, "iso-8859-1");

		Elements media = doc.select("[src]");
		Elements imports = doc.select("link[href]");
		Elements objects = doc.select("object[data]");
		Elements iframes = doc.select("iframe[src]");
		Elements scripts = doc.select("script");

		String regexUrl = "url\\ *\\(\\ *[\"']?[:\\?\\.\\d\\w-_/=,]*[\"']?\\ *\\)"; //Regex for URLs in CSS

		String data = doc.html();
		
		Pattern pUrl = Pattern.compile(regexUrl);
		Matcher mUrl = pUrl.matcher(data);
		while (mUrl.find()) {
			String newLink = mUrl.group();
			

			int startBracket = newLink.indexOf("(")+1;
			int endBracket = newLink.indexOf(")");
			
			String cleanLink = newLink.substring(startBracket, endBracket);
			cleanLink = cleanLink.replace("\"", "");
			cleanLink = cleanLink.replace("'", "");
			cleanLink = cleanLink.trim();
			if(!cleanLink.isEmpty()){
				try{
					URL newUrl = new URL(new URL(parent), cleanLink);
					String host = newUrl.getHost();
					String contentType = getContentType(newUrl.toExternalForm());
					// HTML pages are never kept from CSS url() references; getContentType maps a
					// missing type to "unknown", so this test never sees null.
					if(!contentType.startsWith("text/html")){
						if(storeExternalFiles || host.equals(domain)){
							if (!linkList.contains(newUrl.toExternalForm())) {
								linkList.add(newUrl.toExternalForm());
							}
						}
					}
				}catch(IOException e){ //Ungueltige oder nicht erreichbare URL wird uebersprungen
				}
			}
		}
		for (Element script : scripts) { // Find all links with ["..."]
			// The lazy pattern takes each double-quoted string on its own, e.g. "a.js" + "b.js"
			// gives two matches; single-quoted strings are not matched.
			String regexHttp = "\".*?\""; //Regex for URL bettween two quotes
			Pattern pHttp = Pattern.compile(regexHttp);
			Matcher mHttp = pHttp.matcher(script.data());
			while (mHttp.find()) {
				String newLink = mHttp.group();
				
				int startBracket = newLink.indexOf("\"")+1;
				// Searching from index 1 skips the opening quote, so the substring is the text
				// between the quotes.
				int endBracket = newLink.indexOf("\"", 1);
				
				String cleanLink = newLink.substring(startBracket, endBracket);
				cleanLink = cleanLink.trim();
				
				try{
					URL url = new URL(new URL(parent), cleanLink);
					cleanLink = url.toExternalForm();
					URLConnection conn = url.openConnection();
					conn.connect();
					String host = url.getHost();
					String contentType = getContentType(url.toExternalForm());
					
					// Every quoted string is tried as a URL, so non-URL text is filtered here; &&
					// short-circuits, so the availability GET runs only after the content-type
					// test passes.
					if((!contentType.startsWith("text/html") || storeHTMLFromCSSJS) && urlIsAvailable(cleanLink) && (storeExternalFiles || host.equals(domain))){
						if (!linkList.contains(cleanLink)) {
							linkList.add(cleanLink);
						}
					}
				}catch(MalformedURLException e){
					
				}catch(IOException | NullPointerException | IllegalArgumentException e){
					
				}
			}
		}
		// [src] matches every element with a src, iframes included; the raw value is stored when
		// abs:src is empty.
		for (Element src : media) { //Check if src ist defined
			if (src.attr("abs:src").trim().isEmpty()) {
				if (!linkList.contains(src.attr("src"))) {
					linkList.add(src.attr("src"));
				}
			} else {
				if (!linkList.contains(src.attr("abs:src"))) {
					linkList.add(src.attr("abs:src"));
				}
			}
		}
		for (Element link : imports) { //Check if the element is a canocical link
			if (!link.attr("rel").equals("canonical")) {
				if (link.attr("abs:href").trim().isEmpty()) { //Check if abs: href is set
					if (!linkList.contains(link.attr("href"))) {
						linkList.add(link.attr("href"));
					}
				} else {
					if (!linkList.contains(link.attr("abs:href"))) {
						linkList.add(link.attr("abs:href"));
					}
				}
			}
		}
		for (Element object : objects) {
			// There is no try here: a malformed data value throws out of getLinks, and an empty
			// one resolves to parent itself.
			URL newUrl = new URL(new URL(parent), object.attr("data"));
			if (!linkList.contains(newUrl.toExternalForm())) 
				linkList.add(newUrl.toExternalForm());
		}
		for (Element iframe : iframes) { //Add Iframe source to linkList
			URL newUrl = new URL(new URL(parent), iframe.attr("src"));
			if (!linkList.contains(newUrl.toExternalForm()))
				linkList.add(newUrl.toExternalForm());
		}
		for (int i = 0; i < linkList.size(); i++) { //Clean Links
			linkList.set(i, linkList.get(i).replace("../", ""));
			if (linkList.get(i).isEmpty()) {
				linkList.remove(i);
				i--;
				continue;
			}
			if (i < linkList.size() && linkList.get(i).startsWith("mailto")) {
				linkList.remove(i);
				i--;
			}
		}

		return linkList;
	}

	/**
	 * The request happens inside getContentType, which returns null when no Content-Type header
	 * came back.
	 */
	private static String getContentType(String url)
			throws MalformedURLException, IOException {
		URLConnection uc = new URL(url).openConnection();
		String contentType = uc.getContentType();
		if (contentType == null) {
			contentType = "unknown";
		}
		return contentType;
	}

}
