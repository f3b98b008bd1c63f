/*
 * Static HTTP and socket helpers: posting URL-encoded form data and printing the reply, resolving
 * a short link and scraping a download URL from the page it leads to, opening a raw input stream,
 * and probing a TCP host and port. The methods share no state. Only getDropboxDownloadLink chains
 * calls: it first follows redirects for links with the short prefix and then hands the result to
 * analyseDropboxHack.
 */
package de.brilaro.android.core.modules.activity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

class Network {
   public static void sendPostForm(String surl, Map<String, String> data) throws IOException {
      StringBuilder sb = new StringBuilder();
      String key;
      String value;

      // Each pair becomes key=value& with both parts UTF-8 encoded, so a key "a" with value "x y"
      // adds "a=x+y&". The final ampersand is kept.
      for (Iterator<String> iter = data.keySet().iterator(); iter.hasNext(); ) {
         key = iter.next();
         value = data.get(key);
         sb.append(URLEncoder.encode(key, "UTF-8"));
         sb.append("=");
         sb.append(URLEncoder.encode(value, "UTF-8"));
         sb.append("&");
      }
      URL url = new URL(surl);
      URLConnection conn = url.openConnection();
      conn.setDoOutput(true);
      // Enabling output before writing makes HttpURLConnection send the request as a POST instead
      // of a GET.
      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
      wr.write(sb.toString());
      wr.flush();
      String line;

      // Reading the input stream completes the request. Each response line goes to standard
      // output, and only the input stream is closed in finally.
      InputStream in = conn.getInputStream();
      try {
         InputStreamReader ir = new InputStreamReader(in);
         BufferedReader rd = new BufferedReader(ir);

         while ((line = rd.readLine()) != null) {
            System.out.println(line);
         }
      } finally {
         in.close();
      }
   }

   public static String getDropboxDownloadLink(String surl) {
      String longUrl = "";

      // Reading the header fields forces the request, so conn.getURL() then holds the final
      // address after any redirects. Links without the prefix are scanned as given.
      if (surl.startsWith("http://db.tt/")) {
         try {
            URL url = new URL(surl);
            URLConnection conn = url.openConnection();
            conn.getHeaderFields();

            longUrl = conn.getURL().toString();
         } catch (MalformedURLException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else
         longUrl = surl;


      // Any IOException from the scan is printed, and the method then returns null.
      String erg = null;
      try {
         erg = analyseDropboxHack(longUrl);
      } catch (IOException e) {
         e.printStackTrace();
      }


      return erg;
   }

   /**
    * Scans the page line by line and skips the first line that holds the download host prefix.
    * From the second such line it returns the URL up to the next double quote, with "&amp;" turned
    * back into "&", or null when there is no second match.
    */
   private static String analyseDropboxHack(String surl) throws IOException {
      URL url = new URL(surl);
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      InputStream in = new BufferedInputStream(urlConnection.getInputStream());
      String line;
      int i = 0;

      try {
         InputStreamReader ir = new InputStreamReader(in);
         BufferedReader rd = new BufferedReader(ir);

         while ((line = rd.readLine()) != null) {
            System.out.println(line);
            int search = line.indexOf("https://dl.dropboxusercontent.com/");

            if (search != -1) {
               // The counter i makes the first matching line be skipped, so only the second match
               // is returned.
               if (i > 0) {
                  line = line.substring(search, line.length());
                  line = line.substring(0, line.indexOf("\"")).replace("&amp;", "&");
                  ir.close();
                  rd.close();

                  return line;
               } else
                  i++;
            }
         }
      } finally {
         in.close();
      }

      return null;
   }

   public static InputStream openURLInputStream(String surl) throws IOException {
      URL url = new URL(surl);
      URLConnection conn = url.openConnection();
      // The connection is set to read only, and the caller owns and must close the returned
      // stream.
      conn.setDoOutput(false);
      conn.setDoInput(true);

      return conn.getInputStream();
   }

   public static boolean isReachable(String host, int port) {
      try {
         // The constructor connects at once, so an unknown host or a refused port throws here. Any
         // exception is printed and gives false.
         Socket socket = new Socket(host, port);
         socket.setSoTimeout(1000);
         socket.setSoLinger(true, 1000);
         socket.getInputStream();
         socket.close();
      } catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }

      return true;
   }
}
