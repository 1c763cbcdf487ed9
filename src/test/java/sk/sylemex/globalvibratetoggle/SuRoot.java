package sk.sylemex.globalvibratetoggle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** The folder that stubs/su maps the device under (SU_ROOT, set by the build). */
class SuRoot {

	static final Path DIR = Paths.get(System.getenv("SU_ROOT"));

	/** A new device: the vibrator node is made again, writable, on su's next use. */
	static void reset() throws IOException {
		if (!Files.exists(DIR)) return;
		try (Stream<Path> paths = Files.walk(DIR)) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** From now on su refuses, as when the user denies the root prompt. */
	static void deny() throws IOException {
		Files.createDirectories(DIR);
		Files.createFile(DIR.resolve("denied"));
	}
}
