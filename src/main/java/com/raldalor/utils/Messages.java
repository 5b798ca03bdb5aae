package com.raldalor.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;

/** Messages Utils
 * 
 */
public class Messages {
	private static final String defaultLocale = "en";
	
	public static String locale = "en";
	
	/** Properties contenente i messaggi */
	private static Properties msgs = new Properties();
	
	/** Carica i messaggi dal file */
	public static void load() {
		String nextLine;
		FileHandle fh = null;
		
		// Carico file locale
		try {
			// The file path is "locale/messages_<locale>.txt"; if the locale is null, the path
			// contains "null" and falls back to the default.
			fh = Gdx.files.internal("locale/messages_" + locale + ".txt");
		} catch (Exception e) { }
		
		// Se non esiste, provo a caricare messaggi default
		if (fh == null || !fh.exists()) {
			fh = Gdx.files.internal("locale/messages_" + defaultLocale + ".txt");
			// After a fallback, locale reports the language actually loaded.
			locale = defaultLocale;
		}
		
		// If neither file exists, nothing is loaded and get returns empty strings.
		if (fh.exists()) {
			// The file is read as UTF-8, and the reader is closed at the end.
			BufferedReader reader = new BufferedReader(fh.reader("UTF-8"));
			try {
				while ((nextLine = reader.readLine()) != null) {
					// Only the first colon splits the line, so values may contain colons; lines
					// without a colon are skipped. A repeated key keeps its last value.
					int sepIndex = nextLine.indexOf(":");
					if (sepIndex != -1) {
						String key = nextLine.substring(0, sepIndex).trim();
						// The two-character sequence backslash-n becomes a real newline.
						String msg = nextLine.substring(sepIndex + 1).trim().replace("\\n", "\n");
						// Entries are added to the existing map without clearing it, so calling
						// load twice merges the files.
						msgs.setProperty(key, msg);
					}
				}
			} catch (IOException e) {
			} finally {
				try { reader.close(); } catch (IOException e) { }
			}
		}
	} // Messages::load
	
	/** Ritorna il messaggio corrispondente alla chiave msgID.
	 * In caso non sia stato caricato, torna una stringa vuota.
	 * @param msgID chiave
	 * @return il messaggio corrispondente alla chiave */
	public static String get(String msgID) {
		String msg = msgs.getProperty(msgID);
		if (msg == null) msg = "";
		return msg;
	} // Messages::get
	
	/**
	 * Setta la locale. Da usare PRIMA di Messages.load()
	 * @param l la nuova locale
	 */
	public static void setLocale(String l) {
		// The change only takes effect on the next load().
		locale = l;
	} // Messages::setLocale
	
} // Messages
