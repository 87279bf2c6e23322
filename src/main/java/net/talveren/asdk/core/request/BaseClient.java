/*
 * Turns a URI, method, headers and body into an HttpURLConnection and signs it according to the
 * auth type. It then hands the connection to an HttpExecuter, either on the calling thread or on a
 * pool thread through RequestTask. Both paths end the same way: the executed connection is wrapped
 * in a Response with the given parser, logged, and passed to the handler. A null response stands
 * for a request that produced no connection. The executer and AuthService are fixed at
 * construction and shared by every request made through the instance.
 */
package net.talveren.asdk.core.request;

import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.request.RequestConstants.AuthType;
import net.talveren.asdk.core.request.RequestConstants.HttpMethod;
import net.talveren.asdk.core.session.ConnectivityChecker;
import net.talveren.asdk.core.storage.CookieHelper;
import net.talveren.asdk.core.executor.BackgroundTask;
import net.talveren.asdk.core.executor.TaskExecutor;
import net.talveren.oauth.lib.exception.OAuthException;
import net.talveren.oauth.lib.exception.OAuthSignatureException;
import net.talveren.oauth.lib.exception.OAuthTokenException;

public class BaseClient {
    private static final String LOG_TAG = "GreeBaseClient";

    private HttpExecuter executer;
    private AuthService authorizer;

    /**
     * Both collaborators are required, so a null for either fails here instead of later inside
     * execute.
     */
    BaseClient(final HttpExecuter executer, final AuthService authorizer) {
        if (null == executer) {
            throw new IllegalArgumentException("Null HttpExecuter when initialize GreeBaseClient");
        }

        if (null == authorizer) {
            throw new IllegalArgumentException("Null IAuthorizer when initialize GreeBaseClient");
        }

        this.executer = executer;
        this.authorizer = authorizer;
    }

    /**
     * The handler receives one of three things: a NOT_LOGGED_IN response, a null response after
     * any exception, or the result built from the executed connection.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public <T> void execute(
            final URI uri,
            final HttpMethod method,
            final Map<String, String> headers,
            final Object data,
            final boolean sync,
            final DefaultResponseHandler<T> handler,
            final ResponseParser<T> parser,
            final AuthType authType) {

        // Only 3-legged calls are checked for a login; the early response carries status 0 and no
        // connection, so nothing is built or sent.
        if ((AuthType._3LEGGED == authType) && isLoginMissing(handler)) {
            handler.handleResponse(new Response<T>(null, 0, null,
                    RequestConstants.NOT_LOGGED_IN));
        } else {
            try {
                // A null uri makes buildConnection return null, so getConnection here throws and
                // the catch below reports a null response.
                RequestContext context = buildConnection(uri, headers, method, data);
                authorize(context.getConnection(), authType);

                // On the main thread the request always goes through the pool, whatever sync says,
                // so the UI thread does not run the network call itself.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    RequestLogger.getInstance().logWarning(LOG_TAG,
                            "Call request from UI thread, but sync is set to "
                                    + "true, SDK do not allow this, override this to use async");

                    doAsyncExecution(context, parser, handler);
                } else if (sync) {
                    doSyncExecution(context, parser, handler);
                } else {
                    doAsyncExecution(context, parser, handler);
                }
            } catch (Exception e) {
                // Catches IOException from opening the connection, OAuth errors from signing and
                // runtime failures such as an unhandled method.
                RequestLogger.getInstance().logException(LOG_TAG, e);

                handler.handleResponse((Response<T>) null);
            }
        }
    }

    /**
     * Runs the request on the calling thread and calls the handler before returning; a null
     * connection from the executer is passed on as a null response.
     */
    private <T> void doSyncExecution(RequestContext context,
            ResponseParser<T> parser, DefaultResponseHandler<T> handler) {
        Response<T> response = null;

        RequestLogger.getInstance().logRequest(context.getConnection(), true);

        HttpURLConnection connection = executer.execute(context);

        if (null != connection) {
            response = new Response<T>(parser, connection);
        }

        RequestLogger.getInstance().logResponse(response);

        handler.handleResponse(response);
    }

    /**
     * Runs the request off the calling thread, then delivers the result through onPostExecute.
     */
    private class RequestTask<T> extends BackgroundTask {
        private DefaultResponseHandler<T> callback;
        private ResponseParser<T> parser;

        public RequestTask(
                final DefaultResponseHandler<T> callback,
                final ResponseParser<T> parser
                ) {
            this.callback = callback;
            this.parser = parser;
        }

        /**
         * Only the first context is used; an empty array or a null connection gives a null
         * response.
         */
        protected Response<T> doInRequest(RequestContext... contexts) {
            Response<T> response = null;

            if (contexts.length > 0) {
                RequestContext context = contexts[0];

                RequestLogger.getInstance().logRequest(context.getConnection(),
                        false);

                HttpURLConnection connection = executer.execute(context);

                if (null != connection) {
                    response = new Response<T>(parser, connection);
                }
            }

            return response;
        }

        protected void deliver(Response<T> response) {
            RequestLogger.getInstance().logResponse(response);

            callback.handleResponse(response);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            deliver((Response<T>) result);
        }

        /**
         * The params are the one-element RequestContext array built in doAsyncExecution, which is
         * what makes the cast hold.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            return doInRequest((RequestContext[]) params);
        }
    }

    /**
     * A new RequestTask is created for each request, so handler and parser are never shared
     * between requests.
     */
    private <T> void doAsyncExecution(
            final RequestContext context,
            final ResponseParser<T> parser,
            final DefaultResponseHandler<T> handler) {
        TaskExecutor.create(TaskExecutor.THREAD_POOL).executeTask(
                new RequestTask<T>(handler, parser),
                new RequestContext[] {context});
    }

    /**
     * Opens an unconnected HttpURLConnection; nothing goes over the network here. Output is
     * enabled only for POST or PUT with non-null data, and only then is the body stored, so a PUT
     * with null data or a DELETE with data sends no body.
     */
    private RequestContext buildConnection(
            final URI uri,
            final Map<String, String> headers,
            final HttpMethod method,
            final Object data) throws IOException {
        if (null == uri) {
            RequestLogger.getInstance().logError(LOG_TAG, "uri is null");
            return null;
        } else {
            URL url = new URL(uri.toString());
            RequestContext context = new RequestContext((HttpURLConnection) url.openConnection());
            HttpURLConnection connection = context.getConnection();
            connection.setDoOutput(false);
            switch (method) {
                case GET:
                    connection.setRequestMethod("GET");
                    break;
                case POST:
                    connection.setRequestMethod("POST");
                    if (null != data) {
                        connection.setDoOutput(true);
                    }
                    break;
                case PUT:
                    connection.setRequestMethod("PUT");
                    if (null != data) {
                        connection.setDoOutput(true);
                    }
                    break;
                case DELETE:
                    connection.setRequestMethod("DELETE");
                    break;
                default:
                    // Reached only for a constant not handled above; the exception becomes a null
                    // response in execute.
                    throw new RuntimeException("Specify BaseClient.METHOD_TYPE to methodType: "
                            + method);
            }

            if (connection.getDoOutput()) {
                context.setPostData(data);
            }

            applyHeaders(connection, headers);
            return context;
        }
    }

    /**
     * Offline requests are not treated as missing a login, so they go on to be built and sent.
     */
    private <T> boolean isLoginMissing(DefaultResponseHandler<T> handler) {
        if (!ConnectivityChecker.isConnected())
            return false;

        // Fail 3-legged calls early if there are no stored credentials,
        // rather than calling the service and letting it fail.
        return (!authorizer.hasStoredCredentials());
    }

    /**
     * 3-legged uses the stored token, 2-legged uses signRequest, and _NONE matches no case, so the
     * connection stays unsigned.
     */
    private void authorize(HttpURLConnection connection, AuthType authType) throws OAuthException,
            OAuthSignatureException, OAuthTokenException {
        switch (authType) {
            case _3LEGGED:
                authorizer.signWithStoredToken(connection);
                break;
            case _2LEGGED:
                authorizer.signRequest(connection);
        }
    }

    /**
     * Caller headers with null values are skipped. The stored cookie for the host is added only if
     * no key equals "Cookie" exactly, and that match is case-sensitive. A Cookie key with a null
     * value still counts as set, so no Cookie header is sent. Accept-Language is set last from the
     * default locale, for example en_US, replacing any caller value.
     */
    void applyHeaders(HttpURLConnection urlConn, Map<String, String> input) {
        /* Format the headers for HttpConnection */
        String host = urlConn.getURL().getHost();
        String cookie = CookieHelper.getCookie(host);

        boolean cookieSet = false;
        if (null != input) {
            for (Map.Entry<String, String> entry : input.entrySet()) {
                String key = entry.getKey();
                if (key.equals("Cookie")) {
                    cookieSet = true;
                }

                String value = entry.getValue();
                if (null != value) {
                    urlConn.setRequestProperty(key, value);
                }
            }
        }

        if (!cookieSet) {
            if (null != cookie && cookie.length() > 0) {
                urlConn.setRequestProperty("Cookie", cookie);
            }
        }

        urlConn.setRequestProperty("Accept-Language", Locale.getDefault().toString());
    }
}
