// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.interfaces;

import java.util.Map;

public interface IDataObject {

    Map<String, Object> resultMap();
}
