// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.restful;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nd.smartcan.commons.util.language.Json2Std;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HttpClientInterfaceImpl implements IHttpClientInterface {

    private final String mUri;
    private final Map<String, Object> mArguments = new LinkedHashMap<String, Object>();
    private String mBody;
    private String mMethod = "GET";

    public HttpClientInterfaceImpl(String uri) {
        mUri = uri;
    }

    @Override
    public void bindArgument(Map<String, Object> arguments) {
        if (arguments != null) {
            mArguments.putAll(arguments);
        }
    }

    @Override
    public void setPostFields(Object fields) {
        try {
            mBody = fields == null || fields instanceof String ? (String) fields
                    : Json2Std.getObectMapper().writeValueAsString(fields);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setMethod(String method) {
        mMethod = method.toUpperCase(Locale.ENGLISH);
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public Map<String, Object> getArguments() {
        return mArguments;
    }

    @Override
    public String getPostBody() {
        return mBody;
    }

    @Override
    public String execute() {
        ClientResource cr = new ClientResource(mUri);
        cr.bindArgument(mArguments);
        cr.addField(mBody);
        switch (mMethod) {
            case "POST":
                return cr.post(String.class);
            case "PUT":
                return cr.put(String.class);
            case "PATCH":
                return cr.patch(String.class);
            case "DELETE":
                return cr.delete(String.class);
            default:
                return cr.get(String.class);
        }
    }
}
