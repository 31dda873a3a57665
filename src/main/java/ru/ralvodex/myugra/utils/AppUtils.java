package ru.ralvodex.myugra.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.TimeZone;

import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;

/**
 * Assorted helpers: streams and files, URL encoding, strings, device info and the common handling
 * of a response that failed to parse.
 */
public final class AppUtils {

    public static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");
    /** Time zone of Khanty-Mansiysk (UTC+5), where opening hours are given. */
    public static final TimeZone TIMEZONE_HM = TimeZone.getTimeZone("Asia/Yekaterinburg");

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int BUFFER_SIZE = 4 * 1024;

    private AppUtils() {
    }

    /**
     * Fills the result after a ParserException. A response that still carries a non-zero server
     * code (an error answer instead of the expected data) sets result.serverCode; anything else,
     * including a null response, sets clientCode to CODE_PARSER_EXCEPTION (4).
     */
    public static void handleParserException(OperationResult<?> result, ICatalogParser parser,
                                             String response) {
        int serverCode = ServerCodes.CODE_OK;
        if (response != null) {
            try {
                serverCode = parser.parseServerCode(response);
            } catch (ParserException e) {
                // not even an error answer
            }
        }
        if (serverCode != ServerCodes.CODE_OK) {
            result.serverCode = serverCode;
        } else {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        }
    }

    /**
     * Null-safe equals, for equals() implementations.
     */
    public static boolean fieldEqualsCompat(Object first, Object second) {
        return (first == second) || (first != null && first.equals(second));
    }

    public static boolean isStringEmpty(String source) {
        return source == null || source.length() == 0;
    }

    /**
     * "" for null, otherwise the object's toString().
     */
    public static String getStringOrEmptyLine(Object source) {
        return source == null ? "" : source.toString();
    }

    /**
     * UTF-8 percent-encoding usable both in a path segment and in a query value: a space becomes
     * "%20", not "+". Null gives null.
     */
    public static String encodeUrlString(String source) {
        if (source == null) {
            return null;
        }
        try {
            return URLEncoder.encode(source, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the stream to its end as UTF-8. The stream is left open.
     */
    public static String readStringFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), UTF_8);
    }

    /**
     * Writes the string as UTF-8 and flushes. The stream is left open.
     */
    public static void writeStringToOutputStream(OutputStream outputStream, String source)
            throws IOException {
        outputStream.write(source.getBytes(UTF_8));
        outputStream.flush();
    }

    /**
     * Replaces the file's content with the string in UTF-8.
     */
    public static void writeRaw(File file, String source) throws IOException {
        OutputStream outputStream = new FileOutputStream(file);
        try {
            writeStringToOutputStream(outputStream, source);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Copies everything from source to target and flushes target; neither is closed. A read or
     * write failure stops the copy and is only logged, so target may hold part of the data.
     *
     * @return true when the whole source was copied
     */
    public static boolean copyStreamContent(InputStream source, OutputStream target) {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        try {
            while ((count = source.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
            target.flush();
            return true;
        } catch (IOException e) {
            Debug.logMessage(AppUtils.class, "copyStreamContent failed: " + e);
            return false;
        }
    }

    /**
     * A file of that name in the app's private files directory (the one openFileOutput and
     * getFileStreamPath use).
     */
    public static File getTempFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * Creates the directory and its missing parents.
     *
     * @return true when the directory exists afterwards
     */
    public static boolean createPathIfNeed(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Settings.Secure.ANDROID_ID, sent to the server as the device id.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Metrics of the default display, falling back to the resources' metrics.
     */
    public static DisplayMetrics getDeviceDisplayMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        DisplayMetrics metrics;
        if (display != null) {
            metrics = new DisplayMetrics();
            display.getMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics;
    }

    /**
     * Hides the soft keyboard of the window the view is attached to.
     */
    public static void hideSoftInputKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
