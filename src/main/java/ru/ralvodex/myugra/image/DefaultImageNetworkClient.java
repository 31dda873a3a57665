/*
 * Downloads one image over HTTP into a given file path and builds its URL from the descriptor. The
 * medium URL is used unless a full-size image is requested or the descriptor has none; otherwise
 * the URL is the descriptor's host, path and encoded file name, or, without a host, the server
 * format. Socket timeouts become LowConnectionException and any other I/O failure becomes
 * NetworkUnavailableException.
 */
package ru.ralvodex.myugra.image;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.URLBuilder;

public class DefaultImageNetworkClient extends AbsNetworkClient implements IImageNetworkClient {

    /**
     * Takes the descriptor path and the encoded file name; both formats pass through
     * URLBuilder.withServer.
     */
    private static final String GET_IMAGES_PAGE_FORMAT = "http://203.0.113.10/%s/%s";

    public static final String GET_MEDIUM_IMAGES_PAGE_FORMAT = "http://203.0.113.10/%s";


    public DefaultImageNetworkClient(Context context) {
        super(context);
    }

    @Override
    public void loadBitmap(ImageDescriptor imgDescriptor, String outputBitmapFilePath, boolean isMaximalSize) throws NetworkUnavailableException, LowConnectionException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            String imgUrl = getImgUrl(imgDescriptor, isMaximalSize);
            URL pageUrl = new URL(imgUrl);
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setReadTimeout(30 * 1000);
            connection.setConnectTimeout(30 * 1000);
            connection.connect();
            inputStream = new BufferedInputStream(connection.getInputStream(), IO_BUFFER_SIZE);
            // The output file is opened, and so truncated, only after the response stream is
            // obtained, so a failed connection leaves the existing cache file intact.
            outputStream = new BufferedOutputStream(new FileOutputStream(outputBitmapFilePath), IO_BUFFER_SIZE);
            if (!AppUtils.copyStreamContent(inputStream, outputStream)) {
                // A short file would count as cached, so it is removed.
                new File(outputBitmapFilePath).delete();
                throw new IOException("Image download failed: " + imgUrl);
            }
        } catch (SocketTimeoutException e) {
            throw new LowConnectionException(e);
        } catch (IOException e) {
            throw new NetworkUnavailableException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Returns null for a null descriptor. In the host branch no slash is added between host and
     * path, so the path must begin with one.
     */
    public static String getImgUrl(@Nullable ImageDescriptor imageDescriptor, boolean fullSize) {
        String result = null;
        if (imageDescriptor == null) {
            result =  null;
        } else {
            final String encodedFileName = AppUtils.encodeUrlString(imageDescriptor.fileName);
            if (!fullSize && imageDescriptor.mediumFileUrl != null) {
                String encodedMedFileUrl = getEncodedMediumUrl(imageDescriptor.mediumFileUrl);
                result = URLBuilder.withServer(String.format(GET_MEDIUM_IMAGES_PAGE_FORMAT, encodedMedFileUrl));
            } else {
                result = imageDescriptor.host == null ?
                        URLBuilder.withServer(String.format(GET_IMAGES_PAGE_FORMAT, imageDescriptor.path, encodedFileName))
                        : imageDescriptor.host + imageDescriptor.path + "/" + encodedFileName;
            }
        }
        return result;
    }

    // Кодирует только имя файла после последнего '/', путь остаётся без изменений
    public static String getEncodedMediumUrl(String serverUrl){
        int slashPos = serverUrl.lastIndexOf('/');
        String slashLeft = serverUrl.substring(0,slashPos+1);
        String slashRigth = serverUrl.substring(slashPos+1);
        String encodedString = AppUtils.encodeUrlString(slashRigth);
        return slashLeft+encodedString;
    }



}
