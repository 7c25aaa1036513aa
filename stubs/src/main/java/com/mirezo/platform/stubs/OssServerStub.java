package com.mirezo.platform.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Aliyun OSS (no served emulator exists): a small HTTP server of our own on 127.0.0.1
 * that keeps objects in memory per bucket and answers the path-style requests that the OSS SDK
 * sends for an IP endpoint: put, get, copy (x-oss-copy-source), list (prefix, marker, max-keys,
 * delimiter), delete of several keys (quiet or not) and multipart upload (initiate, upload part,
 * complete in part order). Buckets are created on first use; any signature is accepted.
 */
public final class OssServerStub {

    private static final Pattern KEY_TAG = Pattern.compile("<Key>(.*?)</Key>", Pattern.DOTALL);
    private static final Pattern PART_NUMBER_TAG = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

    private final Map<String, NavigableMap<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, NavigableMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final HttpServer server;

    private static final class StoredObject {
        final byte[] data;
        final String etag;
        final Date lastModified = new Date();

        StoredObject(byte[] data) {
            this.data = data;
            this.etag = md5Hex(data);
        }
    }

    private OssServerStub(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on the given port (0 for a free one).
     */
    public static OssServerStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        OssServerStub stub = new OssServerStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            NavigableMap<String, StoredObject> objects = buckets.computeIfAbsent(bucket, b -> new ConcurrentSkipListMap<>());
            String method = exchange.getRequestMethod();

            if (key.isEmpty() && "GET".equals(method)) {
                list(exchange, bucket, objects, query);
            } else if (key.isEmpty() && "POST".equals(method) && query.containsKey("delete")) {
                deleteMany(exchange, objects, body, "url".equals(query.get("encoding-type")));
            } else if ("POST".equals(method) && query.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, new ConcurrentSkipListMap<>());
                xml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + escape(key)
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if ("PUT".equals(method) && query.containsKey("uploadId")) {
                NavigableMap<Integer, byte[]> parts = uploads.get(query.get("uploadId"));
                if (parts == null) {
                    error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
                    return;
                }
                // Part numbers are neither range-checked nor size-checked here, while OSS accepts
                // only 1 to 10000 and rejects parts under 100 KB other than the last when the
                // upload completes.
                parts.put(Integer.valueOf(query.get("partNumber")), body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
                empty(exchange, 200);
            } else if ("POST".equals(method) && query.containsKey("uploadId")) {
                complete(exchange, bucket, key, objects, query.get("uploadId"), body);
            } else if ("PUT".equals(method) && exchange.getRequestHeaders().containsKey("x-oss-copy-source")) {
                copy(exchange, bucket, key, exchange.getRequestHeaders().getFirst("x-oss-copy-source"));
            } else if ("PUT".equals(method)) {
                // Request headers such as Content-Type and x-oss-meta-* are not stored with the
                // object, so later GET and HEAD responses never carry them, unlike OSS.
                StoredObject object = new StoredObject(body);
                objects.put(key, object);
                exchange.getResponseHeaders().set("ETag", "\"" + object.etag + "\"");
                empty(exchange, 200);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                StoredObject object = objects.get(key);
                if (object == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                exchange.getResponseHeaders().set("ETag", "\"" + object.etag + "\"");
                exchange.getResponseHeaders().set("Last-Modified", httpDate(object.lastModified));
                // Content-Type is fixed and any Range header is ignored, so the whole object comes
                // back with 200 where OSS would send 206 with only the range.
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                boolean head = "HEAD".equals(method);
                exchange.sendResponseHeaders(200, head ? -1 : (object.data.length == 0 ? -1 : object.data.length));
                if (!head) {
                    exchange.getResponseBody().write(object.data);
                }
                exchange.close();
            } else if ("DELETE".equals(method)) {
                objects.remove(key);
                empty(exchange, 204);
            } else {
                error(exchange, 400, "InvalidRequest", "Not supported by the stand-in: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            // Any runtime failure, such as a non-numeric partNumber or max-keys, becomes 500
            // InternalError here, where OSS answers such bad arguments with a 400 error.
            error(exchange, 500, "InternalError", String.valueOf(e));
        }
    }

    private void list(HttpExchange exchange, String bucket, NavigableMap<String, StoredObject> objects,
                      Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        String delimiter = query.getOrDefault("delimiter", "");
        // max-keys is taken as given, without the upper bound of 1000 that OSS applies.
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        boolean url = "url".equals(query.get("encoding-type"));

        StringBuilder contents = new StringBuilder();
        TreeSet<String> commonPrefixes = new TreeSet<>();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, StoredObject> entry : objects.tailMap(marker, false).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String commonPrefix = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (commonPrefix != null && commonPrefixes.contains(commonPrefix)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            last = key;
            if (commonPrefix != null) {
                commonPrefixes.add(commonPrefix);
                continue;
            }
            StoredObject object = entry.getValue();
            // Owner and Type are fixed values, so an object joined from parts still lists as
            // Normal, where OSS lists it as Multipart.
            contents.append("<Contents><Key>").append(encode(key, url)).append("</Key><LastModified>")
                    .append(isoDate(object.lastModified)).append("</LastModified><ETag>\"").append(object.etag)
                    .append("\"</ETag><Type>Normal</Type><Size>").append(object.data.length)
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>0</ID><DisplayName>0</DisplayName></Owner></Contents>");
        }
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(bucket).append("</Name><Prefix>")
                .append(encode(prefix, url)).append("</Prefix><Marker>").append(encode(marker, url))
                .append("</Marker><MaxKeys>").append(maxKeys).append("</MaxKeys><Delimiter>").append(encode(delimiter, url))
                .append("</Delimiter>").append(url ? "<EncodingType>url</EncodingType>" : "")
                .append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) {
            xml.append("<NextMarker>").append(encode(last, url)).append("</NextMarker>");
        }
        xml.append(contents);
        for (String commonPrefix : commonPrefixes) {
            xml.append("<CommonPrefixes><Prefix>").append(encode(commonPrefix, url)).append("</Prefix></CommonPrefixes>");
        }
        xml(exchange, 200, xml.append("</ListBucketResult>").toString());
    }

    private void deleteMany(HttpExchange exchange, NavigableMap<String, StoredObject> objects, byte[] body, boolean url)
            throws IOException {
        String request = new String(body, StandardCharsets.UTF_8);
        boolean quiet = request.contains("<Quiet>true</Quiet>");
        StringBuilder xml = new StringBuilder("<DeleteResult>");
        if (url) {
            xml.append("<EncodingType>url</EncodingType>");
        }
        Matcher matcher = KEY_TAG.matcher(request);
        while (matcher.find()) {
            String key = unescape(matcher.group(1));
            objects.remove(key);
            if (!quiet) {
                xml.append("<Deleted><Key>").append(encode(key, url)).append("</Key></Deleted>");
            }
        }
        xml(exchange, 200, xml.append("</DeleteResult>").toString());
    }

    private void complete(HttpExchange exchange, String bucket, String key, NavigableMap<String, StoredObject> objects,
                          String uploadId, byte[] body) throws IOException {
        NavigableMap<Integer, byte[]> parts = uploads.remove(uploadId);
        if (parts == null) {
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
            return;
        }
        TreeMap<Integer, byte[]> chosen = new TreeMap<>();
        // Only the part numbers are read from the completion body; the ETags listed with them are
        // not checked against the uploaded parts as OSS checks them.
        Matcher matcher = PART_NUMBER_TAG.matcher(new String(body, StandardCharsets.UTF_8));
        while (matcher.find()) {
            Integer number = Integer.valueOf(matcher.group(1));
            if (!parts.containsKey(number)) {
                error(exchange, 400, "InvalidPart", "Part " + number + " was not uploaded.");
                return;
            }
            chosen.put(number, parts.get(number));
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] part : chosen.values()) {
            whole.write(part);
        }
        // The ETag is the MD5 of the joined bytes, whereas OSS gives a multipart object an ETag
        // that is not the MD5 of its content.
        StoredObject object = new StoredObject(whole.toByteArray());
        objects.put(key, object);
        xml(exchange, 200, "<CompleteMultipartUploadResult><Location>/" + bucket + "/" + escape(key) + "</Location><Bucket>"
                + bucket + "</Bucket><Key>" + escape(key) + "</Key><ETag>\"" + object.etag + "\"</ETag></CompleteMultipartUploadResult>");
    }

    private void copy(HttpExchange exchange, String bucket, String key, String source) throws IOException {
        String decoded = URLDecoder.decode(source, "UTF-8");
        int slash = decoded.indexOf('/', 1);
        StoredObject from = slash < 0 ? null
                : buckets.getOrDefault(decoded.substring(1, slash), new TreeMap<>()).get(decoded.substring(slash + 1));
        if (from == null) {
            error(exchange, 404, "NoSuchKey", "The specified copy source does not exist.");
            return;
        }
        // Only the bytes are copied; x-oss-metadata-directive and the conditional copy headers are
        // ignored, and the copy gets a fresh LastModified.
        StoredObject copy = new StoredObject(from.data);
        buckets.computeIfAbsent(bucket, b -> new ConcurrentSkipListMap<>()).put(key, copy);
        xml(exchange, 200, "<CopyObjectResult><LastModified>" + isoDate(copy.lastModified) + "</LastModified><ETag>\""
                + copy.etag + "\"</ETag></CopyObjectResult>");
    }

    private static void xml(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void empty(HttpExchange exchange, int status) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        // The error body carries RequestId 0 rather than the random x-oss-request-id header that
        // xml sets, while OSS puts the same id in both.
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + escape(message)
                + "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String encode(String text, boolean url) throws UnsupportedEncodingException {
        return url ? URLEncoder.encode(text, "UTF-8").replace("+", "%20") : escape(text);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
