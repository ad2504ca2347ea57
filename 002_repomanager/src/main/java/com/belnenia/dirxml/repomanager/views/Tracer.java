package com.belnenia.dirxml.repomanager.views;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

/**
 * Writes trace messages to the console and/or a file, as the TraceToConsole, TraceToFile,
 * TraceToFileAppend and TraceFile preferences say at the time of each message.
 */
public class Tracer {
	public static Boolean defaultTraceToFile       = false;
	// One of the preference page's radio values, "append" or "overwrite".
	public static String  defaultTraceToFileAppend = "append";
	public static Boolean defaultTraceToConsole    = false;
	public static String  defaultTraceFile         = System.getProperty("user.home") + File.separator + "ParcelService.log";

	/**
	 * Trace files that this run has written to; with "overwrite" a file is started afresh at its
	 * first message of a run.
	 */
	private static final Set<String> startedFiles = new HashSet<String>();

	public static void trace(String message) {
		trace(1, message);
	}

	public static synchronized void trace(int level, String message) {
		Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");
		boolean toConsole = prefs.getBoolean("TraceToConsole", defaultTraceToConsole);
		boolean toFile = prefs.getBoolean("TraceToFile", defaultTraceToFile);
		if (!toConsole && !toFile)
			return;
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + message;
		if (toConsole)
			System.out.println(line);
		if (toFile) {
			String traceFile = prefs.get("TraceFile", defaultTraceFile);
			boolean append = prefs.get("TraceToFileAppend", defaultTraceToFileAppend).equals("append") || startedFiles.contains(traceFile);
			try (FileWriter writer = new FileWriter(traceFile, append)) {
				writer.write(line + System.lineSeparator());
				startedFiles.add(traceFile);
			} catch (IOException e) {
				System.err.println("Parcel Service cannot write the trace file " + traceFile + ": " + e.getMessage());
			}
		}
	}
}
