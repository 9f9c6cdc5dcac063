/*
 * Backs a ResourceReference with either a File or a URL, never both. The File constructor serves
 * every location resolveFile can map, plus classpath entries in plain directories. The URL
 * constructor serves classpath entries in archives and missing classpath entries, which have a
 * null URL. Reads work on both kinds, while writes, moves, deletes and child lookups need the File
 * and throw otherwise. Children are built by appending a name to both the location string and the
 * File, so the two stay paired. findChildFile records the path it found in actualChildPath, the
 * only state that changes after construction.
 */
package org.cyrono.impl.context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.BaseArtifactException;
import org.cyrono.resource.ResourceReference;

/**
 * A resource in the file system (component://, runtime://, file: and plain locations, and
 * classpath entries that are files), or a read-only classpath entry inside an archive. Child
 * locations are the parent location plus "/" and the child name.
 */
public class ResourceReferenceImpl extends ResourceReference {
    private final ResourceFacadeImpl resourceFacade;
    private final String location;
    private final File file;
    private final URL url;
    /**
     * Set by findChildFile each time it finds something; a failed find leaves the earlier value in
     * place.
     */
    private String actualChildPath = null;

    ResourceReferenceImpl(ResourceFacadeImpl resourceFacade, String location, File file) {
        this.resourceFacade = resourceFacade;
        this.location = location;
        this.file = file;
        this.url = null;
    }

    ResourceReferenceImpl(ResourceFacadeImpl resourceFacade, String location, URL url) {
        this.resourceFacade = resourceFacade;
        this.location = location;
        this.file = null;
        this.url = url;
    }

    private ResourceReferenceImpl child(String name) {
        String childLocation = location.endsWith("/") ? location + name : location + "/" + name;
        return new ResourceReferenceImpl(resourceFacade, childLocation, new File(file, name));
    }

    private void requireFile(String operation) {
        if (file == null) throw new BaseArtifactException("Cannot " + operation + " read-only resource " + location);
    }

    @Override public String getLocation() { return location; }

    @Override
    public String getFileName() {
        if (file != null) return file.getName();
        String path = url == null ? location : url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String getContentType() {
        String name = getFileName();
        String type = URLConnection.guessContentTypeFromName(name);
        if (type != null) return type;
        if (name.endsWith(".md") || name.endsWith(".markdown")) return "text/markdown";
        if (name.endsWith(".json")) return "application/json";
        // The JDK's name-based guess comes first, so these checks only cover names it does not
        // know, with the inherited isText() as the last text test.
        if (name.endsWith(".ftl") || name.endsWith(".txt") || isText()) return "text/plain";
        return "application/octet-stream";
    }

    @Override
    public long getLastModified() {
        if (file != null) return file.lastModified();
        if (url == null) return 0L;
        // For a URL this is the connection's last-modified value, which is 0 when unknown and also
        // 0 when opening fails.
        try { return url.openConnection().getLastModified(); } catch (IOException e) { return 0L; }
    }

    @Override public boolean supportsExists() { return true; }
    /**
     * A URL-backed reference exists exactly when its URL was found, always counts as a file, and
     * is never a directory.
     */
    @Override public boolean getExists() { return file != null ? file.exists() : url != null; }
    @Override public boolean isFile() { return file != null ? file.isFile() : url != null; }
    @Override public boolean isDirectory() { return file != null && file.isDirectory(); }

    /** The content, or null when the resource does not exist. */
    @Override
    public InputStream openStream() {
        try {
            // A directory or a missing file gives null rather than a stream; the caller must close
            // any stream returned.
            if (file != null) return file.isFile() ? Files.newInputStream(file.toPath()) : null;
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + location, e);
        }
    }

    @Override public InputStream openStream(String charset) { return openStream(); }

    @Override public String getText() { return getText(null); }

    @Override
    public String getText(String charset) {
        try (InputStream is = openStream()) {
            if (is == null) return null;
            // Decodes as UTF-8 unless a charset name is given; an unknown name throws from
            // Charset.forName.
            return new String(is.readAllBytes(), charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + location, e);
        }
    }

    @Override
    public void putText(String text) {
        // Null text writes an empty file instead of failing.
        putBytes(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void putStream(InputStream stream) {
        requireFile("write");
        try {
            File parent = file.getParentFile();
            // Missing parent directories are created before the copy.
            if (parent != null) parent.mkdirs();
            // REPLACE_EXISTING overwrites an existing file, where Files.copy would otherwise throw
            // FileAlreadyExistsException.
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + location, e);
        }
    }

    @Override public void putBytes(byte[] bytes) { putStream(new ByteArrayInputStream(bytes)); }

    @Override
    public void move(String newLocation) {
        requireFile("move");
        File target = resourceFacade.resolveFile(newLocation);
        try {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not move " + location + " to " + newLocation, e);
        }
    }

    /** Deletes the file, or the directory with everything in it; true when something was deleted. */
    @Override
    public boolean delete() {
        requireFile("delete");
        return deleteTree(file);
    }

    private static boolean deleteTree(File f) {
        // A missing file counts as not deleted.
        if (!f.exists()) return false;
        File[] children = f.listFiles();
        // Children go first because File.delete cannot remove a non-empty directory; listFiles
        // gives null for a plain file, which ends the recursion.
        if (children != null) for (File c : children) deleteTree(c);
        // The result reflects only this entry, so a child left behind makes the directory's own
        // delete return false.
        return f.delete();
    }

    @Override
    public List<ResourceReference> getDirectoryEntries() {
        List<ResourceReference> entries = new ArrayList<>();
        // URL-backed references list nothing.
        if (file == null) return entries;
        File[] children = file.listFiles();
        if (children == null) return entries;
        // Sorted by name so listings come out in a stable order, since File.listFiles gives none.
        Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
        for (File c : children) entries.add(child(c.getName()));
        return entries;
    }

    @Override
    public ResourceReference getChild(String childName) {
        requireFile("get a child of");
        return child(childName);
    }

    @Override public List<ResourceReference> getChildren() { return getDirectoryEntries(); }

    /**
     * The file at the relative path under this directory (or under the directory matching this
     * file); when it isn't there, the first file below with that name. The path found is kept
     * as {@link #getActualChildPath()}.
     */
    @Override
    public ResourceReference findChildFile(String relativePath) {
        // For a file such as a/Foo.xml the search runs in the sibling directory a/Foo.
        ResourceReferenceImpl dir = isDirectory() ? this : (ResourceReferenceImpl) findMatchingDirectory();
        if (dir == null || dir.file == null || relativePath == null) return null;
        // One leading slash is dropped, so /x/y.txt and x/y.txt look in the same place.
        String rel = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
        File direct = new File(dir.file, rel);
        if (direct.isFile()) {
            actualChildPath = rel;
            return dir.child(rel);
        }
        // Only the last segment is searched for, so for sub/Page.xml any Page.xml below counts,
        // whatever folders it is in.
        String name = rel.substring(rel.lastIndexOf('/') + 1);
        String found = search(dir.file, name, "");
        if (found == null) return null;
        actualChildPath = found;
        return dir.child(found);
    }

    /**
     * At each level a matching file beats any subdirectory, and subdirectories are searched
     * depth-first in name order. With b/X and a/c/X both present, a/c/X is returned because a is
     * searched before b.
     */
    private static String search(File dir, String name, String prefix) {
        File[] children = dir.listFiles();
        if (children == null) return null;
        Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
        for (File c : children) if (c.isFile() && c.getName().equals(name)) return prefix + c.getName();
        for (File c : children) if (c.isDirectory()) {
            String found = search(c, name, prefix + c.getName() + "/");
            if (found != null) return found;
        }
        return null;
    }

    /** For a file "name.ext", the sibling directory "name"; for a directory, itself. */
    @Override
    public ResourceReference findMatchingDirectory() {
        if (file == null) return null;
        if (file.isDirectory()) return this;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The extension is cut at the last dot, so Foo.xml gives Foo and a.b.xml gives a.b; a name
        // with no dot, or only a leading one, is kept whole.
        String dirName = dot > 0 ? name.substring(0, dot) : name;
        int slash = location.lastIndexOf('/');
        String dirLocation = (slash >= 0 ? location.substring(0, slash + 1) : "") + dirName;
        return new ResourceReferenceImpl(resourceFacade, dirLocation, new File(file.getParentFile(), dirName));
    }

    @Override public String getActualChildPath() { return actualChildPath; }

    /**
     * Adds a map (name, path, location) for every file below to the flat list and, when given,
     * nested maps with childResourceList to the tree list. Paths are relative to this directory
     * and carry no file extension.
     */
    @Override
    public void walkChildTree(List<Map> allChildFileFlatList, List<Map> childResourceList) {
        ResourceReferenceImpl dir = isDirectory() ? this : (ResourceReferenceImpl) findMatchingDirectory();
        if (dir != null) walk(dir, "", allChildFileFlatList, childResourceList);
    }

    @SuppressWarnings("unchecked")
    private static void walk(ResourceReferenceImpl dir, String pathPrefix, List<Map> flat, List<Map> tree) {
        for (ResourceReference entry : dir.getDirectoryEntries()) {
            ResourceReferenceImpl ref = (ResourceReferenceImpl) entry;
            // Directories are never entries themselves; one is entered only when a file with the
            // same base name sits beside it.
            if (!ref.isFile()) continue;
            String name = ref.getFileName();
            int dot = name.lastIndexOf('.');
            String baseName = dot > 0 ? name.substring(0, dot) : name;
            // Example: Foo.xml with a sibling directory Foo that holds Bar.xml gives entries with
            // paths Foo and Foo/Bar.
            String path = pathPrefix + baseName;
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("name", baseName);
            info.put("path", path);
            info.put("location", ref.getLocation());
            if (flat != null) flat.add(info);
            // A child list is built even when no tree is wanted, because the recursion takes it as
            // the tree for the next level.
            List<Map> children = new ArrayList<>();
            File matchingDir = new File(dir.file, baseName);
            // The same flat list is passed down so it collects every level, while nested entries
            // go into this entry's own child list.
            if (matchingDir.isDirectory()) walk(dir.child(baseName), path + "/", flat, children);
            if (tree != null) {
                // The tree node is a copy of the flat map, so adding childResourceList does not
                // change the flat entry.
                Map<String, Object> node = new LinkedHashMap<>(info);
                node.put("childResourceList", children);
                tree.add(node);
            }
        }
    }

    @Override public boolean supportsVersion() { return false; }
    @Override public Version getCurrentVersion() { return null; }

    @Override public String toString() { return location; }
}
