/*
 * Checks the version string read from the build, and the handling of command-line options and file
 * paths.
 */
package sbnf.cloptions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CLOptionsTest {
	@Test
	void versionFromBuild() throws IOException {
		assertTrue(CLOptions.getVersion().matches("IN2009-Version: [0-9][0-9.]*"),
			CLOptions.getVersion());
	}

	@Test
	void optionsAndBasePath() {
		List<String> args = new ArrayList<>(List.of("g.sbnf", "--version", "src.txt"));
		assertTrue(CLOptions.options(args, CLOptions.VERSION_OPTION)
			.containsKey(CLOptions.VERSION_OPTION));
		// The recognised option is taken out of the list, and the other arguments stay in their
		// original order.
		assertEquals(List.of("g.sbnf", "src.txt"), args);
		// Everything from the first dot in the file name is dropped.
		assertEquals("dir/a", CLOptions.basePath("dir/a.b.sbnf"));
	}
}
