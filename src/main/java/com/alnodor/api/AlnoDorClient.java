/*
 * Calls a remote HTTP API for one configured app. generateAccessToken posts the app id and key to
 * an auth endpoint and parses the returned token. execute sends an IglooRequest with a token
 * supplied by the caller, plus a timestamp, a random value and a signature computed with the app
 * secret. Both go through doPost or doGet: these build the URL with its query string, open a
 * connection via getConnection, and read the reply through getResponse, which decodes the body
 * with getResponseCharset and getStreamAsString. The configuration fields are set in the
 * constructors and read by every call.
 */
package com.alnodor.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnodor.util.ApiException;
import com.alnodor.util.IglooUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AlnoDorClient {

    /**
     * Prefix of every request URL: execute adds the app name, API version and API name after it,
     * and generateAccessToken adds a fixed auth path.
     */
    protected String iglooBaseUrl;

    /**
     * Path segment placed between the base URL and the API version in execute.
     */
    protected String appName;

    /**
     * Sent in the token request body and as the x-app-id header on each execute call.
     */
    protected String appId;

    /**
     * Only sent in the token request body.
     */
    protected String appKey;

    /**
     * Never sent; it is only used to compute the sign query parameter in execute.
     */
    protected String appSecret;

    /**
     * Milliseconds, as HttpURLConnection takes them, so 10_000 is ten seconds; the seven-argument
     * constructor replaces both defaults.
     */
    protected int connectTimeout = 10_000;

    protected int readTimeout = 10_000;

    /**
     * Read once when the class initialises, from a "config" resource bundle, and used in the
     * User-Agent header; if the bundle or key is missing, the class fails to initialise.
     */
    protected static String sdkVersion = ResourceBundle.getBundle("config").getString("sdk-version");

    public AlnoDorClient(String iglooBaseUrl, String appName, String appId, String appKey, String appSecret) {
        this.iglooBaseUrl = iglooBaseUrl;
        this.appName = appName;
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public AlnoDorClient(String iglooBaseUrl, String appName, String appId, String appKey, String appSecret,
                             int connectTimeout, int readTimeout) {
        // Delegates to the five-argument constructor, then overrides both timeouts, in
        // milliseconds.
        this(iglooBaseUrl, appName, appId, appKey, appSecret);
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public IglooAppAuthResponse generateAccessToken() throws IOException {
        // Posts the app id and key as JSON with random and timestamp query parameters, but with no
        // sign and no extra headers, then parses the success body into the token response.
        // Connection errors propagate as IOException, whereas execute wraps them in ApiException.
        String serverUrl = iglooBaseUrl + "/v1/app-auth/apps/api-keys";

        IglooAppAuthRequest body = new IglooAppAuthRequest(appId, appKey);
        ObjectMapper mapper = new ObjectMapper();
        String objectString = mapper.writeValueAsString(body);

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("random", IglooUtils.generateRandom().toString());
        queryParams.put("timestamp", String.valueOf(System.currentTimeMillis()));

        // Passing null headers is fine here, because getConnection skips them when absent.
        IglooResponse result = doPost(serverUrl, queryParams, null, objectString,
                connectTimeout, readTimeout);

        ObjectMapper responseMapper = new ObjectMapper();
        // getResponse sets data only for status codes below 400, so this parse relies on a
        // successful reply.
        return responseMapper.readValue(result.getData(), IglooAppAuthResponse.class);
    }

    public IglooResponse execute(IglooRequest request, String accessToken) throws ApiException {
        // No separator is added before apiName, so it should start with "/": base B, app "shop",
        // version "v1" and name "/orders" give B/shop/v1/orders.
        String url = iglooBaseUrl + "/" + appName + "/" + request.getApiVersion() + request.getApiName();
        // The headers and the query parameters below are added to the caller's request object
        // itself, so sending a request changes it.
        request.addHeaderParameter("x-app-id", appId);
        request.addHeaderParameter("x-access-token", accessToken);

        // A timestamp set on the request wins; otherwise the current time in milliseconds is used.
        Optional.ofNullable(request.getTimestamp()).ifPresentOrElse(t -> {
            request.addQueryParams("timestamp", String.valueOf(t));
        }, () -> {
            request.addQueryParams("timestamp", String.valueOf(System.currentTimeMillis()));
        });

        request.addQueryParams("random", String.valueOf(IglooUtils.generateRandom()));
        // Must come after timestamp and random so that the signature covers them; sign itself is
        // added last and is not among the parameters it signs.
        request.addQueryParams("sign", IglooUtils.signApiRequest(request.getQueryParams(), appSecret));

        IglooResponse result = new IglooResponse();
        try {
            if (request.getMethod().equals("POST")) {
                ObjectMapper mapper = new ObjectMapper();
                String bodyStr = mapper.writeValueAsString(request.getBodyParams());
                result = doPost(url, request.getQueryParams(), request.getHeaderParams(), bodyStr,
                        connectTimeout, readTimeout);

            } else if (request.getMethod().equals("GET")) {

                result = doGet(url, request.getQueryParams(), request.getHeaderParams(),
                        connectTimeout, readTimeout);

            } else {
                // Thrown inside the try so that the catch below turns it into an ApiException with
                // code 400000; methods are compared case-sensitively, so "post" also lands here.
                throw new IllegalArgumentException("method not allowed.");
            }
        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so it must be caught first to get its own
            // 400000 code.
            throw new ApiException("400000", "malformed url", e);
        } catch (IOException e) {
            // This also covers the IOException that getResponse throws when an error status comes
            // with no error body.
            throw new ApiException("500000", "io error", e);
        } catch (IllegalArgumentException e) {
            throw new ApiException("400000", e.getMessage(), e);
        }

        return result;
    }

    /**
     * Create http connection
     *
     * @param url
     * @param method
     * @param headerParams
     * @return
     * @throws IOException
     */
    public static HttpURLConnection getConnection(URL url, String method, Map<String, String> headerParams)
            throws IOException {
        // openConnection does not connect yet; the connection opens later, in getOutputStream or
        // getResponseCode, after the caller has set the timeouts.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod(method);
        conn.setDoInput(true);
        // Output is enabled for every method, but only doPost writes a body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Host", url.getHost());
        conn.setRequestProperty("User-Agent", "igloo-java-sdk-" + sdkVersion);
        conn.setRequestProperty("Content-Type", "application/json");
        // Caller headers are applied last, so a header with the same name replaces one of the
        // defaults above.
        Optional.ofNullable(headerParams).ifPresent(headers -> {
            headers.forEach(conn::setRequestProperty);
        });

        return conn;
    }

    /**
     * Desc: return response by http connection
     *
     * @param conn
     * @return
     */
    protected static IglooResponse getResponse(HttpURLConnection conn) throws IOException {
        // Only status codes below 400 count as success: the body goes into data with code "0". For
        // 400 and above, the error body is parsed as JSON and its code and error are copied,
        // leaving data unset. If there is no error body, an IOException reports the status.
        IglooResponse resp = new IglooResponse();

        String charset = getResponseCharset(conn.getContentType());
        int respCode = conn.getResponseCode();
        // Copied on both the success and the error path.
        String requestId = conn.getHeaderField("x-request-id");
        resp.setRequestId(requestId);
        if (respCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            String respStr;
            String contentEncoding = conn.getContentEncoding();
            // Gzip bodies are unwrapped before decoding; any other encoding is read as it is.
            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                respStr = getStreamAsString(new GZIPInputStream(conn.getInputStream()), charset);
            } else {
                respStr = getStreamAsString(conn.getInputStream(), charset);
            }

            resp.setCode("0");
            resp.setMessage("Success");
            resp.setData(respStr);

        } else {
            InputStream error = conn.getErrorStream();
            if (error != null) {
                String respStr = getStreamAsString(error, charset);
                ObjectMapper mapper = new ObjectMapper();
                // The error body must be JSON matching IglooErrorResponse; a body that does not
                // parse makes readValue throw.
                IglooErrorResponse errorResp = mapper.readValue(respStr, IglooErrorResponse.class);
                resp.setCode(errorResp.getCode());
                resp.setMessage(errorResp.getError());
            } else {
                throw new IOException(respCode + " " + conn.getResponseMessage());
            }
        }

        return resp;
    }

    /**
     * Desc: return response charset
     *
     * @param ctype
     * @return
     */
    public static String getResponseCharset(String ctype) {
        // Returns the value of the first Content-Type parameter that begins with "charset",
        // defaulting to UTF-8. For "application/json; charset=ISO-8859-1" the second part trims to
        // "charset=ISO-8859-1" and yields ISO-8859-1. For "application/json" or "charset=" the
        // default stays.
        String charset = "UTF-8";

        if (!IglooUtils.isEmpty(ctype)) {
            String[] params = ctype.split(";");
            for (String param : params) {
                param = param.trim();
                if (param.startsWith("charset")) {
                    String[] pair = param.split("=", 2);
                    if (pair.length == 2) {
                        if (!IglooUtils.isEmpty(pair[1])) {
                            charset = pair[1].trim();
                        }
                    }
                    // Stops at the first charset parameter even when its value was empty, so later
                    // ones are ignored.
                    break;
                }
            }
        }

        return charset;
    }

    /**
     * Desc: return the response content as String
     *
     * @param stream
     * @param charset
     * @return
     * @throws IOException
     */
    public static String getStreamAsString(InputStream stream, String charset) throws IOException {
        // Reads the whole stream in 1024-char chunks until read reports the end. The stream is
        // closed in finally whether decoding succeeds or not, and an unknown charset name makes
        // the reader constructor throw.
        try {
            Reader reader = new InputStreamReader(stream, charset);
            StringBuilder response = new StringBuilder();

            final char[] buff = new char[1024];
            int read = 0;
            while ((read = reader.read(buff)) > 0) {
                response.append(buff, 0, read);
            }

            return response.toString();
        } finally {
            if (null != stream) {
                stream.close();
            }
        }
    }

    /**
     * do get
     *
     * @param url
     * @param queryParams
     * @param headerParams
     * @param connectionTimeout
     * @param readTimeout
     * @return
     * @throws IOException
     */
    private IglooResponse doGet(String url, Map<String, String> queryParams, Map<String, String> headerParams,
                                int connectionTimeout, int readTimeout) throws IOException {
        // buildRequestUrl joins the query string from buildQuery to the URL. The timeouts are set
        // before getResponse, whose getResponseCode opens the connection, and disconnect in
        // finally runs on both success and error.
        HttpURLConnection connection = null;
        try {
            String requestUrl = IglooUtils.buildRequestUrl(url, IglooUtils.buildQuery(queryParams));
            connection = getConnection(new URL(requestUrl), "GET", headerParams);
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);

            return getResponse(connection);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * do post
     *
     * @param url
     * @param queryParams
     * @param headerParams
     * @param body
     * @param connectionTimeout
     * @param readTimeout
     * @return
     * @throws IOException
     */
    private IglooResponse doPost(String url, Map<String, String> queryParams, Map<String, String> headerParams,
                                 String body, int connectionTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        try {
            String requestUrl = IglooUtils.buildRequestUrl(url, IglooUtils.buildQuery(queryParams));
            connection = getConnection(new URL(requestUrl), "POST", headerParams);

            // Timeouts must be set here, before getOutputStream opens the connection.
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);

            outputStream = connection.getOutputStream();

            outputStream.write(body.getBytes());

            return getResponse(connection);
        } finally {
            // The output stream is closed before disconnect, in finally, so both steps run even if
            // writing or reading fails.
            if (outputStream != null) {
                outputStream.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Desc: TrustManager backed by the platform default trust store
     */
    public static class TrustAllTrustManager implements X509TrustManager {
        /**
         * Obtained once per instance from the platform default factory; each check below is passed
         * to it unchanged.
         */
        private final X509TrustManager delegate = defaultTrustManager();

        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform default trust store.
                tmf.init((KeyStore) null);
                // Takes the first X509TrustManager the factory offers. If there is none, the
                // exception after the loop is thrown, and a security failure is wrapped in
                // IllegalStateException; both surface when an instance is created.
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("no default X509TrustManager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }
    }

}
