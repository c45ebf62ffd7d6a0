/*
 * Mirrors a web page and the files it links into a local directory, keeping each copy for up to
 * two days. DownloadFile maps a URL to a file under the root, fills a buffer from the network or
 * from the cached copy, saves fetched bytes, and can scan the content for links. DownloadChildren
 * picks regex patterns by URL ending, resolves each match against the parent URL and passes it
 * back into DownloadFile. ReadUrl and ReadBytes do the byte copying, and remoteUrlToLocalUri uses
 * the same path rule to find a URL's cached copy.
 */
package com.quanevo.bfg.placeholder.utils;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebsiteDownloader {

    private static String TAG = "ERROR_CACHE_MORE_GAMES:";

    /**
     * Root under which every mirrored file must stay; DownloadFile rejects paths that resolve
     * outside it.
     */
    String _wwwRootDir;

    WebsiteDownloader(String wwwRootDir){
        _wwwRootDir = wwwRootDir;
    }

    //максимальный возраст кеша в секундах - 2 дня
    final static long MaxCacheAgeSeconds = 2 * 24 * 3600;

    /**
     * Each pattern is compiled on first use and kept for this instance; group 1 captures the
     * quoted link.
     */
    Pattern _stylesheetLinkPattern;
    Pattern GetStylesheetLinkPattern(){
        if(_stylesheetLinkPattern == null) {
            // Matches only rel before href with double quotes, as in <link rel="stylesheet"
            // href="a.css">; other attribute orders are not found.
            _stylesheetLinkPattern = Pattern.compile("<link\\s+rel\\s*=\\s*\"stylesheet\"\\s+href\\s*=\\s*\"(.+?)\"");
        }
        return _stylesheetLinkPattern;
    }
    Pattern _scriptLinkPattern;
    Pattern GetScriptLinkPattern(){
        if(_scriptLinkPattern == null)
        {
            _scriptLinkPattern = Pattern.compile("<script\\s+src\\s*=\\s*\"(.+?)\"");
        }
        return _scriptLinkPattern;
    }
    Pattern _imgLinkPattern;
    Pattern GetImageLinkPattern()
    {
        if(_imgLinkPattern == null) {
            // Other attributes may come before src inside the img tag, but only a double-quoted
            // value is captured.
            _imgLinkPattern = Pattern.compile("<img[^>]*\\s+src\\s*=\\s*\"(.+?)\"");
        }
        return _imgLinkPattern;
    }
    Pattern _urlInCss;
    Pattern GetUrlInCss()
    {
        if(_urlInCss == null) {
            // Quotes are optional, so url(a.png), url('a.png') and url("a.png") all capture a.png.
            _urlInCss = Pattern.compile("url\\s*\\(['\"]?(.+?)['\"]?\\)");
        }
        return _urlInCss;
    }

    /**
     * Returns the local path. Content comes from the network when the file is missing or older
     * than 172800 s, and from disk otherwise. Only fetched content is written, so a fresh copy
     * keeps its age. A failed network read throws and leaves the cached file as it was.
     */
    String DownloadFile(URL url, boolean parseChildren) throws IOException, URISyntaxException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        boolean fresh = false;
        File file = new File(_wwwRootDir, url.getFile());
        // A path such as /../x would resolve above the root; the canonical comparison rejects it
        // before anything is read or written.
        if (!isInsideDirectory(new File(_wwwRootDir, ""), file)) {
            throw new IOException("Path is outside of root directory: " + url);
        }

        if(!file.exists()){
            // Missing parent directories are created so the later write has somewhere to go.
            File parent = new File(file.getParent());
            parent.mkdirs();
            ReadUrl(url, outputStream);
        }else {
            // Age is measured in whole seconds since the last write. A file written three days ago
            // gives 259200, which is above the limit, so it is fetched again.
            long attributeAge = ((new Date()).getTime() - file.lastModified()) / 1000;
            //если прошло больше времени, чем заявлено в атрибуте максимального кеширования - обновляем
            if (attributeAge > MaxCacheAgeSeconds) {
                    ReadUrl(url, outputStream);
            }else { //файл новый и есть - извлекаем
                fresh = true;
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    ReadBytes(inputStream, outputStream);
                }
            }
        }

        if (!fresh) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                outputStream.writeTo(fileOutputStream);
            }
        }

        if(parseChildren) {
            // Content is decoded as UTF-8 only for scanning; the saved bytes are unchanged.
            DownloadChildren(url, outputStream.toString(StandardCharsets.UTF_8.name()));
        }

        return file.toString();
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /root2/x from counting as inside /root.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    void DownloadChildren(URL parentUrl, String data) throws IOException, URISyntaxException {
        String url = parentUrl.toString();
        // Only the ending of the URL text is checked, so a query after the extension means the
        // content is not scanned.
        if(url.endsWith("css")) {
            DownloadChildren(parentUrl, GetUrlInCss(), data, false);
        }
        else if(url.endsWith("js")) {
            DownloadChildren(parentUrl, GetImageLinkPattern(), data, false);
        }
        else if(url.endsWith("html")){
            // Stylesheets and scripts linked from a page are scanned in turn. Images, and anything
            // found inside a stylesheet or script, are fetched with parseChildren false and not
            // scanned.
            DownloadChildren(parentUrl, GetStylesheetLinkPattern(), data, true);
            DownloadChildren(parentUrl, GetScriptLinkPattern(), data, true);
            DownloadChildren(parentUrl, GetImageLinkPattern(), data, false);
        }
    }

    void DownloadChildren(URL parentUrl, Pattern pattern, String data, boolean parseChildren) throws IOException, URISyntaxException {

        Matcher m = pattern.matcher(data);

        while(m.find()) {
            String child = m.group(1);
            URL childUrl;
            try {
                childUrl = parentUrl.toURI().resolve(child).toURL();
            }
            catch (Exception e){
                continue;
            }
            try {
                DownloadFile(childUrl, parseChildren);
            } catch (IOException e) {
                // A child that cannot be fetched is skipped; the others are still mirrored.
            }
        }
    }

    public static void ReadUrl(URL url, ByteArrayOutputStream outputStream) throws IOException {
        // Read errors, an HTTP error status among them, are printed and thrown to the caller.
        HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            ReadBytes(inputStream,outputStream);
        } catch (Exception e) {
            System.out.println(TAG + e);
            throw e;
        } finally {
            // The connection is released whether or not the read succeeded.
            urlConnection.disconnect();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void ReadBytes(InputStream inputStream, ByteArrayOutputStream outputStream) throws IOException {
        // Copies in 10 KiB chunks until the end of the stream and leaves the input stream open for
        // the caller to close.
        int bufferSize = 10 * 1024;
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    public static String remoteUrlToLocalUri(String remoteUrl, String localDir){

        try {
            URL url = new URL(remoteUrl);
            File file = new File(localDir, url.getFile());
            // Returns a file URI only when a copy exists at the mapped path, and null otherwise or
            // when the URL is malformed.
            return !file.exists() ? null : file.toURI().toString();
        } catch (MalformedURLException e) {
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
            return null;
        }
    }
}
