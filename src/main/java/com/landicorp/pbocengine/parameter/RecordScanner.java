/*
 * Lets a caller visit a store's records in order and stop early by returning false.
 */
package com.landicorp.pbocengine.parameter;

/**
 * Walks the records of a store in order.
 */
public interface RecordScanner {

    interface AidCallback {
        /**
         * @return false to stop the scan
         */
        boolean accept(Object record);
    }

    void scan(AidCallback callback);
}
