/*
 * Stand-in for the ConvertAPI cloud service on port 443: keeps uploads in memory, converts .docx
 * to PDF with xdocreport and serves the result.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConvertApiStub {
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final Map<String, String> names = new ConcurrentHashMap<>();
    static final Pattern FILENAME = Pattern.compile("(?:^|&)filename=([^&]*)");
    static final Pattern FILE_FIELD = Pattern.compile("name=\"file\"[^\r\n]*\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)");

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("ConvertAPI stand-in listening on port 443");
    }

    public static HttpsServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ConvertApiStub::handle);
        server.start();
        return server;
    }

    /**
     * No secret or token is checked on any request here, unlike ConvertAPI, which rejects
     * unauthenticated calls.
     */
    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/upload")) {
                Matcher filename = FILENAME.matcher(exchange.getRequestURI().getRawQuery());
                String id = store(body, filename.find() ? URLDecoder.decode(filename.group(1), "UTF-8") : "file");
                reply(exchange, 200, id.getBytes());
            } else if (path.equals("/convert/docx/to/pdf")) {
                Matcher field = FILE_FIELD.matcher(new String(body, "UTF-8"));
                String docxId = field.find() ? field.group(1) : "";
                ByteArrayOutputStream pdf = new ByteArrayOutputStream();
                PdfConverter.getInstance().convert(new XWPFDocument(new ByteArrayInputStream(files.get(docxId))), pdf, PdfOptions.create());
                String name = names.get(docxId).replaceFirst("\\.[^.]*$", "") + ".pdf";
                String json = "{\"ConversionCost\":1,\"Files\":[{\"FileName\":\"" + name + "\",\"FileSize\":" + pdf.size()
                        + ",\"Url\":\"https://v2.convertapi.com/d/" + store(pdf.toByteArray(), name) + "\"}]}";
                reply(exchange, 200, json.getBytes("UTF-8"));
            } else {
                reply(exchange, 200, files.get(path.replaceFirst("^/d/", "")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, String.valueOf(e).getBytes());
        }
    }

    static synchronized String store(byte[] data, String name) {
        // Ids are sequential numbers from 1 in this stub, while ConvertAPI issues its own opaque
        // file ids.
        String id = String.valueOf(files.size() + 1);
        files.put(id, data);
        names.put(id, name);
        return id;
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
