import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** Builds the string tables BitmapFont reads, and /langs.utf8 WCP2010 reads, from src/main/strings/XX.txt
 *  (one string a line: id TAB text, "\n" = line break, "\\" = backslash, '#' lines are comments).
 *  java src/build/StringTables.java <stringsDir> <outDir> */
public class StringTables {
	static final String[] LANGS = { "EN", "FR", "IT", "DE", "ES" }; // WCP2010.langNames order

	public static void main(String[] a) throws IOException {
		Path in = Paths.get(a[0]), out = Paths.get(a[1]);
		Files.createDirectories(out);
		StringBuilder codes = new StringBuilder();
		int count = -1, langs = 0;
		for (String lang : LANGS) {
			Path src = in.resolve(lang + ".txt");
			if (!Files.exists(src))
				continue;
			List<String> s = read(src);
			if (count != -1 && s.size() != count)
				throw new IllegalStateException(lang + ": " + s.size() + " strings, expected " + count);
			count = s.size();
			// one page (0, N), then N strings of s16 length + UTF-8 bytes
			DataOutputStream d = new DataOutputStream(new FileOutputStream(out.resolve(lang + ".utf8").toFile()));
			d.writeShort(1);
			d.writeInt(0);
			d.writeInt(count);
			d.writeShort(count);
			for (String t : s) {
				byte[] b = t.getBytes(StandardCharsets.UTF_8);
				d.writeShort(b.length);
				d.write(b);
			}
			d.close();
			codes.append(codes.length() > 0 ? " " : "").append(lang.toLowerCase());
			langs++;
		}
		DataOutputStream d = new DataOutputStream(new FileOutputStream(out.resolve("langs.utf8").toFile()));
		d.writeShort(langs);
		d.writeUTF(codes.toString());
		d.close();
	}

	static List<String> read(Path src) throws IOException {
		List<String> s = new ArrayList<>();
		int n = 0;
		for (String line : Files.readAllLines(src, StandardCharsets.UTF_8)) {
			n++;
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int tab = line.indexOf('\t');
			if (Integer.parseInt(line.substring(0, tab)) != s.size())
				throw new IllegalStateException(src + ":" + n + ": expected id " + s.size());
			String t = line.substring(tab + 1).replace("\\\\", "\u0000").replace("\\n", "\n").replace('\u0000', '\\');
			if (t.replace("$s", "").replace("$d", "").indexOf('$') >= 0)
				throw new IllegalStateException(src + ":" + n + ": only $s and $d may follow '$'");
			for (char c : t.toCharArray())
				if (!(c >= 0x20 && c <= 0x7E || c >= 0xA0 && c <= 0xFE || c == '\n' || c == '\u201C' || c == '\u201E' || c == '\u20AC'))
					throw new IllegalStateException(src + ":" + n + ": no glyph for U+" + Integer.toHexString(c));
			s.add(t);
		}
		return s;
	}
}
