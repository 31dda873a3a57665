package ru.ralvodex.myugra.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a request URL from a page and GET key-value pairs, and optionally a form-encoded POST
 * body. Values are used exactly as given: callers encode them beforehand where needed
 * (AppUtils.encodeUrlString, AbsNetworkClient.encodeStr). Pairs with a null value are left out.
 */
public final class URLBuilder {

    /**
     * System property with the server address to use instead of the fixed one, e.g.
     * "http://127.0.0.1:8181".
     */
    public static final String SERVER_PROPERTY = "myugra.server";

    /** The fixed server addresses the code names: http://203.0.113.<digits> (the whole host). */
    private static final Pattern FIXED_SERVER = Pattern.compile("^http://203\\.0\\.113\\.\\d+(?![\\d.])");

    private String mPage;
    private final List<String[]> mGetPairs = new ArrayList<String[]>();
    private final List<String[]> mPostPairs = new ArrayList<String[]>();

    /**
     * When the system property myugra.server is set, a URL starting with http://203.0.113.N gets
     * that address replaced by the property's value; otherwise the URL is returned unchanged.
     */
    public static String withServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (url == null || server == null || server.isEmpty()) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        Matcher matcher = FIXED_SERVER.matcher(url);
        return matcher.find() ? server + url.substring(matcher.end()) : url;
    }

    /**
     * The address without the query, e.g. "http://203.0.113.10/api/v1/login". Passed through
     * withServer.
     */
    public void setPage(String page) {
        mPage = withServer(page);
    }

    public void appendGetKeyValuePair(String key, Object value) {
        if (value != null) {
            mGetPairs.add(new String[]{key, String.valueOf(value)});
        }
    }

    /**
     * Pairs for the body of createUrlConnection, which then sends a POST.
     */
    public void appendPostKeyValuePair(String key, Object value) {
        if (value != null) {
            mPostPairs.add(new String[]{key, String.valueOf(value)});
        }
    }

    /**
     * The page followed by "?key=value&..." for the GET pairs, in the order they were added.
     */
    public String createStringURL() {
        String page = mPage != null ? mPage : "";
        if (mGetPairs.isEmpty()) {
            return page;
        }
        return page + (page.indexOf('?') >= 0 ? "&" : "?") + join(mGetPairs);
    }

    /**
     * @throws IllegalStateException when the page does not make a valid URL
     */
    public URL createURL() {
        String url = createStringURL();
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Malformed URL: " + url, e);
        }
    }

    /**
     * Opens a connection to createURL(). With POST pairs the request is a POST whose
     * application/x-www-form-urlencoded body ("key=value&...") is written here, so the caller only
     * reads the response; without them it is a plain GET, not yet connected.
     */
    public HttpURLConnection createUrlConnection(int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) createURL().openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (!mPostPairs.isEmpty()) {
            byte[] body = join(mPostPairs).getBytes("UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(body);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        }
        return connection;
    }

    /**
     * Forgets the page and all pairs, so the builder can be used again.
     */
    public void clear() {
        mPage = null;
        mGetPairs.clear();
        mPostPairs.clear();
    }

    private static String join(List<String[]> pairs) {
        StringBuilder sb = new StringBuilder();
        for (String[] pair : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair[0]).append('=').append(pair[1]);
        }
        return sb.toString();
    }
}
