/*
 * Serves pages of VirtualDataObjects from a closeable list of VFSURIs, wrapping each URI through
 * the VirtualFileSystem only when its page is requested; the total is read once at construction
 * and close releases the list.
 */
package de.brilaro.vfs;

import de.brilaro.core.collections.CloseableList;

import java.util.ArrayList;
import java.util.List;

public class Pager {
    private final VirtualFileSystem vfs;
    private final CloseableList<VFSURI> resultSet;
    private final int results;

    public Pager(VirtualFileSystem vfs, CloseableList<VFSURI> resultSet) {
        this.vfs = vfs;
        this.resultSet = resultSet;
        this.results = resultSet.size();
    }

    public Page getPage(int pageNo, int pageSize) {
        final int offset = pageNo * pageSize;
        // Example: 23 results, pageNo 2, pageSize 10 gives offset 20 and end 23, so three items.
        final int end = Math.min(results, offset + pageSize);

        // Past the end, e.g. pageNo 5 with 23 results, end is below offset; max gives capacity
        // zero and the loop yields an empty page.
        final List<VirtualDataObject> vdos = new ArrayList<>(Math.max(0, end - offset));
        for (int i = offset; i < end; i++) {
            vdos.add(vfs.wrap(resultSet.get(i)));
        }

        return new Page(vdos, pageNo, pageSize);
    }

    public int getSize() {
        return results;
    }

    public void close() {
        resultSet.close();
    }

}
