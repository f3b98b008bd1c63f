package de.brilaro.vfs;

/**
 * OperationDataMonitor allows you to register callbacks which are notified if the data changes.
 */
public interface OperationDataMonitor {

    void registerDataMonitorCallback(DataMonitorCallback onDataChanged) throws FileSystemException;

    void unregisterDataMonitorCallback(DataMonitorCallback toUnregister) throws FileSystemException;

    interface DataMonitorCallback {
        /**
         * Receives the changed object, so one callback can serve several objects.
         */
        void onDataChanged(VirtualDataObject dataObject);
    }
}
