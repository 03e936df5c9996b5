/*
 * Sends form posts to the shop web service and reports each outcome to a RequestSupportActivity
 * through requestCompleted. Each outcome is keyed by a time-based token that the send method also
 * returns to its caller. Plain form posts go through one lazily built Volley queue, whose
 * callbacks reach the activity on the main thread; replies typed as zip are unpacked to text
 * before delivery. Multipart uploads with files bypass Volley: a worker thread writes the body by
 * hand over HttpURLConnection and posts the result back through a Handler made on the calling
 * thread. Both paths show a warning and refuse to start when no network is connected.
 */
package ir.torravel.prestashop.Classes;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NetworkClass {
    /**
     * Reports no connection when either the connectivity service or the active network is
     * unavailable, so callers need no null checks of their own.
     */
    private static boolean isConnected(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.isConnected();
    }


    /**
     * Both send paths call this before any request is queued or any thread is started.
     */
    public static boolean disconnected(Activity activity) {
        return !isConnected(activity);
    }

    /**
     * Two digits each for year, month, day, hour, minute and second, then three millisecond
     * digits: fifteen digits in all.
     */
    private final static String tokenFormat = "yyMMddHHmmssSSS";

    /**
     * The UK locale keeps the digits ASCII whatever the device locale is. Two calls within the
     * same millisecond return equal tokens.
     */
    private static String generateToken() {
        Date now = new Date();
        return new SimpleDateFormat(tokenFormat, Locale.UK).format(now);
    }

    /**
     * Same as sendRequestSimple but without the wait dialog; both post to the configured web
     * service URL.
     */
    public static String sendRequestSimpleNoDialog(RequestSupportActivity activity, String action, HashMap<String, String> textFields) {
        return sendRequestSimpleWithUrl(activity, action, WebServiceCore.getWebServiceUrl(), textFields, false);
    }

    public static String sendRequestSimple(RequestSupportActivity activity, String action, HashMap<String, String> textFields) {
        return sendRequestSimpleWithUrl(activity, action, WebServiceCore.getWebServiceUrl(), textFields, true);
    }

    /**
     * Returns the token at once, before any reply arrives. A null return means the call was
     * refused for lack of a connection, and requestCompleted will not fire. A null activity skips
     * the connectivity check and the dialog but still sends the request; its reply is then
     * dropped.
     */
    public static String sendRequestSimpleWithUrl(RequestSupportActivity activity, String action, String url, HashMap<String, String> textFields, boolean waiting) {
        if (activity != null) {
            if (disconnected(activity)) {
                ToolsCore.displayWarning(Tr.trans("Please check your internet connection."));
                return null;
            }
        }
        if (activity != null && waiting) {
            activity.showWaitDialog();
        }
        // Both callbacks capture this token, so the result can be matched to the value this method
        // returns.
        final String token = generateToken();
        StringRequest jsonRequest = new StringRequest(
                Request.Method.POST, url,
                (response) -> {
                    if (activity != null) {
                        activity.requestCompleted(true, token, action, response);
                    }
                },
                (error) -> {
                    // A 500 or 503 reply sets a global flag in G before the failure is reported,
                    // and nothing in this class clears either flag again. Errors that carry no
                    // HTTP response, such as timeouts, leave both flags alone.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 500) {
                            G.DEBUG_MODE = true;
                        } else if (error.networkResponse.statusCode == 503) {
                            G.MAINTENANCE_MODE = true;
                        }
                    }
                    if (activity != null) {
                        // On failure the payload is the error's message, which may be null.
                        activity.requestCompleted(false, token, action, error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it writes the body on its own thread, so action and
                // textFields are read at that point rather than at call time.
                HashMap<String, String> params = WebServiceCore.createRequestFields(action, textFields, true);
                if (action.equals("get_domain")) {
                    params.remove("passwd");
                }
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Only a content-type of exactly application/zip takes this branch. A value with
                // parameters, such as an added charset, falls through to normal string decoding.
                String contentType = response.headers.get("content-type");
                if (contentType != null && contentType.equals("application/zip")) {
                    // The extracted text becomes the body, so requestCompleted receives text
                    // whether or not the server zipped it.
                    String resultString = Zip.extract(response.data);
                    return Response.success(resultString,
                            HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);

            }
        };
        // First timeout 10 s, one retry, multiplier 1. Volley grows the timeout by timeout times
        // multiplier, so the retry waits 10000 + 10000 = 20000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        // Replies are never cached, so every call reaches the server.
        jsonRequest.setShouldCache(false);
        // One shared queue, created with the application context, serves every request.
        getRequestQueue().add(jsonRequest);
        return token;
    }

    private static RequestQueue requestQueue;

    /**
     * Synchronized so that two threads making the first call at once still build only one queue.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(G.getContext());
        }
        return requestQueue;
    }

    /**
     * Close errors are swallowed so that cleanup in finally cannot replace the outcome already
     * posted to the activity.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Boundary lines are encoded as ASCII, while field headers and values use UTF-8 so that
     * non-Latin text is sent intact.
     */
    private final static String charsetNameAscii = "US-ASCII";
    private final static String charsetNameUTF8 = "UTF-8";

    /**
     * Runs on a worker thread and blocks on network and file I/O. Success and any Exception alike
     * are posted through handler, so requestCompleted runs on the handler's thread.
     */
    private static void _sendRequestMultiPart(final Handler handler, final String token, final RequestSupportActivity activity, final String action, final HashMap<String, String> textFields, final HashMap<String, String> fileFields) {

        HttpURLConnection connection = null;
        DataOutputStream request = null;
        FileInputStream fileInputStream = null;
        DataInputStream responseStream = null;
        try {
            // The token makes the boundary differ per request; the Content-Type header and every
            // delimiter in the body must use this same string.
            String boundary = "---------------------------" + token;
            String endLineString = "\r\n--" + boundary + "\r\n";
            byte[] endLine = endLineString.getBytes(charsetNameAscii);
            // The closing delimiter adds two dashes after the boundary to end the body.
            byte[] lastLine = ("\r\n--" + boundary + "--").getBytes(charsetNameAscii);

            // Each text part opens with CRLF, two dashes and the boundary, so the line break that
            // ends the previous value belongs to the delimiter. For the first part this leaves a
            // blank line before the first boundary.
            String textFieldFormat = "\r\n--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"%s\";\r\n\r\n%s";
            // This header carries no delimiter because endLine is written just before it. The
            // filename sent is the full path given as the field value.
            String fileFieldFormat = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n" + "Content-Type: application/octet-stream\r\n" + "\r\n";

            URL url = new URL(WebServiceCore.getWebServiceUrl());
            if (url.getProtocol().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setConnectTimeout(10000);

            HashMap<String, String> requestFields = WebServiceCore.createRequestFields(action, textFields, false);

            // Opening the output stream connects, so every request property above must be set
            // before this line.
            request = new DataOutputStream(connection.getOutputStream());

            if (requestFields != null) {
                for (Map.Entry<String, String> field : requestFields.entrySet()) {
                    byte[] f = String.format(Locale.UK, textFieldFormat, field.getKey(), field.getValue()).getBytes(charsetNameUTF8);
                    request.write(f, 0, f.length);
                }
            }
            if (fileFields != null) {
                for (Map.Entry<String, String> field : fileFields.entrySet()) {
                    request.write(endLine, 0, endLine.length);
                    byte[] f = String.format(Locale.UK, fileFieldFormat, field.getKey(), field.getValue()).getBytes(charsetNameUTF8);
                    request.write(f, 0, f.length);

                    // The same value opens the file from local storage; a missing file throws and
                    // is reported as a failure by the catch below.
                    File file = new File(field.getValue());
                    fileInputStream = new FileInputStream(file);

                    // The chunk size follows available() and is capped at 1048576 bytes. A 2.5 MiB
                    // file is read as 1 MiB, 1 MiB, then 0.5 MiB; an empty file gives a zero-size
                    // buffer and writes nothing.
                    int bytesAvailable = fileInputStream.available();
                    int bufferSize = Math.min(bytesAvailable, 1048576);
                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        request.write(buffer, 0, bufferSize);

                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, 1048576);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }
                    fileInputStream.close();
                }
            }
            request.write(lastLine, 0, lastLine.length);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reading the input stream waits for the reply. An HTTP error status makes
            // getInputStream throw, which lands in the catch with that exception's message.
            responseStream = new DataInputStream(connection.getInputStream());
            byte[] buffer = new byte[1024];
            int bytesRead = responseStream.read(buffer, 0, 1024);
            while (bytesRead > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
                bytesRead = responseStream.read(buffer, 0, 1024);
            }
            responseStream.close();
            // toString decodes the bytes with the platform default charset.
            final String res = byteArrayOutputStream.toString();
            // The activity callback runs on the handler's thread, not on this worker.
            handler.post(() -> activity.requestCompleted(true, token, action, res));
            request.flush();
            request.close();
        } catch (Exception e) {
            handler.post(() -> activity.requestCompleted(false, token, action, e.getMessage()));
        } finally {
            // Runs for both outcomes; null streams, never opened, are skipped.
            closeQuietly(fileInputStream);
            closeQuietly(responseStream);
            closeQuietly(request);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Package-private entry point for uploads. It returns the token, or null with a warning when
     * offline. new Handler() binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the UI thread.
     */
    static String sendRequestMultiPart(final RequestSupportActivity activity, final String action, final HashMap<String, String> textFields, final HashMap<String, String> fileFields) {
        if (disconnected(activity)) {
            ToolsCore.displayWarning(Tr.trans("Please check your internet connection."));
            return null;
        }
        final String token = generateToken();

        final Handler handler = new Handler();
        new Thread(() -> _sendRequestMultiPart(handler, token, activity, action, textFields, fileFields)).start();
        return token;
    }

}
