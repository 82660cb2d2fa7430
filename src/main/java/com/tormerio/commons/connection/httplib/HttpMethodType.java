/*
 * Lists the HTTP methods HttpRequest can use; each constant's name is sent as the request method.
 */
package com.tormerio.commons.connection.httplib;

public class HttpMethodType {
    public enum HttpMethod {
        GET
    }
}
