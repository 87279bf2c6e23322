package net.talveren.asdk.core.request;

import java.net.HttpURLConnection;

/**
 * The HttpExecuter interface is responsible for sending and receiving HTTP requests. The
 * actual implementation (which is very simple) is RealHttpExecuter.
 */
public interface HttpExecuter {
    /**
     * Must send the request in the context and return its connection, or null when there is no
     * response.
     */
    public HttpURLConnection execute(RequestContext context);
}
