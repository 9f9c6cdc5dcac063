/*
 * Declares the contract for a resource reached through a location string: reading and writing its
 * content, moving and deleting it, walking its directory tree, and reading its current version.
 * Subclasses supply every operation except the text-type check. That check is static, so callers
 * can use it on a bare file name without a reference.
 */
package org.cyrono.resource;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A resource at a location (file:, component:, classpath:, dbresource: ...): a file or a
 * directory that can be read, written, moved, deleted and walked, with optional versions.
 */
public abstract class ResourceReference {
    /**
     * The entries are lowercase because the extension is lowercased before it is compared with
     * them, so a new entry written in capitals would never match.
     */
    private static final String[] TEXT_EXTENSIONS = {
            "txt", "text", "md", "markdown", "html", "htm", "xml", "xsd", "xsl", "ftl", "json", "csv", "tsv",
            "css", "js", "java", "properties", "yaml", "yml", "sql", "sh", "rst", "adoc", "cwiki", "svg" };

    /** True when the file name's extension is a known text type. */
    public static boolean isTextFilename(String filename) {
        if (filename == null) return false;
        // Only the text after the last dot counts. "notes.tar.txt" gives "txt" and is text, but
        // "page.txt.gz" gives "gz" and is not.
        int dot = filename.lastIndexOf('.');
        // A name with no dot is never text. A name ending in a dot gives an empty extension, which
        // also matches nothing.
        if (dot < 0) return false;
        // The check ignores case, so "README.MD" matches "md". A dot-file such as ".md" also
        // counts, because its extension is "md".
        String ext = filename.substring(dot + 1).toLowerCase();
        for (String textExt : TEXT_EXTENSIONS) if (textExt.equals(ext)) return true;
        return false;
    }

    public abstract String getLocation();
    public abstract String getFileName();
    public abstract String getContentType();
    public abstract long getLastModified();

    public abstract boolean supportsExists();
    public abstract boolean getExists();
    public abstract boolean isFile();
    public abstract boolean isDirectory();

    /**
     * The answer comes from the file name alone and not from the content, so a binary file named
     * ".txt" still reports true.
     */
    public boolean isText() { return isTextFilename(getFileName()); }

    public abstract InputStream openStream();
    public abstract InputStream openStream(String charset);
    public abstract String getText();
    public abstract String getText(String charset);

    public abstract void putText(String text);
    public abstract void putStream(InputStream stream);
    public abstract void putBytes(byte[] bytes);
    public abstract void move(String newLocation);
    public abstract boolean delete();

    public abstract List<ResourceReference> getDirectoryEntries();
    public abstract ResourceReference getChild(String childName);
    public abstract List<ResourceReference> getChildren();
    public abstract ResourceReference findChildFile(String relativePath);
    public abstract ResourceReference findMatchingDirectory();
    public abstract String getActualChildPath();
    /** Adds a Map per file below this directory to allChildFileFlatList and a nested tree of Maps to childResourceList. */
    public abstract void walkChildTree(List<Map> allChildFileFlatList, List<Map> childResourceList);

    public abstract boolean supportsVersion();
    public abstract Version getCurrentVersion();

    /**
     * One stored version of a resource.
     */
    public interface Version {
        String getVersionName();
    }
}
