/*
 * Tests the client on the wire. Each test sets the status, body and headers the local server
 * answers with, calls the client, then inspects the recorded exchange and request body. JUnit
 * makes a new instance for each test, and the server and client are rebuilt on a free loopback
 * port before each one, so no answer or request carries over. The handler overwrites the recorded
 * exchange on every request, so a test that makes several calls can inspect only the last. One
 * test uses a bare socket to read the first bytes the client sends.
 */
package com.alnodor.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnodor.util.ApiException;
import com.alnodor.util.IglooConstant;
import com.alnodor.util.IglooUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the client against an in-process HTTP server that records each request and answers with
 * the status, headers and body a test sets.
 */
class AlnoDorClientTest {

    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;
    private AlnoDorClient client;

    /**
     * Set by the server handler for each request and read by the test after the client call
     * returns.
     */
    private HttpExchange seen;
    private String seenBody;
    private int status = 200;
    /**
     * With the default empty answer, the handler passes length -1 to sendResponseHeaders, which
     * sends no body; 0 would mean a chunked body of unknown length.
     */
    private byte[] answer = new byte[0];
    private final Map<String, String> answerHeaders = new HashMap<>();

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port, and the client's base URL reads the chosen
        // port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen = ex;
            seenBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Headers have to be set before sendResponseHeaders, because they go out with the
            // status line.
            answerHeaders.forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        client = new AlnoDorClient("http://127.0.0.1:" + server.getAddress().getPort(), "app", "id", "key", "secret");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private Map<String, String> query() {
        Map<String, String> params = new HashMap<>();
        // Expects a query in which every pair holds "="; getRawQuery gives null without a query.
        // Only values are URL-decoded, which is enough for the plain names random, timestamp and
        // sign.
        for (String pair : seen.getRequestURI().getRawQuery().split("&")) {
            String[] nv = pair.split("=", 2);
            params.put(nv[0], URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    @Test
    void generateAccessTokenPostsAppIdAndKey() throws IOException {
        // expire_at is sent as a JSON string, and the test expects it back unchanged as a string.
        answer = "{\"access_token\": \"tok\", \"expire_at\": \"1700000000000\"}".getBytes(StandardCharsets.UTF_8);

        IglooAppAuthResponse auth = client.generateAccessToken();

        assertEquals("POST", seen.getRequestMethod());
        assertEquals(IglooConstant.API_APP_AUTH, seen.getRequestURI().getPath());
        // Comparing JSON trees ignores field order and spacing in the body the client wrote.
        assertEquals(mapper.readTree("{\"app_id\": \"id\", \"app_key\": \"key\"}"), mapper.readTree(seenBody));
        Map<String, String> query = query();
        // The token request carries exactly random and timestamp and no sign; parseLong throws,
        // and so fails the test, unless both are decimal longs.
        assertEquals(2, query.size());
        Long.parseLong(query.get("random"));
        Long.parseLong(query.get("timestamp"));
        assertEquals("tok", auth.getAccessToken());
        assertEquals("1700000000000", auth.getExpireAt());
    }

    @Test
    void postIsAnsweredOnTheConnectionItIsSentOn() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AlnoDorClient direct = new AlnoDorClient("http://127.0.0.1:" + listener.getLocalPort(), "app", "id", "key", "secret");
            // The client runs on another thread because this thread must accept the connection;
            // the IOException is wrapped because a Supplier cannot throw checked exceptions.
            CompletableFuture<IglooAppAuthResponse> call = CompletableFuture.supplyAsync(() -> {
                try {
                    return direct.generateAccessToken();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            try (Socket socket = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                // Only the first accepted connection is read, so the test passes only if the POST
                // request line is the first thing the client sends on it.
                assertTrue(line != null && line.startsWith("POST "), "first connection carried " + line);
                byte[] reply = "{\"access_token\": \"tok\"}".getBytes(StandardCharsets.UTF_8);
                // Content-Length lets the client find the end of the body without the socket
                // closing, and the 10-second get bounds the wait.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().write(reply);
                assertEquals("tok", call.get(10, TimeUnit.SECONDS).getAccessToken());
            }
        }
    }

    @Test
    void executePostSendsSignedJsonRequest() throws Exception {
        answer = "{\"policy_id\": \"P1\"}".getBytes(StandardCharsets.UTF_8);
        answerHeaders.put(IglooConstant.X_REQUEST_ID, "req-1");
        IglooRequest request = new IglooRequest();
        request.setApiName(IglooConstant.API_CREATE_POLICY);
        request.addBodyParameter("product_type", IglooConstant.PRODUCT_TYPE_PSP);
        request.addBodyParameter("quantity", 2);
        request.addBodyParameter("purchased", new Date(1000));
        request.addBodyParameter("protected_item",
                new ProtectedItem("I1", "Phone", "Acme", "A1", "9.90", "d", "SN", "Acme A1", "IMEI"));
        request.addBodyParameter("transaction", new Transaction("O1", 5L, 6L));

        IglooResponse response = client.execute(request, "tok");

        assertEquals("POST", seen.getRequestMethod());
        // The client was built with app name "app", which shows up as the first segment of the
        // path.
        assertEquals("/app/v1/partner/policies", seen.getRequestURI().getPath());
        assertEquals("id", seen.getRequestHeaders().getFirst(IglooConstant.X_APP_ID));
        assertEquals("tok", seen.getRequestHeaders().getFirst(IglooConstant.X_ACCESS_TOKEN));
        // The User-Agent holds the sdk-version entry of the config resource bundle.
        assertEquals("igloo-java-sdk-" + ResourceBundle.getBundle("config").getString("sdk-version"),
                seen.getRequestHeaders().getFirst("User-Agent"));
        Map<String, String> query = query();
        // sign is removed first, because it covers only the other two parameters. Recomputing it
        // from timestamp and random with secret "secret" must give the value sent.
        String sign = query.remove("sign");
        assertEquals(2, query.size());
        assertTrue(query.containsKey("timestamp") && query.containsKey("random"));
        assertEquals(IglooUtils.signApiRequest(query, "secret"), sign);
        JsonNode body = mapper.readTree(seenBody);
        assertEquals("TypePSP", body.get("product_type").asText());
        // textValue is null for non-text nodes, so these checks also prove that the int 2 and
        // Date(1000) were sent as the strings "2" and "1000".
        assertEquals("2", body.get("quantity").textValue());
        assertEquals("1000", body.get("purchased").textValue());
        assertEquals(mapper.readTree("{\"item_id\": \"I1\", \"item_name\": \"Phone\", \"brand\": \"Acme\", \"model\": \"A1\","
                + " \"item_price\": \"9.90\", \"item_description\": \"d\", \"serial_number\": \"SN\","
                + " \"marketing_name\": \"Acme A1\", \"imei_number\": \"IMEI\"}"), body.get("protected_item"));
        // The transaction dates stay JSON numbers, unlike the converted top-level values.
        assertEquals(mapper.readTree("{\"order_id\": \"O1\", \"order_purchased_date\": 5, \"order_confirmed_date\": 6}"),
                body.get("transaction"));
        assertEquals(IglooConstant.CODE_SUCCESS, response.getCode());
        assertEquals(IglooConstant.MSG_SUCCESS, response.getMessage());
        // A successful response keeps the body as a raw string in data and takes the request id
        // from the x-request-id header.
        assertEquals("{\"policy_id\": \"P1\"}", response.getData());
        assertEquals("req-1", response.getRequestId());
    }

    @Test
    void executeGetSendsTheRequestTimestamp() throws Exception {
        IglooRequest request = new IglooRequest();
        request.setMethod("GET");
        request.setApiName(String.format(IglooConstant.API_GET_POLICY, "P1"));
        // The timestamp set on the request is sent as 42 rather than the current time.
        request.setTimestamp(42L);

        client.execute(request, "tok");

        assertEquals("GET", seen.getRequestMethod());
        assertEquals("/app/v1/partner/policies/P1", seen.getRequestURI().getPath());
        assertEquals("42", query().get("timestamp"));
    }

    @Test
    void errors() throws Exception {
        // A 401 with an error body is returned rather than thrown: its code and error become the
        // response's code and message, and data stays null.
        status = 401;
        answer = "{\"code\": \"401004\", \"error\": \"invalid sign\"}".getBytes(StandardCharsets.UTF_8);
        IglooResponse response = client.execute(new IglooRequest(), "tok");
        assertEquals("401004", response.getCode());
        assertEquals("invalid sign", response.getMessage());
        assertNull(response.getData());

        // A 503 with an empty body throws ApiException with code 500000.
        status = 503;
        answer = new byte[0];
        assertEquals("500000", assertThrows(ApiException.class, () -> client.execute(new IglooRequest(), "tok")).getCode());

        // An unsupported method such as PUT throws ApiException with code 400000.
        IglooRequest put = new IglooRequest();
        put.setMethod("PUT");
        assertEquals("400000", assertThrows(ApiException.class, () -> client.execute(put, "tok")).getCode());
    }

    @Test
    void readsCharsetAndGzip() throws Exception {
        // In ISO-8859-1, é is a single byte that is invalid as UTF-8, so the equal string proves
        // that the charset parameter of the header was honoured.
        answer = "{\"name\": \"café\"}".getBytes(StandardCharsets.ISO_8859_1);
        answerHeaders.put("Content-Type", "application/json; charset=ISO-8859-1");
        assertEquals("{\"name\": \"café\"}", client.execute(new IglooRequest(), "tok").getData());

        // The gzip body is decoded because of Content-Encoding, and with no charset in the
        // replaced Content-Type it is read as UTF-8.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("{\"name\": \"café\"}".getBytes(StandardCharsets.UTF_8));
        }
        answer = zipped.toByteArray();
        answerHeaders.put("Content-Type", "application/json");
        answerHeaders.put("Content-Encoding", "gzip");
        assertEquals("{\"name\": \"café\"}", client.execute(new IglooRequest(), "tok").getData());

        // A header whose first charset is empty gives UTF-8 despite a later ISO-8859-1, and a null
        // header also gives UTF-8.
        assertEquals("UTF-8", AlnoDorClient.getResponseCharset("text/plain; charset=; charset=ISO-8859-1"));
        assertEquals("UTF-8", AlnoDorClient.getResponseCharset(null));
    }

    @Test
    void trustManagerAnswersAsThePlatformDefault() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the platform's default trust
        // store, which is the reference for the comparison below.
        tmf.init((KeyStore) null);
        X509TrustManager platform = (X509TrustManager) tmf.getTrustManagers()[0];
        AlnoDorClient.TrustAllTrustManager trustManager = new AlnoDorClient.TrustAllTrustManager();

        assertArrayEquals(platform.getAcceptedIssuers(), trustManager.getAcceptedIssuers());
        // A zero-length chain gives IllegalArgumentException, the exception the X509TrustManager
        // contract names for an empty chain.
        assertThrows(IllegalArgumentException.class,
                () -> trustManager.checkServerTrusted(new X509Certificate[0], "RSA"));
    }
}
