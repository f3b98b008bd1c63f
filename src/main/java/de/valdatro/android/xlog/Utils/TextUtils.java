/*
 * Reads text from a file or a stream into a list of lines, one entry per line without line
 * terminators. The File overload opens the stream, delegates to the stream overload and closes the
 * stream afterwards.
 */
package de.valdatro.android.xlog.Utils;

import de.brilaro.android.core.io.SecureFinally;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TextUtils {

  public static List<String> loadTextLinesFromFile(File f){
    try {
      final InputStream inputStream = new FileInputStream(f);
      try {
        return loadTextLinesFromFile(inputStream);
      } finally {
        SecureFinally.InputStream_close(inputStream);
      }
    } catch (FileNotFoundException e) {
      // A missing file surfaces as an unchecked exception, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static List<String> loadTextLinesFromFile(InputStream in){
    // Decodes with the platform default charset and does not close the reader, so the caller still
    // owns the stream.
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    ArrayList<String> lines = new ArrayList<String>();
    String strLine;
    try{
      while ((strLine = br.readLine()) != null){
        lines.add(strLine);
      }
    }catch (Exception ex){
      throw new RuntimeException(ex);
    }
    return  lines;
  }

}
