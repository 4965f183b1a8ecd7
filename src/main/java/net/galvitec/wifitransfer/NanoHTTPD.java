package net.galvitec.wifitransfer;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The HTTP server the app's pages run on: the NanoHTTPD library, with the uploaded files'
 * names handed to serve() and responses of a given length.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port, Context context) {
        super(port);
    }

    /**
     * Answers a request; fileNames holds the uploaded files' own names, in the order of files.
     */
    public abstract Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters,
                                   Map<String, String> files, ArrayList<String> fileNames) throws IOException;

    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {
        ArrayList<String> fileNames = new ArrayList<>();
        for (String key : files.keySet()) {
            fileNames.add(parameters.get(key));
        }
        try {
            return serve(uri, method, header, parameters, files, fileNames);
        } catch (IOException e) {
            return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    /**
     * The folder the pages are rooted at: the device's external storage.
     */
    public File getRootDir() {
        return Environment.getExternalStorageDirectory();
    }

    public Response newFixedLengthResponse(Response.IStatus status, String mimeType, InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes);
    }

    public Response newFixedLengthResponse(Response.IStatus status, String mimeType, String txt) {
        return new Response(status, mimeType, txt);
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        public Response(String msg) {
            super(msg);
        }

        public Response(IStatus status, String mimeType, String txt) {
            super(status, mimeType, txt);
        }

        public Response(IStatus status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data);
            addHeader("Content-Length", String.valueOf(totalBytes));
        }
    }
}
