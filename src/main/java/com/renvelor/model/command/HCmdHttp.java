/*
 * Mutable holder for the parts of one HTTP request: url and method, query and header maps, and a
 * body given as a form-urlencoded map or as raw text with its type. Nothing here checks or
 * combines the fields, and each starts as null. The setters keep the map passed in, not a copy, so
 * later changes to that map show through the getters.
 */
package com.renvelor.model.command;

import java.util.Map;

/**
 * HTTP请求命令
 */
public class HCmdHttp {

    private String url;

    private String method;

    /**
     * Query parameters by name; a Map keeps one value per name, so a repeated parameter can hold
     * only its last value.
     */
    private Map<String, String> query;

    /**
     * Header values by name, with one value per name, as for query.
     */
    private Map<String, String> header;

    /**
     * Form fields by name, with one value per name.
     */
    private Map<String, String> formUrlencodedBody;

    private String bodyType;

    private String rawType;

    private String rawBody;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getQuery() {
        return query;
    }

    public void setQuery(Map<String, String> query) {
        this.query = query;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public Map<String, String> getFormUrlencodedBody() {
        return formUrlencodedBody;
    }

    public void setFormUrlencodedBody(Map<String, String> formUrlencodedBody) {
        this.formUrlencodedBody = formUrlencodedBody;
    }

    public String getBodyType() {
        return bodyType;
    }

    public void setBodyType(String bodyType) {
        this.bodyType = bodyType;
    }

    public String getRawType() {
        return rawType;
    }

    public void setRawType(String rawType) {
        this.rawType = rawType;
    }

    public String getRawBody() {
        return rawBody;
    }

    public void setRawBody(String rawBody) {
        this.rawBody = rawBody;
    }
}
