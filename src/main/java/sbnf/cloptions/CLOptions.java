package sbnf.cloptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CLOptions {

	public static String VERSION_OPTION = "-+version";

	/**
	 * Removes each arg that fully matches one of the patterns and returns its matcher keyed by
	 * that pattern string. Patterns are tried in order, and the first match wins. If a later arg
	 * matches the same pattern, it replaces the earlier entry. args must be a modifiable list.
	 */
	public static Map<String, Matcher> options(
				List<String> args,
				String ... patterns) {
		Map<String, Matcher> options = new HashMap<>();
		int first = 0;
		while ( args.size() > first ) {
			boolean match = false;
			for ( String pattern : patterns ) {
				String arg = args.get(first);
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(arg);
				if ( m.matches() ) {
					options.put(pattern, m);
					args.remove(first);
					match = true;
					break;
				}
			}
			// Advance only on no match, because a removal shifts the next arg into index first.
			if ( !match ) first++;
		}
		return options;
	}

	public static String basePath(String filePath) {
		Path path = Paths.get(filePath);
		String f = path.getFileName().toString();
		// Drops everything from the first dot, so "dir/a.b.sbnf" gives "dir/a". A name starting
		// with a dot gives an empty name.
		f = f.split("\\.")[0];
		Path parent = path.getParent();
		if ( parent != null ) {
			String p = parent.toString();
			return Paths.get(p, f).toString();
		} else {
			return f;
		}
	}

	/**
	 * Return a (first-match) version identifier that may be found in an
	 * 'SBNF-version.txt' or (if that fails) 'META-INF/MANIFEST.MF'
	 * resource file.
	 * If no such line is found, return "Version: UNKNOWN".
	 *
	 * @return A string that purports to be a version identifier.
	 *
	 * @throws IOException if reading the resources file fails
	 */
	public static String getVersion() throws IOException {
		String manifestName = "META-INF/MANIFEST.MF";
		InputStream in = new CLOptions().getClass().getClassLoader()
			.getResourceAsStream("SBNF-version.txt");
		if ( in == null ) {
			in = new CLOptions().getClass().getClassLoader()
				.getResourceAsStream(manifestName);
		}
		if ( in != null ) {
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(in, StandardCharsets.UTF_8));
			String line = reader.readLine();
			while ( line != null ) {
				// Returns the whole line, prefix included, from the first resource found. The
				// manifest is read only when SBNF-version.txt is absent.
				if ( line.startsWith("IN2009-Version:") ) {
					reader.close();
					in.close();
					return line;
				}
				line = reader.readLine();
			}
			reader.close();
		}
		// Else:
		return "Version: UNKNOWN";
	}

}
