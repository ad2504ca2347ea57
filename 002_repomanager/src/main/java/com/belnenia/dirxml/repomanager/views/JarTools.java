package com.belnenia.dirxml.repomanager.views;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class JarTools {

	/**
	 * Unpacks every entry of the archive into dir; an entry that would land outside dir is refused.
	 */
	public static void unzip(ZipFile zip, File dir) throws IOException {
		Tracer.trace(2, "Calling JarTools.unzip(" + zip.getName() + "," + dir + ")");
		Path base = dir.getCanonicalFile().toPath();
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			Path target = base.resolve(entry.getName()).normalize();
			if (!target.startsWith(base))
				throw new IOException("Entry " + entry.getName() + " is outside of " + dir);
			if (entry.isDirectory()) {
				Files.createDirectories(target);
			}
			else {
				Files.createDirectories(target.getParent());
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Packs the files of a feature folder into a JAR with paths relative to the folder. A failure
	 * is traced and leaves no JAR.
	 */
	public static void zipFeature(String folder, String jar) {
		Tracer.trace(2, "Calling JarTools.zipFeature(" + folder + "," + jar + ")");
		Path base = new File(folder).toPath();
		try (Stream<Path> walk = Files.walk(base); OutputStream out = Files.newOutputStream(new File(jar).toPath());
				ZipOutputStream zip = new ZipOutputStream(out)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path file: files) {
				zip.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			Tracer.trace(e.getMessage());
			e.printStackTrace();
			new File(jar).delete();
		}
	}

	/**
	 * Deletes a file, or a folder with its contents; a missing one is no error.
	 */
	public static void delete(File file) throws IOException {
		Tracer.trace(2, "Calling JarTools.delete(" + file + ")");
		if (!file.exists())
			return;
		try (Stream<Path> walk = Files.walk(file.toPath())) {
			for (Path path: walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				Files.delete(path);
		}
	}
}
