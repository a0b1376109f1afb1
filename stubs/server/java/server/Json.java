/*
 * Parses and writes JSON text with a single cursor over the input: parse descends recursively
 * through objects, arrays, strings and bare words, while write turns Maps, Lists and Strings back
 * into text and appends any other value through its string form.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON for the replacement of the app's content server (stubs/server, for running and testing the
 * app on this machine): reads catalogue.json and writes the answers. Objects are LinkedHashMaps,
 * arrays Lists, numbers Integers or Doubles.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String s) {
		return new Json(s).value();
	}

	private char next() {
		while (Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return s.charAt(i);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			if (next() == '}') {
				i++;
				return m;
			}
			while (true) {
				String k = (String) value();
				next();
				i++; // ':'
				m.put(k, value());
				if (next() == '}') {
					i++;
					return m;
				}
				i++; // ','
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			if (next() == ']') {
				i++;
				return l;
			}
			while (true) {
				l.add(value());
				if (next() == ']') {
					i++;
					return l;
				}
				i++; // ','
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (i++; (c = s.charAt(i++)) != '"';) {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if (c == 'n') {
						c = '\n';
					}
				}
				b.append(c);
			}
			return b.toString();
		}
		int start = i;
		while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) {
			i++;
		}
		String w = s.substring(start, i);
		if (w.equals("true") || w.equals("false")) {
			return Boolean.valueOf(w);
		}
		if (w.equals("null")) {
			return null;
		}
		return w.matches("-?\\d+") ? (Object) Integer.valueOf(w) : (Object) Double.valueOf(w);
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(o, b);
		return b.toString();
	}

	private static void write(Object o, StringBuilder b) {
		if (o instanceof Map) {
			b.append('{');
			int n = 0;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				write(e.getKey(), n++ > 0 ? b.append(',') : b);
				write(e.getValue(), b.append(':'));
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			int n = 0;
			for (Object v : (List<?>) o) {
				write(v, n++ > 0 ? b.append(',') : b);
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < ' ') {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		} else {
			b.append(o);
		}
	}
}
