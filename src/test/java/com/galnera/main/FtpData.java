package com.galnera.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Test help: a copy of the sample FTP data (stubs/ftp-data) for a test's own FTP server, so that
 * what a test uploads or deletes leaves the sample as it is.
 */
public class FtpData {

	public static void copyTo(File root, String... leaveOut) throws IOException {
		Path from = Paths.get("stubs/ftp-data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (left(from, p, leaveOut)) continue;
				Path to = root.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static boolean left(Path from, Path p, String[] leaveOut) {
		for (String folder : leaveOut) {
			if (p.startsWith(from.resolve(folder))) return true;
		}
		return false;
	}
}
