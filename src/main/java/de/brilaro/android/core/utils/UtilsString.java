package de.brilaro.android.core.utils;

import de.brilaro.android.core.io.SecureFinally;
import de.brilaro.core.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utilities to do fancy things with strings.
 */
public class UtilsString {

    /**
     * Splits a given text into pieces which are at most sliceSize character wide.
     *
     * @param text
     * @param sliceSize
     * @return
     */
    public static List<String> splitString(String text, int sliceSize) {
        // A text no longer than sliceSize, including an empty one, is returned as a single
        // element. Otherwise the last slice may be shorter: "abcdefg" with 3 gives "abc", "def",
        // "g".
        List<String> textList = null;
        if (text.length() <= sliceSize) {
            textList = new ArrayList<String>(1);
            textList.add(text);
        } else {
            textList = new ArrayList<String>();

            int pos = 0;

            while (pos < text.length()) {
                int end = Math.min(pos + sliceSize, text.length());
                String s = text.substring(pos, end);

                textList.add(s);
                pos = end;
            }

        }

        return textList;
    }

    /**
     * The platform line separator
     */
    public final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Formatting follows the default locale from class load, with grouping. For example, 1234.5
     * with 2 and 2 digits gives "1,234.50" in an English locale.
     */
    private final static DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale
            .getDefault());

    /**
     * Formats a float with the correct number of decimal places
     */
    final public static String formatFloat(double value, int minDigits, int maxDigits) {
        df.setMaximumFractionDigits(maxDigits);
        df.setMinimumFractionDigits(minDigits);
        return df.format(value);
    }

    /**
     * Reads the contents of the given file
     *
     * @param in The opened text file
     * @return
     */
    public static String loadTextFromFile(InputStream in) {
        // Uses the platform charset. The stream is not closed here; the caller owns it.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                // Every line, including the last, gets the platform separator. With '\n' as the
                // separator, "a\r\nb" becomes "a\nb\n".
                sb.append(LINE_SEPARATOR);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return sb.toString();
    }

    /**
     * Reads a text file and returns its contents as string
     *
     * @param f The text file to read
     * @return
     */
    public static String loadTextFromFile(File f) {
        FileInputStream fin;
        try {
            fin = new FileInputStream(f);
            try {
                return loadTextFromFile(fin);
            } finally {
                // Closed on both a normal return and an exception.
                SecureFinally.InputStream_close(fin);
            }

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns all lines into a list
     *
     * @param in The opened text file
     * @return
     */
    public static List<String> loadTextLinesFromFile(InputStream in) {
        // Uses the platform charset. Line terminators are stripped, and the caller keeps ownership
        // of the stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        final List<String> sb = new ArrayList<String>();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.add(line);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return sb;

    }

    /**
     * Returns the latest n lines of the text (at most).
     *
     * @param in
     * @param n
     * @return
     */
    public static List<String> loadTextTailFromFile(InputStream in, int n) {
        // The whole stream is read, but at most n lines are kept. For n of 0 or less the result is
        // empty.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        final LinkedList<String> sb = new LinkedList<String>();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.add(line);
                if (sb.size() > n) {
                    sb.removeFirst();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return sb;

    }

    /**
     * Write the given text to the given file
     *
     * @param f The text file to write to
     * @param s The string to write
     */
    public static void storeTextToFile(File f, String s) {
        // Failures are only logged, never thrown, so a caller cannot tell that the write failed.
        try {
            FileOutputStream fos = new FileOutputStream(f);
            storeTextToStream(fos, s);
            fos.close();
        } catch (Exception e) {
            Log.e(UtilsString.class, e, "can't store text");
        }
    }

    /**
     * Writes the given text content to the given Outputstream
     *
     * @param out the Outputstream to write to
     * @param s   the String to write
     */
    public static void storeTextToStream(OutputStream out, String s) {
        try {
            // Flushes but does not close out; the caller closes it. Uses the platform charset.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
            bw.write(s);
            bw.flush();
        } catch (Exception e) {
            Log.e(UtilsString.class, e, "can't store text");
        }
    }

    /**
     * Reads a text file and returns its lines as a list
     *
     * @param f The text file to read
     * @return
     */
    public static List<String> loadTextLinesFromFile(File f) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(f);
            try {
                return loadTextLinesFromFile(fis);
            } finally {
                SecureFinally.InputStream_close(fis);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the latest n lines of that text file.
     * @param f
     * @param n
     * @return
     */
    public static List<String> loadTextTailFromFile(File f, int n) {
        try {
            FileInputStream fis = new FileInputStream(f);
            try {
                return loadTextTailFromFile(fis, n);
            } finally {
                SecureFinally.InputStream_close(fis);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Returns the file extension, starting with '.'.
     *
     * @param f
     * @return e.g. .jpg or .gz, null for "filename" (without extension)
     */
    public static String getFileExt(File f) {
        final String name = f.getName();
        // Uses the last dot: "a.tar.gz" gives ".gz", "a." gives ".", and ".bashrc" gives
        // ".bashrc".
        int startAt = name.lastIndexOf('.');
        if (startAt == -1) {
            return null;
        }

        return name.substring(startAt);
    }

    /**
     * Returns the string with its first character in upper case, or an empty string
     * for null or empty input.
     *
     * @param arg
     * @return
     */
    public static String toUpperCaseFirstChar(String arg) {
        // Only the first character changes case, using the default locale; "mail" gives "Mail".
        if (arg == null || arg.length() == 0) {
            return "";
        } else if (arg.length() == 1) {
            return arg.toUpperCase();
        } else {
            final String a = arg.substring(0, 1);
            final String b = arg.substring(1);
            return a.toUpperCase() + b;
        }
    }

    public final static int TEXT_TYPE_MAIL = 1;

    /**
     * Tries to guess what the given string means. You provide a "type" on what you think
     * the string is and this functions tries e.g. to identify mail addresses and to creation
     * the lastname etc
     *
     * @param address   the raw string
     * @param text_type the type of string you want to regard
     * @return
     */
    public static AddressData guessAddressData(String address, int text_type) {
        AddressData result = new AddressData();
        switch (text_type) {
            case TEXT_TYPE_MAIL:
                String lastname;
                String firstname;
                if (address == null) {
                    firstname = "";
                    lastname = "";
                } else if (address.length() <= 2) {
                    firstname = "";
                    lastname = toUpperCaseFirstChar(address);
                } else {
                    int at = address.indexOf('@');
                    if (at <= 0) {
                        firstname = "";
                        lastname = toUpperCaseFirstChar(address);
                    } else {
                        String name = address.substring(0, at);
                        int sep = name.indexOf('.');
                        // A missing dot, or a dot in the first two characters, makes the whole
                        // local part the lastname.
                        if (sep <= 1) {
                            firstname = "";
                            lastname = toUpperCaseFirstChar(name);
                        } else {
                            // Only the first two dot-separated pieces are used; "a.b.c" gives "A"
                            // and "B".
                            String[] flname = name.split(Pattern.quote("."), -1);
                            firstname = toUpperCaseFirstChar(flname[0]);
                            lastname = toUpperCaseFirstChar(flname[1]);
                        }
                    }

                }

                result.lastname = lastname;
                result.firstname = firstname;
                break;
            default:
                throw new RuntimeException("unkown type");
        }

        return result;

    }

    public static class AddressData {
        public String firstname;
        public String lastname;
    }
}
