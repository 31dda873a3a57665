/*
 * Builds the HTTP and HTTPS helpers that subclasses use to fetch text and images and to prepare
 * image uploads. The string fetchers open a connection with 30-second timeouts, read the body
 * through getStringFromConnection and turn socket timeouts into LowConnectionException and other
 * I/O failures into NetworkUnavailableException. The HTTPS variant first builds an SSLContext from
 * a certificate bundled in the assets. For uploads, getInputStreamBody asks getFileDescription for
 * a MIME type and a file name, taken from the content resolver, the URI scheme or the file
 * extension, and wraps the compressed image in a multipart body.
 */
package ru.ralvodex.myugra.network;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.content.InputStreamBody;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ru.ralvodex.myugra.image.DefaultImageManager;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;

public abstract class AbsNetworkClient {

    /**
     * Section names; each PUBLICATIONS_* value is PUBLICATIONS and a section name joined with
     * SLASH, e.g. "publications" + "/" + "news".
     */
    public static final String ETHNICS     = "ethnics";
    public static final String ACTIONS     = "actions";
    public static final String EVENTS      = "events";
    public static final String TOURS       = "tours";
    public static final String MAGAZINES   = "magazines";
    public static final String NEWS        = "news";
    public static final String PUBLICATIONS = "publications";
    public static final String PHOTOREPORTS = "photoreports";
    public static final String PUBLICATIONS_ETHNICS = "publications/ethnics";
    public static final String PUBLICATIONS_ACTIONS = "publications/actions";
    public static final String PUBLICATIONS_EVENTS  = "publications/events";
    public static final String PUBLICATIONS_TOURS   = "publications/tours";
    public static final String PUBLICATIONS_NEWS    = "publications/news";
    public static final String PARAM_TOKEN = "token";
    public static final String SLASH       = "/";

    /**
     * 4096 bytes, used both as the buffered stream size and as the copy buffer in
     * getBitmapResponseFromUrl.
     */
    protected static final int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * Stored as given and kept for subclasses; the static helpers here take their own Context
     * argument instead.
     */
    protected final Context mContext;

    public AbsNetworkClient(Context context) {
        mContext = context;
    }

    /**
     * Plain connection without a custom trust store. SocketTimeoutException must be caught before
     * IOException because it is a subclass of it, so timeouts map to LowConnectionException and
     * all other I/O errors to NetworkUnavailableException. The connection is disconnected in
     * finally on both paths.
     */
    protected static String getStringResponseFromUrl(URL url) throws NetworkUnavailableException, LowConnectionException {
        Debug.logMessage("ugra_", "getStringResponseFromUrl: url=" + url.toString());

        HttpURLConnection connection = null;
        String result;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            result = getStringFromConnection(connection);
        } catch(SocketTimeoutException ex) {
            Debug.logMessage(AbsNetworkClient.class, "SocketTimeoutException");
            throw new LowConnectionException(ex);
        } catch (IOException ex) {
            Debug.logMessage(AbsNetworkClient.class, "IOException");
            throw new NetworkUnavailableException(ex);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * The URL must use https because the opened connection is cast to HttpsURLConnection. A new
     * SSLContext is built on every call. Its NetworkUnavailableException passes straight out, and
     * finally still disconnects.
     */
    protected static String getStringResponseFromUrl(URL url, Context context) throws NetworkUnavailableException, LowConnectionException {
        Debug.logMessage("ugra_", "getStringResponseFromUrl: url=" + url.toString());

        HttpsURLConnection connection = null;
        String result;
        try {
            connection = (HttpsURLConnection) url.openConnection();

            SSLContext sslContext = setupSSLContext(context);

            // The socket factory has to be set before getStringFromConnection calls connect, or
            // the certificate from the assets is not used for the handshake.
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            result = getStringFromConnection(connection);
        } catch(SocketTimeoutException ex) {
            Log.e(AbsNetworkClient.class.getSimpleName(), "ex", ex);
            throw new LowConnectionException(ex);
        } catch (IOException ex) {
            Log.e(AbsNetworkClient.class.getSimpleName(), "ex", ex);
            throw new NetworkUnavailableException(ex);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Connects and reads the whole body as a string through AppUtils.
     * HttpURLConnection.getInputStream throws an IOException for error statuses such as 404, so
     * callers see those as network failures.
     */
    protected static String getStringFromConnection(HttpURLConnection connection) throws IOException {
        connection.connect();
        InputStream stream = connection.getInputStream();
        stream = new BufferedInputStream(stream);
        return AppUtils.readStringFromInputStream(stream);
    }

    /**
     * For the POSTs sent through an HTTP client: an error status is a network error too, as for
     * the GETs above.
     */
    protected static void checkStatus(int status) throws IOException {
        // Accepts only 2xx: for example 200 and 204 pass, while 199, 302 and 500 throw.
        if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
            throw new IOException("Unexpected HTTP status " + status);
        }
    }

    /**
     * Reads the whole response into memory before decoding. An invalid URL raises
     * MalformedURLException, an IOException, so it becomes NetworkUnavailableException. If the
     * bytes are not a decodable image, BitmapFactory returns null and so does this method.
     */
    protected static Bitmap getBitmapResponseFromUrl(String url) throws NetworkUnavailableException, LowConnectionException {
        Debug.logMessage("ugra_", "getBitmapResponseFromUrl: url=" + url);

        Bitmap result = null;
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            //set connection timeout to 30s
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.connect();

            in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            int byteInt;
            // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
            while ((byteInt = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteInt);
            }
            // Flush is required before toByteArray, or bytes still in the BufferedOutputStream
            // would be missing from the decoded data.
            out.flush();
            byte[] data = dataStream.toByteArray();
            result = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (SocketTimeoutException ex) {
            throw new LowConnectionException(ex);
        } catch (IOException ex) {
            throw new NetworkUnavailableException(ex);
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
                if(in != null) {
                    in.close();
                }
            } catch (IOException ignored) {}
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Produces a context that trusts only the certificate in the asset "server.crt", stored under
     * the alias "ca". Each checked failure is logged and wrapped in NetworkUnavailableException.
     * The asset stream is closed in finally, and close errors are ignored.
     */
    protected static SSLContext setupSSLContext(Context context) throws NetworkUnavailableException {
        InputStream caInput = null;
        InputStream keyInput = null;

        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput =
                    new BufferedInputStream(context.getAssets().open("server.crt"));
            Certificate ca = cf.generateCertificate(caInput);
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null initialises an empty keystore; setCertificateEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // No key managers are given, so no client certificate is presented, and null selects
            // the default source of randomness.
            sslContext.init(null, tmf.getTrustManagers(), null);

            return sslContext;
        } catch (CertificateException certEx) {
            Log.e(AbsNetworkClient.class.getSimpleName(), "ex", certEx);
            throw new NetworkUnavailableException(certEx);
        } catch (KeyStoreException keyStoreEx) {
            Log.e(AbsNetworkClient.class.getSimpleName(), "ex", keyStoreEx);
            throw new NetworkUnavailableException(keyStoreEx);
        } catch (NoSuchAlgorithmException algorithmEx) {
            Log.e(AbsNetworkClient.class.getSimpleName(), "ex", algorithmEx);
            throw new NetworkUnavailableException(algorithmEx);
        } catch (IOException ioEx) {
            Log.e(AbsNetworkClient.class.getSimpleName(), "ex", ioEx);
            throw new NetworkUnavailableException(ioEx);
        } catch (KeyManagementException keyManagementEx) {
            Log.e(AbsNetworkClient.class.getSimpleName(), "ex", keyManagementEx);
            throw new NetworkUnavailableException(keyManagementEx);
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException ioEx) {}
            }
            if (keyInput != null) {
                try {
                    keyInput.close();
                } catch (IOException ioEx) {}
            }
        }
    }

    public static HashMap<DefaultImageManager.FileDescription, String> getFileDescription(Context context, Uri imageUri) {
        ContentResolver contentResolver = context.getContentResolver();

        String mimeTypeFromUri = getMimeTypeFromUri(contentResolver, imageUri);
        Debug.logMessage(AbsNetworkClient.class, "mime type from Uri: " + mimeTypeFromUri);
        String fileNameFromUriMimeType = getFileNameFromUriMimeType(mimeTypeFromUri, imageUri);
        Debug.logMessage(AbsNetworkClient.class, "file name from mime type: " + fileNameFromUriMimeType);

        String mimeType = mimeTypeFromUri;
        if (mimeTypeFromUri == null || fileNameFromUriMimeType == null) {
            mimeType = getMimeTypeFromFileExtension(imageUri);
            Debug.logMessage(AbsNetworkClient.class, "mime type from filename: "
                    + getMimeTypeFromFileExtension(imageUri));
        }

        HashMap<DefaultImageManager.FileDescription, String> fileDescription = new HashMap<>();
        fileDescription.put(DefaultImageManager.FileDescription.FILE_NAME, fileNameFromUriMimeType);
        fileDescription.put(DefaultImageManager.FileDescription.MIME_TYPE, mimeType);

        return fileDescription;
    }

    /**
     * mimeType is never null here: getFileDescription either keeps the non-null resolver type or
     * falls back to getMimeTypeFromFileExtension, which has a default. The image is compressed by
     * DefaultImageManager according to that type before being wrapped with the file name.
     */
    protected static InputStreamBody getInputStreamBody(Context context, Uri imageUri) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();

        HashMap<DefaultImageManager.FileDescription, String> fileDescription = getFileDescription(context, imageUri);
        String mimeType = fileDescription.get(DefaultImageManager.FileDescription.MIME_TYPE);
        String fileName = fileDescription.get(DefaultImageManager.FileDescription.FILE_NAME);
        InputStream inputStreamData =
                DefaultImageManager.compressBitmap(contentResolver, imageUri, mimeType);

        Debug.logMessage("ugra", "mimeType=" + mimeType);

        return new InputStreamBody(inputStreamData, ContentType.create(mimeType),
                fileName);
    }

    /**
     * Reads the MIME_TYPE column of the first row. Returns null when the resolver gives no cursor,
     * the cursor is empty or the column is absent. The cursor is closed in finally whenever one
     * was returned.
     */
    public static String getMimeTypeFromUri(ContentResolver contentResolver, Uri imageUri) {
        String result = null;
        String[] projection = new String[]{MediaStore.Images.ImageColumns.MIME_TYPE};
        Cursor cursor = contentResolver.query(imageUri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * For content URIs, a name is made up from the MIME type's extension. For file URIs, the last
     * path segment is used. Any other scheme gives null. A non-null name is passed through
     * AppUtils.encodeUrlString before it is returned.
     */
    public static String getFileNameFromUriMimeType(String mimeType, Uri imageUri) {
        String result = null;

        // get scheme from uri (http, https, content, file, ...)
        String scheme = imageUri.getScheme();
        Debug.logMessage(AbsNetworkClient.class, "get uri scheme: " + scheme);

        // if this is content scheme, then find filename from mimetype
        // if this is file then get filename from path
        if(scheme.equals("content")) {
            Debug.logMessage(AbsNetworkClient.class, "This is content scheme.");
            result = getFakeFileNameForMimeType(mimeType);
        } else if(scheme.equals("file")) {
            Debug.logMessage(AbsNetworkClient.class, "This is file scheme.");
            result = imageUri.getLastPathSegment();
        }

        if(result != null) {
            result = AppUtils.encodeUrlString(result);
        }

        return result;
    }

    /**
     * Starts from "application/octet-stream" and replaces it only when MimeTypeMap maps the
     * lower-cased extension to a non-empty type. A null URI or an unknown extension keeps the
     * default.
     */
    public static String getMimeTypeFromFileExtension(Uri imageUri) {
        // default mime type, in any other case
        String mimeType = "application/octet-stream";

        if (imageUri != null) {
            String uri = imageUri.toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mappedMimeType = mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            if (mappedMimeType != null && !mappedMimeType.isEmpty()) {
                mimeType = mappedMimeType;
            }
        }
        return mimeType;
    }

    /**
     * For example, "image/png" maps to extension "png" and yields "image" plus a random number
     * from 0 to 4095, such as "image1234.png". A type MimeTypeMap does not know gives null. Names
     * are not unique across calls.
     */
    private static String getFakeFileNameForMimeType(String mimeType) {
        MimeTypeMap instance = MimeTypeMap.getSingleton();
        // get extension for mime type, if not found return null
        String extension = instance.getExtensionFromMimeType(mimeType);
        Random random = new Random();
        String result = null;

        if(extension != null) {
            result = "image" + random.nextInt(4 * 1024) + "." + extension;
        }

        return result;
    }

    /**
     * Encodes as application/x-www-form-urlencoded UTF-8, so spaces become "+". On
     * UnsupportedEncodingException or NullPointerException the stack trace is printed and null is
     * returned.
     */
    protected static String encodeStr(String s) {
        String result = null;
        try {
            result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException | NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes UTF-8 form encoding, so "a+b%20c" becomes "a b c". If the encoding is unsupported,
     * the input is returned unchanged.
     */
    protected static String decodeStr(String s) {
        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }
}
