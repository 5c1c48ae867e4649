/*
 * Builds a query string from UTF-8 URL-encoded name/value pairs, sends it with an
 * HttpURLConnection using the given verb, reads the whole body and parses it with org.json.
 */
package it.dravoria.fastdating;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    // chiama l'url con i parametri nella query string e restituisce la risposta come JSONObject;
    // se la chiamata fallisce restituisce un oggetto vuoto, e il chiamante non trova "success"
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair param : params) {
                // The first pair always opens with "?" and later ones with "&", so the url must
                // carry no query of its own; for example (a, "1") and (b, "x y") give
                // "?a=1&b=x+y", and a null value gives "b=".
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(param.getName(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }

            HttpURLConnection connessione = (HttpURLConnection) new URL(url + query).openConnection();
            // Only the verb changes: no body is written, so a POST also carries its parameters in
            // the URL.
            connessione.setRequestMethod(method);
            // An HTTP error status such as 404 makes getInputStream throw IOException, which ends
            // in the empty-object return below.
            InputStream is = connessione.getInputStream();
            ByteArrayOutputStream risposta = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int letti; (letti = is.read(buffer)) != -1; ) {
                risposta.write(buffer, 0, letti);
            }
            is.close();

            // The bytes are decoded as UTF-8 whatever charset the response declares; a body that
            // is not a JSON object (an array, or nothing) throws JSONException.
            return new JSONObject(risposta.toString("UTF-8"));

        } catch (IOException | JSONException e) {
            Log.e("JSON Parser", "Error " + url + ": " + e);
        }
        return new JSONObject();
    }
}
