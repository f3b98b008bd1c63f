/*
 * Holds one slice of VirtualDataObjects with the page number and page size that produced it; the
 * item count comes from the list, so the last page can hold fewer than pageSize.
 */
package de.brilaro.vfs;

import java.util.List;

public class Page {
    private final List<VirtualDataObject> vdos;
    private final int pageNo;
    private final int pageSize;
    private final int items;

    Page(List<VirtualDataObject> vdos, int pageNo, int pageSize) {
        this.vdos = vdos;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        // Captured once here, so later changes to the list do not update items.
        this.items = vdos.size();
    }

    public List<VirtualDataObject> getVdos() {
        return vdos;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getItems() {
        return items;
    }
}
