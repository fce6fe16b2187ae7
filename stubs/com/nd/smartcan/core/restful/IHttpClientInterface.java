// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.restful;

import java.util.Map;

/**
 * A request that can be kept (its method, uri, arguments and body) and sent later.
 */
public interface IHttpClientInterface {

    void bindArgument(Map<String, Object> arguments);

    void setPostFields(Object fields);

    void setMethod(String method);

    String getMethod();

    String getUri();

    Map<String, Object> getArguments();

    /**
     * @return the body as it goes out: a String as it is, anything else as JSON; null for none
     */
    String getPostBody();

    /**
     * Sends the request and gives the answer's text.
     */
    String execute();
}
