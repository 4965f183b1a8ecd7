/*
 * Runs an HTTP server on the phone that shows the device's photos and videos as a browser gallery.
 * It makes thumbnails on demand, streams single files or a zip of several, and stores uploaded
 * files in the Download folder. The constructor builds two in-memory media lists from the
 * MediaStore and a walk of storage, and every later lookup, tile, thumbnail and download check
 * reads those lists. Each request enters serve, which handles upload side effects and /detail
 * paging and then hands off to serveFile, where the URI text picks the branch. Mutable fields
 * carry state between requests (album flags, isVideo, pageIndex), so the album listing must be
 * served before its /detail pages are fetched.
 */
package net.galvitec.wifitransfer;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AndroidWebServer extends NanoHTTPD {
    private ArrayList<ImageDataModel> uploadList;
    private Context mContext;
    /**
     * Gallery entries for the Camera Roll album. Index 0 is the cover, and uploads are inserted at
     * the front. Thumbnail and single-file requests find entries here by file name, and zip
     * downloads accept only paths present here or in videoList.
     */
    private ArrayList<ImageDataModel> imageList;
    /**
     * Video entries for the Videos album, kept in the same way as imageList.
     */
    private ArrayList<ImageDataModel> videoList;
    /**
     * Last value of the "myFile" parameter; it is used only to classify the upload as image or
     * video.
     */
    private String uploadFileName;
    /**
     * The given address with the port number appended directly, so "x" and 8080 give "x8080"; it
     * becomes the navbar link.
     */
    private String ipAddress;
    /**
     * Selects which list /detail paging walks through. It is set by the upload name check in serve
     * and after each album render in serveFile, and it persists across requests.
     */
    private boolean isVideo = false;

    /**
     * imageRequested and videoRequested are raised to 2 by serveFile when the URI names an album
     * and are cleared once that album is added to the listing. pageIndex counts /detail batches
     * served since the last reset. identity picks the list getAlbum renders: 0 for images,
     * anything else for videos.
     */
    private int imageRequested=0, videoRequested=0,pageIndex=0,identity;

    /**
     * Order matters here. MediaStore results come first; the storage walk then adds files only
     * when their path is not already listed; entries whose file no longer exists are dropped; and
     * finally the private thumbnail and zip cache directories are removed.
     */
    public AndroidWebServer(int port, String ipAddress, Context mContext) {
        super(port, mContext);
        this.ipAddress = ipAddress + port;
        imageList = new ArrayList<>();
        videoList=new ArrayList<>();
        uploadList = new ArrayList<>();
        this.mContext = mContext;
        uploadList.clear();
        imageList.clear();
        // getAllImages returns a fresh list, which replaces the one created above.
        imageList=getAllImages(mContext);
        videoList.clear();
        // getAllVideos appends into the current videoList field and returns that same list.
        videoList=getAllVideos();
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        File imageDir = new File(sdcardPath);
        imageList=findImage(imageDir,imageList);
        videoList=findVideos(imageDir,videoList);

        // Decrementing i after a removal makes the loop re-check the element that shifted into
        // slot i. For example, removing index 3 of 10 moves the old index 4 to 3, which is checked
        // next.
        for (int i = 0; i < imageList.size(); i++) {
            File file = new File(imageList.get(i).getPath());
            if (!file.exists()) {
                imageList.remove(i);
                file.delete();
                i--;
            }
        }
        for (int i = 0; i < videoList.size(); i++) {
            File file = new File(videoList.get(i).getPath());
            if (!file.exists()) {
                videoList.remove(i);
                file.delete();
                i--;
            }
        }
        // Asks to remove the private directories that the thumbnail, resize and zip branches of
        // serveFile write into.
        deleteDir("SMALL");
        deleteDir("COMPRESS");
        deleteDir("THUMB");
    }

    /**
     * Resolves the directory through Context.getDir, which creates it when absent, and then calls
     * delete on it.
     */
    private void deleteDir(String name) {
        File dir = mContext.getDir(name, Context.MODE_PRIVATE);
        if (dir.exists()) {
            dir.delete();
        }
    }

    /**
     * Runs once per request. Upload classification and copying happen here, then serveFile
     * produces the response. A /detail URI returns the next batch of tiles directly, but only when
     * the list chosen by isVideo holds more than 30 items, the most the first album page shows;
     * otherwise the request falls through to serveFile.
     */
    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files, ArrayList<String> fileNames) throws IOException {
        // Loading the root resets paging, so the next /detail request starts again right after the
        // first 30 items.
        if(uri.equals("/")){
            pageIndex=0;
        }
        if(uri.contains("/detail")){
                        if(!isVideo){
                            if(imageList.size()>30){
                                return getNewImageView();
                            }
                        }else if(videoList.size()>30){
                            return getNewImageView();
                        }
        }
            System.out.println("UPLOADDDD " + uri.equalsIgnoreCase("/upload.html")+"    "+files.size()+"    "+parameters.size());
            System.out.println("DELETEDDDDDD.... " + uri.equalsIgnoreCase("/delete.html"));
            ArrayList<String> uploadedFiles = new ArrayList<>();
            String key;
            for (Iterator<String> iterator = parameters.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                // The upload type is judged by substrings of the submitted file name, not by its
                // content or exact extension. "clip.MOV" sets isVideo true and "photo.jpg" sets it
                // false, while a name matching neither, such as "notes.txt", leaves isVideo as an
                // earlier request set it. Video text is tested first, so a name containing both
                // kinds counts as video.
                if (key.equals("myFile")) {
                    uploadFileName = parameters.get(key);
                    if (!uploadFileName.contains("mp4") && !uploadFileName.contains("wmv") && !uploadFileName.contains("webm") && !uploadFileName.contains("mov") &&!uploadFileName.contains("MP4") && !uploadFileName.contains("WEBM") && !uploadFileName.contains("WMV")
                            && !uploadFileName.contains("MOV")&& !uploadFileName.contains("mkv") && !uploadFileName.contains("MKV")&& !uploadFileName.contains("3gp") && !uploadFileName.contains("3GP")){
                        if (!uploadFileName.contains("jpg") && !uploadFileName.contains("JPEG") && !uploadFileName.contains("JPG") &&
                                !uploadFileName.contains("jpeg") && !uploadFileName.contains("PNG") && !uploadFileName.contains("png") && !uploadFileName.contains("GIF")
                                && !uploadFileName.contains("gif") && !uploadFileName.contains("BMP") && !uploadFileName.contains("bmp")&& !uploadFileName.contains("TIF") && !uploadFileName.contains("tif")) {

                        } else {
                            isVideo = false;
                        }
                    }else {
                        isVideo = true;
                    }
                }

            }
            // Collects the temporary paths of the received parts; upload pairs them with fileNames
            // by position.
            for (Iterator<String> iterator = files.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                uploadedFiles.add(files.get(key));
            }
            // Copying happens before serveFile runs, and serveFile's missing-file branch then
            // redirects /upload.html back to /.
            if (uri.equalsIgnoreCase("/upload.html")) {
                      upload(uploadedFiles, isVideo, fileNames);
            }
        // getRootDir comes from the NanoHTTPD base class. The listing of that root directory is
        // what carries the gallery page.
        Response response = serveFile(uri, getRootDir(), parameters);
        System.out.println("response i "+response);
        return response;
    }

    /**
     * Builds the tiles for the next /detail batch. The first 30 items come with the album page,
     * and each later batch starts at 30 + pageIndex*12 with at most two rows of six. With 50
     * items, the first call gets remaining 20, so two full rows from index 30. The second call
     * gets remaining 8, so 8/6+1 = 2 rows from index 42, the second holding two tiles. pageIndex
     * is incremented after every call, so repeated requests walk forward.
     */
    private Response getNewImageView() {
        ArrayList<ImageDataModel>modelArrayList;
        if(isVideo){
            modelArrayList=videoList;
        }else{
            modelArrayList=imageList;
        }
        int remaining=modelArrayList.size()-30-(pageIndex*12);
        String page="";
        if(remaining>12){
            page=getImageView(2,modelArrayList,remaining,30+(pageIndex*12));
        }
        else{
            // Rounds up to whole rows of six. Once the list is used up, remaining is zero or
            // negative: zero gives no rows, and a negative value gives at most one empty row,
            // since getImageView fills nothing for a count below 1.
            if(remaining%6==0) {
                page = getImageView(remaining/6, modelArrayList, remaining,(pageIndex*12)+30);
            }
            else {
                page = getImageView(remaining/6+1, modelArrayList, remaining,(pageIndex*12)+30);
        }
        }
        pageIndex++;
        return new Response(page);
    }

    /**
     * Splits a query string on '&' and percent-decodes each name and value. Repeated names collect
     * all their values in order, so "images[]=a&images[]=b" maps images[] to [a, b]. A part with
     * no '=' registers its name with an empty list. Names are trimmed but values are not. The
     * values are ArrayList instances, which the download branch of serveFile relies on when it
     * casts them.
     */
    @Override
    protected Map<String, List<String>> decodeParameters(String queryString) {
        Map<String, List<String>> map = new HashMap<>();
        if (queryString != null) {
            StringTokenizer st = new StringTokenizer(queryString, "&");
            while (st.hasMoreTokens()) {
                String e = st.nextToken();
                int sep = e.indexOf('=');
                String propertyName = ((sep >= 0) ? decodePercent(e.substring(0, sep)) : decodePercent(e)).trim();
                if (!map.containsKey(propertyName)) {
                    map.put(propertyName, new ArrayList<>());
                }
                String propertyValue = null;
                if (sep >= 0) {
                    propertyValue = decodePercent(e.substring(sep + 1));
                }
                if (propertyValue != null) {
                    map.get(propertyName).add(propertyValue);
                }
            }
        }
        return map;
    }

    /**
     * Writes each listed file into a zip archive at zipFileName, overwriting any previous archive,
     * then serves the result through downloadFile. Entries are named by the bare file name, so two
     * selected files with the same name in different folders make putNextEntry throw. That, like a
     * missing file, lands in the catch and produces a 500 response.
     */
    public Response zip(ArrayList<String> files, String zipFileName) {
        try (FileOutputStream dest = new FileOutputStream(zipFileName);
             ZipOutputStream out = new ZipOutputStream(dest)) {
            int BUFFER = 1024;
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.size(); i++) {
                File file = new File(files.get(i));
                try (FileInputStream fi = new FileInputStream(file)) {
                    ZipEntry entry = new ZipEntry(file.getName());
                    out.putNextEntry(entry);
                    int count;
                    // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the
                    // loop.
                    while ((count = fi.read(data)) > 0) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                    fi.close();
                }
            }
            out.close();
        } catch (IOException ex) {
            System.out.println("Error creating zip file: " + ex);
            return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Error creating zip file: " + ex);
        }
        // Reached only after try-with-resources has closed the archive, so the complete zip is on
        // disk when it is opened for reading.
        return downloadFile(zipFileName, "application/zip");
    }

    /**
     * Streams a file as a fixed-length response whose length is FileInputStream.available(), taken
     * when the stream opens. A missing path gives 404. A directory path, or an IOException from
     * available(), gives null.
     */
    private Response downloadFile(String filepath, String contentType) {
        Response response = null;
        File file = new File(filepath);
        if (!file.isDirectory()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                System.out.println("EXCEPTION IS " + e.toString());
                return new Response(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
            }
            try {
                response = newFixedLengthResponse(Response.Status.OK, contentType, fis, fis.available());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Serves from the app's assets using only the last path segment, so
     * "wf_resources/default.st.css" opens "default.st.css" at the asset root. "%20" is turned back
     * into a space because the URI may still carry it. An asset that fails to open yields 404;
     * otherwise the length is the stream's available() value.
     */
    private Response serveAsset(String uri, String type) throws IOException {
        int index = uri.lastIndexOf('/');
        InputStream is = null;
        uri = uri.substring(index + 1);
        uri = uri.replace("%20", " ");
        try {
            is = mContext.getAssets().open(uri);
        } catch (IOException e) {
            e.printStackTrace();
            return new Response(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
        }

        BufferedInputStream br = new BufferedInputStream(is);
        return new Response(Response.Status.OK, type, br, is.available());
    }

    /**
     * Copies each temporary upload into Download on external storage, creating that folder if
     * needed. files and names are paired by index, so names must hold at least as many entries as
     * files. The target name is the last path component of the client's name, so "a/b/pic.jpg"
     * lands as Download/pic.jpg and replaces any file already there.
     */
    private void upload(ArrayList<String> files, boolean video, ArrayList<String> names) {
        for (int i = 0; i < files.size(); i++) {
            String fn = names.get(i);
            File source = new File(files.get(i));
            String sdcardPath = Environment.getExternalStorageDirectory().toString();
            File destination = new File(sdcardPath + "/Download");
            if (!destination.exists()) {
                destination.mkdirs();
            }
            File file = new File(destination, new File(fn).getName());
            // A temporary path that no longer exists is skipped without error.
            if (source.exists()) {
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(file)) {

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                    // video is the isVideo value from serve, decided by the client's file name,
                    // not by the file contents. Each copy goes to the front of its list, so it
                    // becomes the album cover and first tile.
                    if (!video) {
                        ImageDataModel modelImage = new ImageDataModel(file.getName(), file.getAbsolutePath());
                        imageList.add(0, modelImage);
                        try {
                            // A MediaStore registration failure is only printed; it does not undo
                            // the copy or the list entry.
                            MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println(e.toString());
                        }
                    } else {
                        ImageDataModel modelVideo = new ImageDataModel(file.getName(), file.getAbsolutePath());
                        videoList.add(0, modelVideo);
                        try {
                            // Registers the copied path in the external video table through its
                            // DATA column.
                            ContentValues value = new ContentValues();
                            value.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                            mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println(e.toString());
                        }
                    }
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * Routes mostly by URI text rather than by real files. The path is first resolved under
     * homeDir, which gives a 404, a redirect or the gallery listing. The later branches for
     * /single/, image and video names, asset folders and /download.html then replace that result,
     * because tile, thumbnail and download URLs do not exist under homeDir. When such a branch
     * cannot find its item, the earlier result, usually the 404, is returned.
     */
    public Response serveFile(String uri, File homeDir, Map<String, String> params) throws IOException {
        Response res = null;

        // Any URI containing "Image" or "Videos" (the album links built by displayFolder) is
        // rewritten to the root and flags that album, so the root listing appends its tiles.
        if(uri.contains("Image")){
            uri ="/";
            imageRequested=2;
        }
        if(uri.contains("Videos")){
            uri ="/";
            videoRequested=2;
        }
        // Make sure we won't die of an exception later
        if (!homeDir.isDirectory()) {
            res = new Response(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERRROR: serveFile(): given homeDir is not a directory.");
        }

        if (res == null) {
            // Remove URL arguments
            uri = uri.trim().replace(File.separatorChar, '/');

            // Everything from the first '?' on is dropped, so "/a?x=1" becomes "/a".
            if (uri.indexOf('?') >= 0) {
                uri = uri.substring(0, uri.indexOf('?'));
            }

            // Prohibit getting out of current directory
            if (uri.startsWith("src/main") ||
                    uri.endsWith("src/main") ||
                    uri.contains("../")) {
                res = new Response(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: Won't serve ../ for security reasons.");
            }
        }

        File f = new File(homeDir, uri);
        String mime = null;

        // After a form post, /upload.html does not exist on disk, so the browser is sent back to /
        // and reloads the gallery.
        if (res == null && !f.exists()) {
            if (uri.contains("upload.html")) {
                res = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
                res.addHeader("Location", "/");
            } else {
                res = new Response(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
            }

        }

        // List the directory, if necessary
        if (res == null && f.isDirectory()) {
            // Browsers get confused without '/' after the directory, send a redirect.
            if (!uri.endsWith("/")) {
                uri += "/";
                res = new Response(Response.Status.REDIRECT, "text/html", "<html><body>Redirected: <a href=\"" + uri + "\">" + uri + "</a></body></html>");
                res.addHeader("Location", uri);
            }

            if (res == null) {
                // The page is rebuilt on every listing. The doctype, head, title and body openings
                // come from string resources, and the rest is inline. The no-cache meta tags keep
                // browsers from reusing an old copy of the listing.
                if (f.canRead()) {
// HTML file is built like this

                    // A fresh gallery HTML
                    String head =
                            mContext.getResources().getString(R.string.doctype) +
                                    mContext.getResources().getString(R.string.html_start) +
                                    mContext.getResources().getString(R.string.header_start) +
                                    "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                                    "<meta http-equiv=\"Cache-Control\" content=\"no-cache, no-store, must-revalidate\">\n" +
                                    "<meta http-equiv=\"Pragma\" content=\"no-cache\">\n" +
                                    "<meta http-equiv=\"Expires\" content=\"0\">\n" +

                                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                                    "<link rel=\"shortcut icon\" href=\"/wf_images/simpletransferIcon.png\">\n" +
                                    mContext.getResources().getString(R.string.title) +
                                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"wf_resources/default.st.css\">\n" +
                                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"wf_resources/bootstrap.min.css\">\n" +
                                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"wf_resources/jquery.fileupload.css\">\n" +
                                    "<script src=\"wf_resourcess/script.js\"></script>" +
                                    "</head>\n" +
                                    mContext.getResources().getString(R.string.body_start);

                    // Both upload forms post to the same /upload.html URL built from the listed
                    // directory. The Download button calls the page script's anyCheckbox function.
                    String bodyStart = "<div class=\"navbar navbar-default navbar-fixed-top navbar-simpletransfer\">\n" +
                            "<div class=\"navbar-header\">\n" +
                            "<a class=\"navbar-brand\" href=\"\"><img src=\"wf_images/simpletransferIcon.png\"></a>\n" +
                            "</div>\n" +
                            "<div class=\"navbar-options\" style=\"width:30%; margin:11px 0 0 35%;\" id=\"albumOptions\">\n" +
                            "<div style=\"float:left\">\n " +
                            "<span class=\"btn btn-sm btn-img fileinput-button\" style =\"width: 100px\">\n" +
                            "<span>Upload Photos</span>\n" +
                            mContext.getResources().getString(R.string.uploadimg_form_start) +
                            getUploadUrl(f) +
                            mContext.getResources().getString(R.string.uploadimg_form_end) +
                            "</span></div>\n" +
                            "<div style=\"float:left\">\n " +
                            "<span class=\"btn btn-sm btn-video fileinput-button\" style =\"width: 100px\">\n" +
                            "<span>Upload Videos</span>\n" +
                            mContext.getResources().getString(R.string.uploadvideo_form_start) +
                            getUploadUrl(f) +
                            mContext.getResources().getString(R.string.uploadvideo_form_end) +
                            "</span></div>\n" +
                            "<div style=\"float:left\"> \n" +
                            "<input class=\"btn btn-sm btn-info\" type=\"button\" onclick=\"anyCheckbox()\" value=\"Download\" style=\"width: 100px;\"/>\n" +
                            "</div></div>\n" +
                            "<ul class=\"nav navbar-nav\">\n" +
                            "<li><a class=\"app-name\" id=\"abc\" href=\"" + ipAddress + "\">Photo Video Transfer </a></li>\n" +
                            "</ul>\n" +
                            "</div>\n";

                    head += bodyStart ;
                    // displayFolder calls getImageAlbumUrl and getVideoAlbumUrl, which reset
                    // pageIndex, so every listing restarts /detail paging.
                    head += displayFolder("<div class=\"container\">\n");
                    // The flagged album is appended, then its flag is cleared and isVideo records
                    // which list later /detail requests page through. identity must be set before
                    // getAlbum runs, because getAlbum reads it.
                    if(imageRequested >=2){
                        identity=0;
                        head+=getAlbum();
                        isVideo=false;
                        imageRequested=0;
                    }
                    if(videoRequested>=2){
                        identity=1;
                        head+=getAlbum();
                        videoRequested=0;
                        isVideo=true;
                    }
                    head+= "</body></html>";
                    res = new Response(head);
                } else {
                    res = new Response(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: No directory listing.");
                }
            }
        }
        // Stream the file !!!!!!!!!!!!!!
        if(uri.contains("single")){
            ArrayList<ImageDataModel>mediaList;
            if(uri.contains("mp4") || uri.contains("webm") || uri.contains("wmv") || uri.contains("mov") ||uri.contains("MP4") ||uri.contains("WEBM") ||uri.contains("WMV")
                    || uri.contains("MOV") ||uri.contains("mkv") ||uri.contains("MKV") ||uri.contains("3gp") ||uri.contains("3GP")){
                mediaList=videoList;
            }else{
                mediaList=imageList;
            }
            uri=uri.substring(uri.lastIndexOf('/') + 1);
            int index=getIndexByName(uri,mediaList);
            if (index < 0) {
                return res;
            }
            res = downloadFile(mediaList.get(index).getPath(),"application/octet-stream");
        }
        else if ((uri.contains("jpg") ||uri.contains("JPEG") ||uri.contains("JPG") ||
                uri.contains("jpeg") ||uri.contains("PNG") || uri.contains("png") ||uri.contains("GIF")
                || uri.contains("gif") ||uri.contains("BMP") ||uri.contains("bmp")||uri.contains("TIF") ||uri.contains("tif"))
                && !uri.contains("wf_images")) {
            // Thumbnail branch for image tiles. A tile's src is the bare file name, which is
            // looked up in imageList. URIs under wf_images are excluded so the interface icons
            // reach serveAsset instead. The decoded image is scaled to 340 pixels high, written to
            // the private SMALL directory under the same file name, and that file is streamed.
            FileInputStream fis = null;
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            String dateTimeStampTmp = format.format(new Date());
            // JPG, GIF, BMP and TIF names are labelled image/jpg; PNG names are labelled
            // image/png.
            if (uri.contains("jpg") || uri.contains("JPEG") || uri.contains("JPG") || uri.contains("jpeg") || uri.contains("GIF") || uri.contains("gif") || uri.contains("BMP") || uri.contains("bmp")||uri.contains("TIF") ||uri.contains("tif")) {
                mime = "image/jpg";
            } else if (uri.contains("png") || uri.contains("PNG")) {
                mime = "image/png";
            }
            String fileName = uri.substring(uri.lastIndexOf('/') + 1);
            int index = getIndexByName(fileName, imageList);
            if (index < 0) {
                return res;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(index).getPath());
            // decodeFile returns null for data it cannot decode. The bundled icon is used instead,
            // and uri becomes "png" so the compression step below picks PNG.
            if (bitmap == null) {
                bitmap=getBitmapFromAsset("imageicon.png");
                uri="png";
            } else {
                bitmap = getResizedBitmap(bitmap, 340);
            }
            File sd = mContext.getDir("SMALL", Context.MODE_PRIVATE);
            if (!sd.exists()) {
                sd.mkdirs();
            }
            File mediaFile = new File(sd, fileName);
            try {
                FileOutputStream out = new FileOutputStream(mediaFile);
                // The format is again picked from the URI text: JPEG at quality 60 for JPG, GIF
                // and BMP names, and PNG, which ignores quality, for PNG and TIF names.
                if (uri.contains("jpg") || uri.contains("JPEG") || uri.contains("JPG") || uri.contains("jpeg") || uri.contains("GIF") || uri.contains("gif") || uri.contains("BMP") || uri.contains("bmp")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                } else if (uri.contains("png") || uri.contains("PNG") || uri.contains("TIF") || uri.contains("tif")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 60, out);
                }
                out.flush();
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                fis = new FileInputStream(mediaFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return new Response(Response.Status.OK, mime, fis, mediaFile.length());
        } else if (uri.contains("mp4") || uri.contains("webm") || uri.contains("wmv") || uri.contains("mov") ||uri.contains("MP4") ||uri.contains("WEBM") ||uri.contains("WMV")
                || uri.contains("MOV") ||uri.contains("mkv") ||uri.contains("MKV") ||uri.contains("3gp") ||uri.contains("3GP")) {
            // Video tiles: a micro thumbnail is taken from the file and doubled in size by
            // resizeBitmapByCanvas. It is encoded as PNG into the private THUMB directory under
            // the video's file name and streamed as image/png. A video without a usable frame gets
            // the bundled video icon.
            String fileName = uri.substring(uri.lastIndexOf('/') + 1);
            int index = getIndexByName(fileName, videoList);
            if (index < 0) {
                return res;
            }
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoList.get(index).getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
            if (bitmap == null) {
                bitmap=getBitmapFromAsset("videoicon.png");
            } else {
                bitmap = resizeBitmapByCanvas(bitmap);
            }
            File sd = mContext.getDir("THUMB", Context.MODE_PRIVATE);

            File mediaFile = new File(sd, fileName);
            mediaFile.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 60 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(mediaFile);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mediaFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return new Response(Response.Status.OK, "image/png", fis, mediaFile.length());
        }else if (uri.contains("wf_images/")) {
            // The asset folder decides the MIME type: wf_images as PNG, wf_resources as CSS,
            // wf_resourcess as JavaScript.
            return serveAsset(uri, "image/png");
        } else if (uri.contains("wf_resources/")) {
            return serveAsset(uri, "text/css");
        } else if (uri.contains("wf_resourcess/")) {
            return serveAsset(uri, "application/javascript");
        } else if (uri.contains("/download.html")) {
            // The raw query is read from the parameter whose key contains "NanoHttpd.QUERY_STRING"
            // and decoded here so that every repeated images[] value is kept. Only paths present
            // in the media lists pass listedPaths, and when none remain the earlier result is
            // returned. One path streams the file itself; more are zipped into
            // COMPRESS/COMPRESS.ZIP, which every multi-file download overwrites.
            for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (key.contains("NanoHttpd.QUERY_STRING")) {
                    if (params.get(key) != null) {
                        uri = params.get(key);
                        ArrayList<String> selectedPaths = (ArrayList<String>) decodeParameters(uri).get("images[]");
                        if (selectedPaths != null) {
                            selectedPaths = listedPaths(selectedPaths);
                        }
                        if (selectedPaths != null) {
                            if (selectedPaths.size() > 1) {
                                File compressDir = mContext.getDir("COMPRESS", Context.MODE_PRIVATE);
                                String zipFile = new File(compressDir, "COMPRESS.ZIP").getAbsolutePath();
                                res = zip(selectedPaths, zipFile);

                            } else {
                                String path = selectedPaths.get(0);
                                res = downloadFile(path, "application/octet-stream");
                            }
                        } else {
                            return res;
                        }
                    }
                }
            }
        }

        return res;
    }
    /**
     * Decodes a bundled asset by name. It returns null when the asset cannot be opened, and
     * decodeStream may also return null for data it cannot decode.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = mContext.getAssets();
        Bitmap bitmap = null;
        try (InputStream ims = assetManager.open(strName)) {
            bitmap = BitmapFactory.decodeStream(ims);
        }
        catch(IOException ex) {
            System.out.println("ASEET MSG IS aaaaa"+(ex.getMessage()));
            ex.printStackTrace();
            return null;
        }
        return bitmap;
    }
    /**
     * Scales to newHeight while keeping the aspect ratio, with the width rounded down by integer
     * division. A 4000×3000 bitmap at 340 gives newWidth 4000*340/3000 = 453, with scale factors
     * of about 0.1133 both ways. The source bitmap is recycled, so callers may use only the
     * returned one.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth=(width*newHeight)/height;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }
    /**
     * Both album URL getters reset pageIndex as a side effect, and displayFolder calls them on
     * every listing.
     */
    public String getImageAlbumUrl() {
        pageIndex=0;
        return "Image";
    }

    /**
     * Returns the text that serveFile's "Videos" check matches.
     */
    public String getVideoAlbumUrl() {
        pageIndex=0;
        return "Videos";
    }

    /**
     * Renders the first page of an album inside a GET form aimed at the download URL. It uses rows
     * of six tiles, ceil(size/6) rows capped at 5, so at most 30 tiles. For example, 14 items give
     * rows of 6, 6 and 2, while 100 items show the first 30 and leave the rest to /detail
     * requests.
     */
    public String getAlbum() {
        ArrayList<ImageDataModel>mediaList;
        if(identity==0){
            mediaList=imageList;
        }else{
            mediaList=videoList;
        }
        String html = "";
        int count = mediaList.size();
        int rowCount = 0;
        if (mediaList.size() % 6 == 0) {
            rowCount = mediaList.size() / 6;
        } else {
            rowCount = mediaList.size() / 6 + 1;
        }
        if (rowCount >= 5){
            rowCount=5;
        }
        html += "<form id=\"form123\"  method=\"get\" action=\"\n" + getDownloadUrl() + "\">\n";
        html +=getImageView(rowCount,mediaList,count,0);
        html += "</form>";
        html += "</div>";
        return html;
    }
    /**
     * Emits rowCount rows starting at index. Each row takes min(count, 6) items and advances index
     * and count by the same amount. count must not exceed the items left from index, or get
     * throws. Rows past the remaining count come out empty, because no branch matches a count
     * below 1.
     */
    public String getImageView(int rowCount,ArrayList<ImageDataModel>mediaList,int count,int index){
        String html = "";
        for (int m = 0; m < rowCount; m++) {
            String name1 = null, name2 = null, name3 = null, name4 = null, name5 = null, name6 = null, path1 = null, path2 = null, path3 = null, path4 = null, path5 = null, path6 = null;
            if (count == 1) {
                name1 = mediaList.get(index).getName();
                path1 = mediaList.get(index).getPath();
                count--;
                index++;
            } else if (count == 2) {
                name1 = mediaList.get(index).getName();
                name2 = mediaList.get(index + 1).getName();
                path1 = mediaList.get(index).getPath();
                path2 = mediaList.get(index + 1).getPath();
                count -= 2;
                index += 2;
            } else if (count == 3) {
                name1 = mediaList.get(index).getName();
                name2 = mediaList.get(index + 1).getName();
                name3 = mediaList.get(index + 2).getName();
                path1 = mediaList.get(index).getPath();
                path2 = mediaList.get(index + 1).getPath();
                path3 = mediaList.get(index + 2).getPath();
                count -= 3;
                index += 3;
            } else if (count == 4) {
                name1 = mediaList.get(index).getName();
                name2 = mediaList.get(index + 1).getName();
                name3 = mediaList.get(index + 2).getName();
                name4 = mediaList.get(index + 3).getName();
                path1 = mediaList.get(index).getPath();
                path2 = mediaList.get(index + 1).getPath();
                path3 = mediaList.get(index + 2).getPath();
                path4 = mediaList.get(index + 3).getPath();
                count -= 4;
                index += 4;
            } else if (count == 5) {
                name1 = mediaList.get(index).getName();
                name2 = mediaList.get(index + 1).getName();
                name3 = mediaList.get(index + 2).getName();
                name4 = mediaList.get(index + 3).getName();
                name5 = mediaList.get(index + 4).getName();
                path1 = mediaList.get(index).getPath();
                path2 = mediaList.get(index + 1).getPath();
                path3 = mediaList.get(index + 2).getPath();
                path4 = mediaList.get(index + 3).getPath();
                path5 = mediaList.get(index + 4).getPath();
                count -= 5;
                index += 5;
            } else if (count >= 6) {
                name1 = mediaList.get(index).getName();
                name2 = mediaList.get(index + 1).getName();
                name3 = mediaList.get(index + 2).getName();
                name4 = mediaList.get(index + 3).getName();
                name5 = mediaList.get(index + 4).getName();
                name6 = mediaList.get(index + 5).getName();
                path1 = mediaList.get(index).getPath();
                path2 = mediaList.get(index + 1).getPath();
                path3 = mediaList.get(index + 2).getPath();
                path4 = mediaList.get(index + 3).getPath();
                path5 = mediaList.get(index + 4).getPath();
                path6 = mediaList.get(index + 5).getPath();
                count -= 6;
                index += 6;
            }

            // Only non-null names get a tile, so a short last row holds fewer than six.
            html += "<div class=\"rows\">";
            if (name1 != null) {
                html = appendTile(html, path1, name1);
            }
            if (name2 != null) {
                html = appendTile(html, path2, name2);
            }
            if (name3 != null) {
                html = appendTile(html, path3, name3);
            }
            if (name4 != null) {
                html = appendTile(html, path4, name4);
            }
            if (name5 != null) {
                html = appendTile(html, path5, name5);
            }
            if (name6 != null) {
                html = appendTile(html, path6, name6);
            }
            html += "</div>";
        }
        return html;
    }
    /**
     * Adds one tile with three parts. A download link points to the /single/ URL. A checkbox
     * carries the full path as its value, which listedPaths checks against the media lists on
     * download. An image uses the bare name as its src, which serveFile answers with a thumbnail.
     * Names and paths are HTML-encoded before going into attributes and text.
     */
    public String appendTile(String html, String path, String name) {
        File file = new File(path);
        html += "<div class=\"column panel-default \">\n";
        html += "<a download=\"" + TextUtils.htmlEncode(name) + "\" href=\"" + getSingleDownloadUrl(file) + "\"><img class=\"dwn\" src=\"/wf_images/dwn_arw.png\" style=\"width:15%\"/>" +
                "</a>" +
                "<input class=\"chk\" type=\"checkbox\" name=\"images[]\" value=\"" + TextUtils.htmlEncode(path) + "\"/>\n" +
                "<img class=\"ab\" src=\"" + TextUtils.htmlEncode(name) + "\"  style= \"width:100%\"/>\n";
        // Names of 30 characters or more scroll in a marquee; shorter ones are shown statically.
        if (file.getName().length() >= 30) {
            html += "<div class=\"c\">\n" +
                    "<p class=\"p\"><center>" +
                    "<marquee scrollamount=\"2\">" + TextUtils.htmlEncode(file.getName())+"</marquee>" +
                    "</center></p></div>";
        } else {
            html += "<div class=\"c1\">\n" +
                    "<p class=\"p1\"><center>" + TextUtils.htmlEncode(file.getName()) +
                    "</center></p></div>";
        }
        html += "</div>\n";
        return html;
    }
    /**
     * Appends the two album cards to the given HTML. Each card links to its album keyword and
     * shows the item count. The cover is the first list entry, requested by bare name so it comes
     * back as a thumbnail, or a bundled icon when the list is empty.
     */
    public String displayFolder(String html) {
        int count;
        html += "<div id=\"albums\" class=\"row\">";
        count = imageList.size();
// start 1st
        html += "<div class=\"col-sm-6 col-md-3\">";
        html += "<a href=\"" + getImageAlbumUrl() + "\">" +
                "<div class=\"panel panel-default dropzone\">" +
                "<div class=\"panel-heading\">" +
                "<h3 class=\"panel-title\">Camera Roll</h3>" +
                "<small>" +
                count +
                " Photos" +
                "</small>" +
                "</div>" +
                "<div class=\"panel-body\">" +
                "<p>";
        if (count >= 1) {
            html += "<img class=\"abc\" src=\"" + TextUtils.htmlEncode(imageList.get(0).getName()) + "\"/>";
        } else {
            html += "<img class=\"abc\"  src=\"wf_images/imageicon.png\"/>";
        }
        html += "</p></div></div></a></div>";
// end first
// start second
        count = videoList.size();
        html += "<div class=\"col-sm-61 col-md-3 album-margin\">" +
                "<a href=\"" + getVideoAlbumUrl() + "\">" +
                "<div class=\"panel panel-default dropzone\">" +
                "<div class=\"panel-heading\">" +
                "<h3 class=\"panel-title\">" +
                "Videos" +
                "</h3>" +
                "<small>" +
                count +
                " Videos </small></div><div class=\"panel-body\"><p>";
        if (count >= 1) {
            html += "<img src=\"" + TextUtils.htmlEncode(videoList.get(0).getName()) + "\"/>";
        } else {
            html += "<img class=\"abc\"  src=\"wf_images/videoicon.png\"/>";
        }
        html += "</p></div></div></a></div>";
// end second
        html += "</div>";
        return html;
    }

    /**
     * Keeps only requested paths that exactly match an entry in either list, so only files already
     * in a media list are served. It returns null instead of an empty list, which serveFile treats
     * as nothing to download.
     */
    private ArrayList<String> listedPaths(ArrayList<String> paths) {
        ArrayList<String> listed = new ArrayList<>();
        for (String path : paths) {
            if (containsPath(path, imageList) || containsPath(path, videoList)) {
                listed.add(path);
            }
        }
        return listed.isEmpty() ? null : listed;
    }

    /**
     * Linear scan comparing full paths exactly; entries with a null path never match. The storage
     * walks also use it to skip files already listed, so each file found costs a pass over the
     * list.
     */
    private boolean containsPath(String path, ArrayList<ImageDataModel> models) {
        for (ImageDataModel model : models) {
            if (model.getPath() != null && model.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the first entry whose name equals the given one, or -1. Names are
     * not unique across folders, so later entries with the same name are never reached by
     * thumbnail or single-file requests. Entries must have non-null names, since equals is called
     * on them.
     */
    public int getIndexByName(String name, ArrayList<ImageDataModel> models) {
        for (ImageDataModel model : models) {
            if (model.getName().equals(name)) {
                return models.indexOf(model);
            }
        }
        return -1;
    }


    /**
     * Draws the source onto a new ARGB canvas twice its width and height, with filtered scaling.
     * scale is w/srcWidth = 2 and dy = (h - srcHeight*2)/2 = 0, so the image fills the canvas;
     * 96×96 becomes 192×192. A null source returns null.
     */
    public Bitmap resizeBitmapByCanvas(Bitmap src) {
        Bitmap bmp=null;
        if (src != null) {
            int w = src.getWidth() * 2;
            int h = src.getHeight()*2;
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            float scale = (float) w / src.getWidth();
            float dy = (h - src.getHeight() * scale) / 2;
            Matrix matrix = new Matrix();
            matrix.postTranslate(0, dy);
            matrix.preScale(scale, scale);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(src, matrix, paint);
        }
        return bmp;
    }

    /**
     * Passes the listed directory as the encoded path parameter; upload itself always writes to
     * Download.
     */
    private String getUploadUrl(File mediaDirectory) {
        return "/upload.html?path=" + Uri.encode(mediaDirectory.getPath() + "/");
    }

    /**
     * serveFile matches the /single/ prefix, and the encoded name forms the last path segment used
     * for the lookup. path and file repeat the location as query parameters.
     */
    private String getSingleDownloadUrl(File mediaFile) {
        return "/single/" + Uri.encode(mediaFile.getName()) + "?" + "path=" + Uri.encode(mediaFile.getParent() + "/") + "&file=" + Uri.encode(mediaFile.getName());
    }

    /**
     * Reads path and display name from both the external and internal video tables and appends
     * them to the videoList field, returning that same list. A failure while reading a table is
     * printed and keeps whatever rows were already added.
     */
    public ArrayList<ImageDataModel> getAllVideos() {
        String[] projection = {"_data", "_display_name"};
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        int dataColumn = cursor.getColumnIndexOrThrow("_data");
        int nameColumn = cursor.getColumnIndexOrThrow("_display_name");
        try {
            if (cursor.moveToFirst()) do {
                String path = cursor.getString(dataColumn);
                String name = cursor.getString(nameColumn);
                ImageDataModel modelVideo = new ImageDataModel(name, path);
                videoList.add(modelVideo);
            } while (cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cursor internalCursor = mContext.getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, projection, null, null, null);
        int internalDataColumn = internalCursor.getColumnIndexOrThrow("_data");
        int internalNameColumn = internalCursor.getColumnIndexOrThrow("_display_name");
        try {
            if (internalCursor.moveToFirst()) do {
                String path = internalCursor.getString(internalDataColumn);
                String name = internalCursor.getString(internalNameColumn);
                ImageDataModel modelVideo = new ImageDataModel(name, path);
                videoList.add(modelVideo);
            } while (internalCursor.moveToNext());
            internalCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoList;
    }

    /**
     * Static and independent of instance state. It builds a new list from the external and then
     * the internal image tables, in cursor order, with _data as the path and _display_name as the
     * name.
     */
    public static ArrayList<ImageDataModel> getAllImages(Context context) {
        ArrayList<ImageDataModel> images = new ArrayList<>();
        images.clear();
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_data", "_display_name"};
        Cursor cursor = context.getContentResolver().query(externalUri, projection, null, null, null);
        while (cursor.moveToNext()) {
            images.add(new ImageDataModel(cursor.getString(cursor.getColumnIndexOrThrow("_display_name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("_data"))));
        }
        cursor.close();
        Uri internalUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        Cursor internalCursor = context.getContentResolver().query(internalUri, projection, null, null, null);
        while (internalCursor.moveToNext()) {
            images.add(new ImageDataModel(internalCursor.getString(internalCursor.getColumnIndexOrThrow("_display_name")),
                    internalCursor.getString(internalCursor.getColumnIndexOrThrow("_data"))));
        }
        internalCursor.close();
        return images;
    }

    // Walks the directory tree and adds video formats the media store may miss
    private ArrayList<ImageDataModel> findVideos(File dir, ArrayList<ImageDataModel> videos) {
        // listFiles returns null for unreadable or non-directory paths, which ends that branch of
        // the walk. Matching is by substring of the absolute path, and the recursive calls fill
        // the same list in place before it is returned.
        File[] children = dir.listFiles();
        if (children == null) {
            return videos;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                findVideos(child, videos);
            } else if (child.getAbsolutePath().contains(".mov") || child.getAbsolutePath().contains(".MOV")
                    || child.getAbsolutePath().contains(".wmv") || child.getAbsolutePath().contains(".WMV")) {
                if (!containsPath(child.getAbsolutePath(), videos))
                    videos.add(new ImageDataModel(child.getName(), child.getAbsolutePath()));
            }
        }
        return videos;
    }

    // Walks the directory tree and adds TIFF images the media store may miss
    private ArrayList<ImageDataModel> findImage(File dir, ArrayList<ImageDataModel> images) {
        // Same walk as findVideos, matching ".tiff" or ".TIFF" and adding to the given list in
        // place.
        File[] children = dir.listFiles();
        if (children == null) {
            return images;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                findImage(child, images);
            } else if (child.getAbsolutePath().contains(".tiff") || child.getAbsolutePath().contains(".TIFF")) {
                if (!containsPath(child.getAbsolutePath(), images))
                    images.add(new ImageDataModel(child.getName(), child.getAbsolutePath()));
            }
        }
        return images;
    }

    /**
     * serveFile matches "/download.html" as a substring, so the trailing slash still reaches the
     * download branch.
     */
    public String getDownloadUrl() {
        return "/download.html/";
    }
}
