// Stand-in for the action framework's FileUploadUtils: the file uploaded with the current request (this thread), or its upload error.
package com.atlassian.xwork;

import java.io.File;

public class FileUploadUtils {
    private static final ThreadLocal<File> FILE = new ThreadLocal<>();
    private static final ThreadLocal<FileUploadException> ERROR = new ThreadLocal<>();

    /** The host's part: the file uploaded with this request, or null for none. */
    public static void setSingleFile(File file) {
        FILE.set(file);
        ERROR.remove();
    }

    /** The host's part: the upload of this request failed. */
    public static void setUploadError(FileUploadException error) {
        FILE.remove();
        ERROR.set(error);
    }

    public static File getSingleFile() throws FileUploadException {
        if (ERROR.get() != null) {
            throw ERROR.get();
        }
        return FILE.get();
    }

    public static class FileUploadException extends Exception {
        public FileUploadException(String message) {
            super(message);
        }
    }
}
