/*
 * Serves a file as a download attachment over HTTP GET, choosing the file either from a token
 * lookup or from a path under a configured base directory. init fills the Spring-managed fields
 * and checks the base directory. doGet resolves a path, answers 404 for anything unresolvable,
 * missing or not a regular file, and passes the File to serveFile, which sets the headers and
 * streams the bytes. baseDir is written only in init and read by doGet and isWithinBaseDir; a null
 * value turns off path-based serving.
 */
package com.selsario.skywalk.common.http;

import com.selsario.skywalk.common.dao.DownloadInfoDao;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * A FileServlet serves static contents from files on the local filesystem.
 *
 */
public class FileServlet extends HttpServlet {
    public static final long serialVersionUID = 323415562652680359L;

    /**
     * Name of the servlet init parameter that init reads as the base directory.
     */
    public static final String PARAM_BASE_DIR = "baseDir";
    /**
     * Query parameter whose presence alone switches doGet to the token lookup; when it is absent,
     * the request path is used.
     */
    public static final String REQUEST_PARAM_TOKEN = "token";
    
    /**
     * 32 * 1024 = 32768 bytes read per chunk in serveFile.
     */
    public static final int DEFAULT_BUFFER_SIZE = 32 * 1024;

    // The parent directory of all served files.
    private String baseDir = File.separator;
    
    // Download Info Dao to find filenames
    @Autowired
    private DownloadInfoDao downloadInfoDao;

    /**
     * Nothing shown changes this, so every request uses DEFAULT_BUFFER_SIZE.
     */
    private int bufferSize = DEFAULT_BUFFER_SIZE;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The container, not Spring, creates the servlet, so @Autowired fields are filled here
        // from the current web application context; without this, downloadInfoDao stays null and
        // token requests fail.
        SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
        super.init(config);
        // If the parameter is absent, baseDir keeps its default of the filesystem separator.
        String initDir = config.getInitParameter(PARAM_BASE_DIR);
        if (null != initDir) {
            this.baseDir = initDir;
            try {
                File base = new File(baseDir);
                // isDirectory is false for paths that do not exist, so one check covers both
                // cases.
                if (!base.isDirectory()) { // Also covers: !base.exists()
                    baseDir = null; // Disables serving by path.
                }
            } catch (Exception e) {
                // Any exception while probing the directory disables path serving instead of
                // failing init.
                baseDir = null; // Disables serving by path.
            }
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // An empty value ("?token=") still takes the token branch but skips the lookup, so it ends
        // in 404 and does not fall back to the path.
        String token  = req.getParameter(REQUEST_PARAM_TOKEN);
        
        String filePath = null;
        
        if (token != null) {
            // temporary fileStore
            if ( ! StringUtil.isEmpty(token)) {
                filePath = downloadInfoDao.getDownloadPathFromToken(token);
            }
        }
        else {
            // permanent fileStore
            if ( ! StringUtil.isEmpty(baseDir)) {
                // getPathInfo is the part after the servlet mapping, e.g. baseDir "/srv/files"
                // plus "/a/b.txt" gives "/srv/files/a/b.txt".
                String candidate = baseDir + req.getPathInfo();
                // Keeps path info containing ".." from reaching outside baseDir.
                if (isWithinBaseDir(candidate)) {
                    filePath = candidate;
                }
            }
        }
        
        // Reached with no path for an empty token, a lookup yielding null or empty, a disabled
        // baseDir, or a candidate outside baseDir.
        if (StringUtil.isEmpty(filePath)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        File file = new File(filePath);
        
        // File must exist and be a regular file.
        if (!file.exists() || !file.isFile()) {
            // Directories and missing paths get the same 404 as unresolvable requests.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        serveFile(req, resp, file);
    }

    /**
     * Both paths are made absolute and normalized so "." and ".." are resolved before comparing;
     * e.g. "/srv/files/../etc/x" becomes "/srv/etc/x" and fails. Path.startsWith compares whole
     * name elements, so "/srv/files2/x" is not inside "/srv/files".
     */
    private boolean isWithinBaseDir(String candidate) {
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path requested = Paths.get(candidate).toAbsolutePath().normalize();
            return requested.startsWith(base);
        } catch (InvalidPathException e) {
            // A malformed path string counts as outside.
            return false;
        }
    }

    /**
     * Serve the specified file.  The method does not check the existence of the file.
     * 
     * @param req The request
     * @param resp The response
     * @param file The file to serve.
     * @throws ServletException
     * @throws IOException
     */
    private void serveFile(HttpServletRequest req, HttpServletResponse resp, File file) 
            throws ServletException, IOException {
        // The container maps the file name's extension to a MIME type.
        String contentType = getServletContext().getMimeType(file.getName());
        if (contentType == null) { // Unknown
            contentType = "application/octet-stream";
        }
        resp.setContentType(contentType);
        // The length is read before the file is opened.
        resp.setHeader("Content-Length", String.valueOf(file.length()));
        // "attachment" asks the browser to save the file rather than display it.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        // try-with-resources closes both streams, including the response stream, even when a read
        // or write throws.
        try (InputStream input = new FileInputStream(file);
             OutputStream output = resp.getOutputStream()) {
            int count = 0;
            int read = 0;
            byte[] data = new byte[bufferSize];
            // read returns -1 at end of file; the loop also stops on 0.
            while ((read=input.read(data)) > 0) {
                output.write(data, 0, read);

                // Flush every 100 buffers while streaming.
                count++;
                // With 32 KB chunks, this flushes every 100 × 32768 = 3,276,800 bytes.
                if (count % 100 == 0) {
                    output.flush();
                }
            }
            // Pushes out whatever was written after the last multiple of 100 chunks.
            output.flush();
        }
    }
}
