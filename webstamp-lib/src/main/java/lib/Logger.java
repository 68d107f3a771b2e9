/*
 * Appends one line to file f, creating it if missing, optionally prefixed by the current time in
 * the JVM default time zone; the writer is closed on each call.
 */
package lib;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Logger {
	
	public static void write(String f, String s, boolean time) throws IOException{
		TimeZone.getTimeZone("UTC+10");
		Date now = new Date();
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss ");

		String currentTime = df.format(now);
		FileWriter aWriter = new FileWriter(f, true);
		if(time){
			aWriter.write(currentTime + " " + s + "\n");
		}else{
			aWriter.write(s + "\n");
		}
		aWriter.flush();
		aWriter.close();
	}
	
}
