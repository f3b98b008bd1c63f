/*
 * Identifies a kind of transfer data by a type string; equality and hash code both derive from
 * that string alone, so a flavor built from ArrayList.class equals one built from the string
 * "java.util.ArrayList".
 */
package de.brilaro.android.core.ui.dnd;

/**
 * A lightweight counterpart of {@link java.awt.datatransfer.DataFlavor}.
 */
public class DataFlavor {
    private String mType;

    public DataFlavor(String type) {
        super();
        this.mType = type;
    }

    public DataFlavor(Class<?> type) {
        super();
        // Uses the class's binary name, so nested classes appear with a dollar sign, such as
        // Outer$Inner.
        this.mType = type.getName();
    }

    public String getFlavor(){
        return mType;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null type hashes to 31, and two null-typed flavors are equal.
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass is never equal to a plain
        // DataFlavor.
        if (getClass() != obj.getClass())
            return false;
        DataFlavor other = (DataFlavor) obj;
        if (mType == null) {
            if (other.mType != null)
                return false;
        } else if (!mType.equals(other.mType))
            return false;
        return true;
    }

}
