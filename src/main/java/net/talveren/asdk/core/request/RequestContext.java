/*
 * Pairs an unconnected connection with its request body; BaseClient sets the body only when output
 * is enabled, and RealHttpExecuter reads it back to write it.
 */
package net.talveren.asdk.core.request;

import java.net.HttpURLConnection;

public class RequestContext {
    private HttpURLConnection connection;

    private Object postData = null;

    public HttpURLConnection getConnection() {
        return connection;
    }

    public RequestContext(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void setPostData(Object data) {
        this.postData = data;
    }
    
    public Object getPostData() {
        return postData;
    }
}
