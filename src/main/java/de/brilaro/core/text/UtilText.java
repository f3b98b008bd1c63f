/*
 * Static helpers over strings and their UTF-8 bytes; none keeps state, and the private constructor
 * prevents instances. The file and stream helpers read or write the whole content in one go and
 * close only the streams they open themselves.
 */
package de.brilaro.core.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static text helpers.
 */
public class UtilText
{
	private UtilText()
	{
	}

	/**
	 * Splits at every separator and drops empty tokens: "" and "/" give no token, "a=" gives ["a"].
	 */
	public static String[] split(String s, char separator)
	{
		List<String> res = new ArrayList<String>();
		int start = 0;
		// Letting i reach the length treats the end as one more separator, so the last token needs
		// no separate step; "a//b" gives ["a","b"] because the empty run between the slashes has i
		// == start.
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == separator)
			{
				if (i > start)
				{
					res.add(s.substring(start, i));
				}
				start = i + 1;
			}
		}
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Reads the rest of the stream as UTF-8 text; the stream stays open.
	 */
	public static String readUTF(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Copies in 8 KB chunks until read returns -1; the whole content is held in memory before
		// it is decoded.
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			bout.write(buf, 0, n);
		}
		// Decoding all the bytes at once keeps multi-byte sequences whole when they span chunk
		// boundaries; malformed bytes become replacement chars, as the String constructor does
		// with a Charset.
		return new String(bout.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String readUTF(File file) throws IOException
	{
		// The stream is opened here and closed in finally, even when reading throws.
		FileInputStream fin = new FileInputStream(file);
		try
		{
			return readUTF(fin);
		}
		finally
		{
			fin.close();
		}
	}

	/**
	 * Writes the text as UTF-8, replacing the file's content.
	 */
	public static void writeUTF(File file, String text) throws IOException
	{
		// FileOutputStream truncates an existing file, so the old content is gone even if the
		// write then fails.
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			out.close();
		}
	}

	public static InputStream asInputStream(String s, String charSet) throws UnsupportedEncodingException
	{
		// An unknown charset name throws UnsupportedEncodingException from getBytes.
		return new ByteArrayInputStream(s.getBytes(charSet));
	}

	/**
	 * UTF-8 encoding done char by char, without surrogate pairing or replacement: every char takes
	 * one to three bytes, so distinct strings, unpaired surrogates included, give distinct bytes.
	 */
	public static byte[] asBytesUTFCustom(String s)
	{
		// The initial capacity fits pure ASCII exactly; any longer output grows the buffer.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 0x80)
			{
				bout.write(c);
			}
			else if (c < 0x800)
			{
				// Two bytes carry 11 bits; for example, 'é' (0xE9) gives 0xC3 0xA9.
				bout.write(0xC0 | (c >> 6));
				bout.write(0x80 | (c & 0x3F));
			}
			else
			{
				// Three bytes carry all 16 bits of a char, so each surrogate is encoded on its
				// own; 0xD83D gives 0xED 0xA0 0xBD.
				bout.write(0xE0 | (c >> 12));
				bout.write(0x80 | ((c >> 6) & 0x3F));
				bout.write(0x80 | (c & 0x3F));
			}
		}
		return bout.toByteArray();
	}

	/**
	 * The elements' toString() values with the separator between them; null elements give "null".
	 */
	public static String join(Collection<?> values, char separator)
	{
		// An empty collection gives ""; because the separator is added only when another element
		// follows, a single element gets none.
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = values.iterator(); it.hasNext();)
		{
			sb.append(it.next());
			if (it.hasNext())
			{
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	public static String replaceAll(String s, char oldChar, char newChar)
	{
		// Delegates to String.replace(char, char), which replaces every occurrence; no regular
		// expression is involved.
		return s.replace(oldChar, newChar);
	}

	/**
	 * Removes the first occurrence of the char, if any.
	 */
	public static String removeFirst(String s, char c)
	{
		int idx = s.indexOf(c);
		// For example, removeFirst("a.b.c", '.') gives "ab.c"; with no occurrence, the same string
		// is returned.
		return idx < 0 ? s : s.substring(0, idx) + s.substring(idx + 1);
	}

	/**
	 * Expands every <code>{mark}{name}</code> placeholder, e.g. <code>${table}</code> for mark '$', with the map's
	 * value. An unknown name or an unclosed brace is left as it is.
	 */
	public static String replaceNamedPlaceholders(char mark, String template, Map<String, String> values)
	{
		StringBuilder sb = new StringBuilder(template.length());
		int i = 0;
		while (i < template.length())
		{
			char c = template.charAt(i);
			// A mark that is not followed by '{', or that stands last, is copied as a plain char.
			if (c == mark && i + 1 < template.length() && template.charAt(i + 1) == '{')
			{
				// The first '}' after the brace ends the name, so a name cannot contain '}' and
				// placeholders do not nest.
				int end = template.indexOf('}', i + 2);
				// end is at least i + 2 when found, so end > 0 fails only when there is no '}'.
				// With a mapped to x, "${a}" gives x and "${b}" stays as is; a key mapped to null
				// expands to "null".
				if (end > 0 && values.containsKey(template.substring(i + 2, end)))
				{
					sb.append(values.get(template.substring(i + 2, end)));
					// Scanning resumes after the brace, so replaced text is never rescanned and a
					// value containing a placeholder stays literal.
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
