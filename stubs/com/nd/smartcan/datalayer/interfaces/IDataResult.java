// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Rows with a cursor. Before any next() the row read is the first one.
 */
public interface IDataResult {

    /**
     * Moves the cursor to the next row; false when there is none.
     */
    boolean next();

    /**
     * The row under the cursor, or null when there is none.
     */
    Map<String, Object> resultDictionary();

    /**
     * The row under the cursor as clazz (String: its JSON text), or null.
     */
    <T> T getPojo(Class<T> clazz);

    List<IDataObject> allItems();

    Map<String, Object> getGlobal();

    boolean isPointerAtBegin();
}
