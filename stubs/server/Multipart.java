// Web-service replacement (a stand-in for the app's backend) for local runs and tests: request parameter parsing.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the query string and the body (application/x-www-form-urlencoded as UTF-8, or multipart/form-data) into
 * text parameters and file parts. Multipart text parts are ISO-8859-1 unless the part declares a charset.
 */
final class Multipart {
    static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    private static final byte[] CRLF2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    static void read(HttpExchange ex, Map<String, String> text, Map<String, Upload> files) throws IOException {
        form(ex.getRequestURI().getRawQuery(), text);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parts(body, attr(type, "boundary"), text, files);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), text);
        }
    }

    private static void form(String s, Map<String, String> text) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            text.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parts(byte[] body, String boundary, Map<String, String> text, Map<String, Upload> files) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int after = pos + delim.length - 2;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') break; // closing delimiter
            int head = indexOf(body, Arrays.copyOfRange(CRLF2, 0, 2), after) + 2;
            int next = indexOf(body, delim, head);
            if (head < 2 || next < 0) break;
            int sep = indexOf(body, CRLF2, head - 2);
            String headers = sep > head ? new String(body, head, sep - head, StandardCharsets.ISO_8859_1) : "";
            byte[] content = Arrays.copyOfRange(body, Math.min(sep + 4, next), next);
            String name = null, filename = null, charset = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    charset = attr(line, "charset");
                }
            }
            if (name != null && filename != null) {
                if (!filename.isEmpty() || content.length > 0) files.put(name, new Upload(filename, content));
            } else if (name != null) {
                text.put(name, new String(content, charset == null ? StandardCharsets.ISO_8859_1 : Charset.forName(charset)));
            }
            pos = next + 2;
        }
    }

    /** Value of key=value or key="value" in a header line. */
    static String attr(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
