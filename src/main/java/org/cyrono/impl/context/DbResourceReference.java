/*
 * Maps a path-like location to rows of a resource table, and reads or writes file content in a
 * second table keyed by the same resourceId. The constructor splits the location into names once.
 * Every query method then walks those names from a root again, so nothing is cached between calls
 * and each call sees the database as it is at that moment. A write walks the same path but creates
 * the rows that are missing, then raises a two-digit version name on the file row. Children are
 * new references built by adding a name to this location.
 */
package org.cyrono.impl.context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityFacade;
import org.cyrono.entity.EntityValue;
import org.cyrono.resource.ResourceReference;

/**
 * A resource stored in the database: {@code dbresource://<name>/<name>/...} walks
 * cyrono.resource.DbResource records by filename from a root record (no parentResourceId) down
 * through parentResourceId. A file (isFile Y) keeps its content and the name of its current
 * version in cyrono.resource.DbResourceFile; each write makes the next version ("01", "02", ...).
 * Writing a file creates the missing directories and the file record.
 */
public class DbResourceReference extends ResourceReference {
    /**
     * The constructor removes this prefix by its length without checking it, so a location must
     * start with it for the names to come out right.
     */
    static final String PREFIX = "dbresource://";
    private static final String RESOURCE = "cyrono.resource.DbResource";
    private static final String RESOURCE_FILE = "cyrono.resource.DbResourceFile";

    private final ExecutionContextFactoryImpl ecfi;
    private final String location;
    private final List<String> names = new ArrayList<>();

    DbResourceReference(ExecutionContextFactoryImpl ecfi, String location) {
        this.ecfi = ecfi;
        this.location = location;
        for (String name : location.substring(PREFIX.length()).split("/")) if (!name.isEmpty()) names.add(name);
    }

    private EntityFacade entity() { return ecfi.getEntityFacade(); }

    /** The record of the child with the filename under the parent (null for a root), or null. */
    private EntityValue findChild(String parentResourceId, String filename) {
        // Finds every record with this filename and checks the parent in Java. If several records
        // share both filename and parent, the first one in list order wins.
        for (EntityValue resource : entity().find(RESOURCE).condition("filename", filename).disableAuthz().list()) {
            String parent = (String) resource.get("parentResourceId");
            // For a root lookup, a parent that is null and a parent that is an empty string both
            // count as no parent.
            if (parentResourceId == null ? parent == null || parent.isEmpty() : parentResourceId.equals(parent)) return resource;
        }
        return null;
    }

    /** The record of this location, or null when it (or a directory above it) doesn't exist. */
    private EntityValue getDbResource() {
        EntityValue resource = null;
        for (String name : names) {
            // Each step uses the resourceId of the record found before it as the parent. The first
            // name is looked up among the roots.
            resource = findChild(resource == null ? null : (String) resource.get("resourceId"), name);
            if (resource == null) return null;
        }
        // When there are no names the loop never runs and the result is null, so an empty location
        // never exists.
        return resource;
    }

    private EntityValue getDbResourceFile() {
        EntityValue resource = getDbResource();
        if (resource == null) return null;
        // Expects at most one file row per resource. A directory has none, so the result is null.
        return entity().find(RESOURCE_FILE).condition("resourceId", resource.get("resourceId")).disableAuthz().one();
    }

    @Override public String getLocation() { return location; }
    @Override public String getFileName() { return names.isEmpty() ? "" : names.get(names.size() - 1); }

    @Override
    public String getContentType() {
        String name = getFileName();
        // The markdown extensions are checked only when the JDK's file-name map returns null for
        // the name.
        String type = URLConnection.guessContentTypeFromName(name);
        if (type != null) return type;
        if (name.endsWith(".md") || name.endsWith(".markdown")) return "text/markdown";
        // The last fallback depends on the inherited isText.
        return isText() ? "text/plain" : "application/octet-stream";
    }

    @Override
    public long getLastModified() {
        EntityValue file = getDbResourceFile();
        // Milliseconds from the file row's lastUpdatedStamp. The result is 0 when there is no file
        // row or no stamp, which includes every directory.
        return file == null || file.getTimestamp("lastUpdatedStamp") == null ? 0L : file.getTimestamp("lastUpdatedStamp").getTime();
    }

    @Override public boolean supportsExists() { return true; }
    /**
     * True for directories as well as for files.
     */
    @Override public boolean getExists() { return getDbResource() != null; }

    @Override
    public boolean isFile() {
        EntityValue resource = getDbResource();
        return resource != null && "Y".equals(resource.get("isFile"));
    }

    @Override
    public boolean isDirectory() {
        EntityValue resource = getDbResource();
        // Any existing record that is not marked "Y" counts as a directory, including one whose
        // isFile is unset.
        return resource != null && !"Y".equals(resource.get("isFile"));
    }

    /** The content, or null when the file or its content doesn't exist. */
    @Override
    public InputStream openStream() {
        EntityValue file = getDbResourceFile();
        // A directory, or a file row whose fileData is null, gives a null stream instead of an
        // empty one.
        byte[] data = file == null ? null : file.getBytes("fileData");
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * The charset has no effect on raw bytes, so it is ignored.
     */
    @Override public InputStream openStream(String charset) { return openStream(); }
    @Override public String getText() { return getText(null); }

    @Override
    public String getText(String charset) {
        try (InputStream is = openStream()) {
            if (is == null) return null;
            // A null charset decodes as UTF-8. An unknown charset name makes Charset.forName
            // throw.
            return new String(is.readAllBytes(), charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + location, e);
        }
    }

    @Override
    public void putText(String text) { putBytes(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8)); }

    @Override
    public void putStream(InputStream stream) {
        // Reads the whole stream into memory. The stream is not closed here.
        try { putBytes(stream.readAllBytes()); }
        catch (IOException e) { throw new UncheckedIOException("Could not write " + location, e); }
    }

    /** Writes the content as the next version of the file, creating the directories and file record as needed. */
    @Override
    public void putBytes(byte[] bytes) {
        if (names.isEmpty()) throw new BaseArtifactException("No file name in location " + location);
        EntityValue resource = null;
        // Walks the path like getDbResource but creates each level that is missing. Only the last
        // name is created as a file, and every name above it is created as a directory.
        for (int i = 0; i < names.size(); i++) {
            String parentId = resource == null ? null : (String) resource.get("resourceId");
            EntityValue child = findChild(parentId, names.get(i));
            if (child == null) {
                child = entity().makeValue(RESOURCE);
                // The id must be set before create, because the next pass reads this record's
                // resourceId as its parent.
                child.setSequencedIdPrimary();
                child.set("parentResourceId", parentId);
                child.set("filename", names.get(i));
                child.set("isFile", i == names.size() - 1 ? "Y" : "N");
                child.create();
            }
            resource = child;
        }
        // Fails when the final name already exists as a directory.
        if (!"Y".equals(resource.get("isFile"))) throw new BaseArtifactException("Cannot write to directory " + location);
        EntityValue file = entity().find(RESOURCE_FILE).condition("resourceId", resource.get("resourceId")).disableAuthz().one();
        boolean create = file == null;
        if (create) {
            file = entity().makeValue(RESOURCE_FILE);
            file.set("resourceId", resource.get("resourceId"));
        }
        String previous = create ? null : (String) file.get("versionName");
        // The previous name plus one, padded to two digits: no previous name gives "01", "09"
        // gives "10", and "99" gives "100". parseInt throws when the previous name is not a
        // number.
        file.set("versionName", String.format("%02d", previous == null ? 1 : Integer.parseInt(previous) + 1));
        // The MIME type is taken from the file name again on every write.
        file.set("mimeType", getContentType());
        file.set("fileData", bytes);
        // A new row is inserted. An existing row is updated in place, so only the latest content
        // is kept.
        if (create) file.create(); else file.update();
    }

    @Override
    public void move(String newLocation) { throw new BaseArtifactException("Move is not supported for " + location); }

    /** Deletes the file, or the directory with everything in it; true when something was deleted. */
    @Override
    public boolean delete() {
        EntityValue resource = getDbResource();
        // Returns false and touches nothing when nothing exists at the location.
        if (resource == null) return false;
        deleteTree(resource);
        return true;
    }

    private void deleteTree(EntityValue resource) {
        Object resourceId = resource.get("resourceId");
        // Children are deleted depth first, before their parent, so no record is left pointing at
        // a deleted parentResourceId.
        for (EntityValue child : entity().find(RESOURCE).condition("parentResourceId", resourceId).disableAuthz().list())
            deleteTree(child);
        // File rows are removed before the resource row they refer to.
        entity().find(RESOURCE_FILE).condition("resourceId", resourceId).disableAuthz().deleteAll();
        resource.delete();
    }

    @Override
    public List<ResourceReference> getDirectoryEntries() {
        List<ResourceReference> entries = new ArrayList<>();
        EntityValue resource = getDbResource();
        if (resource == null) return entries;
        // Sorted by filename. Each entry is a new reference built from the child's name, so its
        // later calls query the database again.
        for (EntityValue child : entity().find(RESOURCE).condition("parentResourceId", resource.get("resourceId"))
                .orderBy("filename").disableAuthz().list())
            entries.add(getChild((String) child.get("filename")));
        return entries;
    }

    @Override
    public ResourceReference getChild(String childName) {
        // Adds a slash only when one is missing. A childName that contains "/" gives a deeper
        // path, because the constructor splits on it.
        return new DbResourceReference(ecfi, (location.endsWith("/") ? location : location + "/") + childName);
    }

    @Override public List<ResourceReference> getChildren() { return getDirectoryEntries(); }

    /** The file at the relative path under this directory (or under the directory matching this file), or null. */
    @Override
    public ResourceReference findChildFile(String relativePath) {
        // For a location that does not exist, isDirectory is false, so the lookup goes to the
        // stripped-name location that findMatchingDirectory builds.
        ResourceReference dir = isDirectory() ? this : findMatchingDirectory();
        if (dir == null || relativePath == null) return null;
        // A leading slash is dropped, so "/img/a.png" and "img/a.png" find the same child.
        ResourceReference child = dir.getChild(relativePath.startsWith("/") ? relativePath.substring(1) : relativePath);
        return child.isFile() ? child : null;
    }

    /** For a file "name.ext", the sibling directory "name"; for a directory, itself. */
    @Override
    public ResourceReference findMatchingDirectory() {
        if (isDirectory()) return this;
        String name = getFileName();
        int dot = name.lastIndexOf('.');
        return new DbResourceReference(ecfi, location.substring(0, location.length() - name.length())
                + (dot > 0 ? name.substring(0, dot) : name));
    }

    /**
     * No file system path stands behind these resources.
     */
    @Override public String getActualChildPath() { return null; }

    @Override
    public void walkChildTree(List<Map> allChildFileFlatList, List<Map> childResourceList) {
        throw new BaseArtifactException("Walking the child tree is not supported for " + location);
    }

    @Override public boolean supportsVersion() { return true; }

    /** The current version of the file, or null when it has no content yet. */
    @Override
    public Version getCurrentVersion() {
        EntityValue file = getDbResourceFile();
        String versionName = file == null ? null : (String) file.get("versionName");
        // The version is a lambda that returns the stored name. The result is null for a directory
        // or for a file row that has no versionName.
        return versionName == null ? null : () -> versionName;
    }

    @Override public String toString() { return location; }
}
