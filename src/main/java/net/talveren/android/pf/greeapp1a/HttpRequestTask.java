package net.talveren.android.pf.greeapp1a;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP送信スレッド
 */
public class HttpRequestTask extends AsyncTask {
    /**HTTP送信
     * @params[0]  送信先URL
     * @params[1]  送信メソッド
     * @params[n]  送信データ
     *
     * 送信メソッドが"GET"の場合は単純にGETが追加されたURL化にして送信。送信パラメータは指定された場合は文字列連結で追加
     *      "POST"の場合は、BasicNameValuePairの形で、送信。
     * @return なし
     */
    @Override
    protected Object doInBackground(Object... params) {
        // params must all be Strings. Loose arguments arrive as an Object[], so they are copied
        // into a String[] rather than cast.
        return sendRequest(Arrays.copyOf(params, params.length, String[].class));
    }

    /**HTTP送信
     * @param params[0]  送信先URL
     * @param params[1]  送信メソッド
     * @param params[n]  送信データ
     *
     * 送信メソッドが"GET"の場合は単純にGETが追加されたURL化にして送信。送信パラメータは指定された場合は文字列連結で追加
     *      "POST"の場合は、BasicNameValuePairの形で、送信。
     * @return なし
     */
    protected Void sendRequest(String... params) {
        HttpClient http = new DefaultHttpClient();

        // Both connection and socket timeouts are 3000 ms.
        http.getParams().setParameter("http.connection.timeout", 3000);
        http.getParams().setParameter("http.socket.timeout", 3000);

        if (params[1].equals("GET")) {
            // URLにパラメーターを追加
            StringBuilder url = new StringBuilder(params[0]);
            url.append("?");
            // Parameters come in name/value pairs from index 2; an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 2; i < params.length; i += 2) {
                url.append(params[i]);
                url.append("=");
                url.append(params[i + 1]);
                url.append("&");
            }
            // Drops the trailing "&", or the "?" itself when there are no parameters.
            String dat = url.toString().substring(0, url.length() - 1);
            HttpGet get = new HttpGet(dat);

            // リクエスト送信
            HttpResponse response;

            try {
                response = http.execute(get);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // リクエスト正常
                    AppUtils.log("httpGet success");
                } else {
                    // リクエストエラー
                    AppUtils.log("httpGet failed");
                }
            } catch (Exception e) {
                // All failures are only logged; nothing is returned to the caller.
                AppUtils.log("httpGet exception");
            }
        } else if (params[1].equals("POST")) {

            HttpPost post = new HttpPost(params[0]);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
            for (int i = 2; i < params.length; i += 2) {
                nvps.add(new BasicNameValuePair(params[i], params[i + 1]));
            }

            // リクエスト送信
            HttpResponse response;

            try {
                post.setEntity(new UrlEncodedFormEntity(nvps));
                response = http.execute(post);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // リクエスト正常
                    AppUtils.log("httpPost success");
                } else {
                    // リクエストエラー
                    AppUtils.log("httpPost failed");
                }
            } catch (Exception e) {
                AppUtils.log("httpPost exception");
            }
        }
        // A method other than GET or POST sends nothing. The response is not read, so its
        // connection is closed here.
        http.getConnectionManager().shutdown();
        return null;
    }
}
