/*
 * Checks that Tracer writes to the file named in the plugin preferences, either after the file's
 * existing content or replacing it. Each traceTo call seeds a new temp file with one earlier line,
 * sets the three trace preferences, traces the messages and reads the file back. The After method
 * switches tracing off again.
 */
package com.belnenia.dirxml.repomanager.views;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.After;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

public class TracerTest {

	private final Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");

	@After
	public void traceOff() {
		prefs.putBoolean("TraceToFile", false);
	}

	private List<String> traceTo(String mode, String... messages) throws Exception {
		File file = File.createTempFile("trace", ".log");
		Files.write(file.toPath(), "earlier run\n".getBytes(StandardCharsets.UTF_8));
		prefs.putBoolean("TraceToFile", true);
		prefs.put("TraceToFileAppend", mode);
		prefs.put("TraceFile", file.getPath());
		for (String message: messages)
			Tracer.trace(message);
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void traceFileIsAppendedToOrStartedAfreshOncePerRun() throws Exception {
		// Append mode keeps the seeded line, so one message gives two lines.
		List<String> appended = traceTo("append", "first");
		assertEquals(2, appended.size());
		assertEquals("earlier run", appended.get(0));
		assertEquals(true, appended.get(1).endsWith("[1] first"));

		// Overwrite drops the seeded line: two messages give exactly two lines.
		List<String> overwritten = traceTo("overwrite", "one", "two");
		assertEquals(2, overwritten.size());
		assertEquals(true, overwritten.get(0).endsWith("one"));
		assertEquals(true, overwritten.get(1).endsWith("two"));
	}
}
