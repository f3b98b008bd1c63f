/*
 * Absolute slash-separated remote path in which a trailing slash marks a folder and its absence a
 * file. The factory methods normalize input to that form, while createFromValidString keeps a
 * string as given. Name segments are split lazily and cached; being transient, they are rebuilt
 * from the path string on first use after deserialization.
 */
package de.brilaro.vfs.scaff.remote;

import de.brilaro.core.text.UtilText;

import java.io.Serializable;
import java.util.Arrays;

public class RPath implements Serializable{

    private static final long serialVersionUID = -6562200034504302183L;

    private final String path;
    private transient String[] names;

    private RPath( String path) {
        this.path = path;
    }

    /**
     * Does no checking or normalization; REntry uses it for stored paths that were written by
     * toString.
     */
    public static RPath createFromValidString(String path){
        return new RPath(path);
    }

    public static RPath createFile(String path) {
        return createPath(path, false);
    }

    public static RPath createFolder(String path){
        return createPath(path, true);
    }

    /**
     * Joins the non-empty elements, adding a slash after each one that lacks it, then normalizes:
     * (true, "a", "b/", "") gives "a/b/" and then "/a/b/". If every element is empty, null is
     * returned.
     */
    public static RPath createPath(boolean addEndingSlash, String ... elements){
        final StringBuilder sb = new StringBuilder();
        for (String p :elements){
            if (p.length()>0){
                sb.append(p);
                if (p.charAt(p.length()-1)!='/') {
                    sb.append("/");
                }
            }
        }
        return createPath(sb.toString(), addEndingSlash);
    }

    /**
     * Null or empty input gives null, and "/" stays "/" whatever the flag. An absolute string that
     * already has the requested ending is kept; otherwise a leading slash is added and the
     * trailing slash is added or removed, so ("a/b", false) gives "/a/b", ("/a/b/", false) gives
     * "/a/b" and ("a", true) gives "/a/".
     */
    public static RPath createPath(String path, boolean addEndingSlash) {
        if (path ==null|| path.length() == 0){
            // requested to be created is empty, actually not allowed
            return null;
        }

        if (path.equals("/")){
            return new RPath("/");
        }

        if (addEndingSlash) {
            // additionally an ending slash is requested
            if (path.charAt(0) == '/' && path.charAt(path.length() - 1) == '/') {
                return new RPath(path);
            }
        }else {
            if (path.charAt(0)=='/'&&path.charAt(path.length()-1)!='/') {
                // not an empty, and is absolute, and has no ending slash
                return new RPath(path);
            }
        }

        // construct an appropriate path
        final StringBuilder sb = new StringBuilder();
        if (path.charAt(0)!='/'){
            // no slash in front, so add
            sb.append('/');
        }
        sb.append(path);

        if (addEndingSlash && path.charAt(path.length()-1)!='/'){
            // requested to add
            sb.append('/');

        } else if (!addEndingSlash && path.charAt(path.length()-1)=='/'){
            // requested to remove
            sb.deleteCharAt(sb.length()-1);
        }

        return new RPath(sb.toString());
    }




    private void ensureNames(){
        if (names==null) {
            names = UtilText.split(path, '/');
        }
    }

    public int getNameCount(){
        ensureNames();
        return names.length;
    }

    /**
     * Returns a copy so callers cannot alter the cached segments.
     */
    public String[] getNames(){
        ensureNames();
        return Arrays.copyOf(names,names.length);
    }

    public String getFileName(){
        ensureNames();
        return names.length==0 ? "" : names[names.length-1];
    }

    /**
     * Builds the parent as a folder path from all names but the last: names a, b, c give /a/b/,
     * one name gives the root, and no names give null.
     */
    public RPath getParent(){
        ensureNames();

        if (names.length==0){
            return null;
        }
        if (names.length==1){
            return new RPath("/");
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("/");
        for (int i = 0; i < names.length-1;i++){
            sb.append(names[i]).append("/");
        }
        return new RPath(sb.toString());
    }

    @Override
    public String toString() {
        return path;
    }



    /**
     * Both checks look only at the last character, so "/" denotes a folder.
     */
    public boolean denotesFile() {
        return path.charAt(path.length()-1)!='/';
    }

    public boolean denotesFolder(){
        return path.charAt(path.length()-1)=='/';
    }
}
