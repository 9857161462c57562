/*
 * Shared string constants for the update exchange. They cover file-name suffixes for signatures,
 * removed-file markers, jars and jar diffs, suffixes for the option files, content names for
 * versioned lists and HTTP header names.
 */
package org.jalvirix.updatesys.transport.exchange;

public class Constants {
    /**
     * Appended to a jar's absolute path to find its stored signature file, as
     * JarSignature.readSignatureString does.
     */
    public static final String FILE_EXT_JARSIGNATURE            = ".jarSignature";
    public static final String FILE_EXT_SVN                    = ".svn";
    public static final String FILE_EXT_UPDATESIGNATURE         = ".updateSignature";
    public static final String FILE_EXT_DEDUPLICATIONSIGNATURE  = ".dedupSignature";

    public static final String FILE_EXT_REMOVEDFILE             = ".removed";
    public static final String FILE_EXT_JAR                     = ".jar";

    public static final String CLIENT_OPTIONS                   = ".clientOptions";
    public static final String SERVER_OPTIONS                   = ".serverOptions";
    /**
     * CRLF separator used to build signed text and signature files in JarSignature. It is fixed
     * rather than platform-dependent, so the signed bytes are the same on every OS.
     */
    public static final String NL                               = "\r\n";
    public static final String FILE_EXT_UPDJARDIFF              = ".updJarDiff";

    public static final String CONTENT_APPFILELIST              = "AppFileList";
    public static final String CONTENT_CHANGELOG                = "ChangeLog";
    /**
     * The list content names carry a version suffix, so V1 and V2 file set lists are distinct
     * content names.
     */
    public static final String CONTENT_FILESETLISTV1            = "FileSetListV1";
    public static final String CONTENT_FILESETLISTV2            = "FileSetListV2";

    public static final String CONTENT_FILELISTV1               = "FileListV1";
    public static final String CONTENT_REMOVELISTV1             = "RemoveListV1";
    public static final String CONTENT_LISTREVV1                = "ListRevV1";
    
    public static final String HTTP_HEADER_FCGI                 ="JCGI";
    public static final String HTTP_HEADER_UPDSERV              ="UPD_SRV";
    public static final String HTTP_HEADER_API                 ="API";
}
