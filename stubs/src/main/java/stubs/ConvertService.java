/*
 * Stands in for the document convert service, which cannot be had here: a small HTTP server on
 * this machine that answers ConvertClient and ConverterClient, the conversion work being done by
 * Apache Tika. Two modes are plain stand-ins: the maker's binary normalized-document format is not
 * rebuilt, so "ndoc" answers with the bytes of the same XML as "document"; no renderer is rebuilt,
 * so "image" draws the first lines of the text on a white page.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.ConvertService -Dexec.args=PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.ToXMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ConvertService {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Convert service listening on port " + args[0]);
    }

    /** Starts the service on the given port (0 for a free one); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ping", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/convert", ConvertService::convert);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void convert(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.putIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = query.get("url");
        try {
            switch (String.valueOf(query.get("mode"))) {
                case "text":
                    answer(exchange, 200, "text/plain; charset=UTF-8", text(body, name).getBytes(StandardCharsets.UTF_8));
                    break;
                case "document":
                case "ndoc":
                    answer(exchange, 200, query.get("mode").equals("ndoc") ? "application/octet-stream"
                            : "text/xml; charset=UTF-8", documentXml(body, name).getBytes(StandardCharsets.UTF_8));
                    break;
                case "xhtml":
                    ToXMLContentHandler xhtml = new ToXMLContentHandler();
                    parse(body, name, xhtml);
                    answer(exchange, 200, "application/xhtml+xml; charset=UTF-8",
                            xhtml.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "image":
                    answer(exchange, 200, "image/png", thumbnail(text(body, name)));
                    break;
                case "binary":
                    answer(exchange, 200, "application/octet-stream", body);
                    break;
                default:
                    answer(exchange, 400, "text/plain; charset=UTF-8",
                            ("Unknown mode: " + query.get("mode")).getBytes(StandardCharsets.UTF_8));
            }
        } catch (TikaException | SAXException | IOException | RuntimeException e) {
            answer(exchange, 500, "text/plain; charset=UTF-8",
                    ("Conversion failed: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Metadata parse(byte[] body, String name, ContentHandler handler)
            throws IOException, SAXException, TikaException {
        Metadata metadata = new Metadata();
        if (name != null) {
            metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, name);
        }
        new AutoDetectParser().parse(new ByteArrayInputStream(body), handler, metadata, new ParseContext());
        return metadata;
    }

    private static String text(byte[] body, String name) throws IOException, SAXException, TikaException {
        BodyContentHandler text = new BodyContentHandler(-1);
        parse(body, name, text);
        return text.toString();
    }

    private static String documentXml(byte[] body, String name) throws IOException, SAXException, TikaException {
        BodyContentHandler text = new BodyContentHandler(-1);
        Metadata metadata = parse(body, name, text);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document>\n");
        String[] names = metadata.names();
        Arrays.sort(names);
        for (String metaName : names) {
            for (String value : metadata.getValues(metaName)) {
                xml.append("  <meta name=\"").append(escape(metaName)).append("\" type=\"indexed\"><string>")
                   .append(escape(value)).append("</string></meta>\n");
            }
        }
        xml.append("  <section><textfield name=\"content\"><string>").append(escape(text.toString()))
           .append("</string></textfield></section>\n</document>\n");
        return xml.toString();
    }

    /** Escapes XML markup and drops the control characters that XML 1.0 does not allow. */
    private static String escape(String s) {
        StringBuilder escaped = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '&') {
                escaped.append("&amp;");
            } else if (c == '<') {
                escaped.append("&lt;");
            } else if (c == '>') {
                escaped.append("&gt;");
            } else if (c == '"') {
                escaped.append("&quot;");
            } else if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static byte[] thumbnail(String text) throws IOException {
        BufferedImage image = new BufferedImage(200, 260, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 200, 260);
        graphics.setColor(Color.BLACK);
        String[] lines = text.trim().split("\\R+");
        for (int i = 0; i < Math.min(lines.length, 16); i++) {
            graphics.drawString(lines[i], 8, 20 + 15 * i);
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
