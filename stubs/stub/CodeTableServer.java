// Stand-in for the code table server: HTTPS on 127.0.0.1:443, path /OSCode/queryByVersion. It
// unwraps the request's password with the private key in stubs/codetable-server.key and answers
// with its table, zipped, Base64 and AES-encrypted with that password. Its TLS key is the trust
// store that the JVM is given (javax.net.ssl.trustStore); stubs/hosts points the table's hosts here.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class CodeTableServer {
    private final String table;
    private final String version;
    private HttpsServer server;
    private PrivateKey privateKey;

    /**
     * @param table   the table as a JSON array of objects
     * @param version the version this server holds
     */
    public CodeTableServer(String table, String version) {
        this.table = table;
        this.version = version;
    }

    public void start() throws Exception {
        String encoded = new String(Files.readAllBytes(Paths.get("stubs", "codetable-server.key")), StandardCharsets.US_ASCII).trim();
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/OSCode/queryByVersion", exchange -> handle(exchange, this::answer));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject answer(JSONObject request) throws Exception {
        JSONObject response = new JSONObject();
        String aesKey = unwrap(request.getString("password"));
        if (aesKey == null) {
            response.put("message", "password error");
        } else if (version.equals(request.getString("version"))) {
            response.put("message", "no update");
        } else {
            response.put("message", "success");
            response.put("version", version);
            response.put("data", encrypt(aesKey));
        }
        return response;
    }

    interface Answer {
        JSONObject answer(JSONObject request) throws Exception;
    }

    /**
     * Reads the exchange's JSON request and sends the answer to it with HTTP 200.
     */
    static void handle(HttpExchange exchange, Answer answer) {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.answer(request).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * @return the password's plain text, or null when this server's key can't unwrap it
     */
    private String unwrap(String password) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        try {
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(password)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The table zipped as one entry, Base64, then AES/ECB/PKCS5Padding with the key's bytes, Base64.
     */
    private String encrypt(String aesKey) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("codetable.json"));
            zip.write(table.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] plain = Base64.getEncoder().encode(zipped.toByteArray());
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
    }
}
