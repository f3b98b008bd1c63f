/*
 * Holds a root folder and checks a path against it name by name. Both get and contains require the
 * entry under check to be non-null and of exact type FOLDER, so an entry of type
 * FOLDER_WITH_CHILDREN fails the check.
 */
package de.brilaro.vfs.scaff.remote;

public class RTree {

    private RFolder root;

    public RFolder getRoot() {
        return root;
    }


    /**
     * A path with no names skips the loop and returns the root; otherwise a failed check throws
     * RuntimeException, where contains returns false in the same cases.
     */
    public REntry get(RPath path){
        REntry parent = root;
        REntry lastParent = null;
        for (String name :path.getNames()){
            if (parent==null){
                throw new RuntimeException("the child "+name+" is missing in "+lastParent.getPath());
            }
            if (parent.getType()!= REntry.EntryType.FOLDER) {
                throw new RuntimeException("the path element "+parent.getPath()+" is not a folder. However expected to have "+name+" as a child");
            }

            lastParent = parent;
            RFolder rFolder = (RFolder) parent;


        }

        return parent;
    }

    public boolean contains(RPath path){
        REntry parent = root;
        for (String name :path.getNames()){
            if (parent==null){
                return false;
            }
            if (parent.getType()!= REntry.EntryType.FOLDER)
                return false;


            RFolder rFolder = (RFolder) parent;


        }

        return true;
    }



}
