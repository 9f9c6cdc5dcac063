/*
 * Answers elFinder file manager requests against a resource tree rooted at one location.
 * runCommand reads the command and its arguments from the web request parameters. It turns each
 * target hash into a location under the root and acts on ResourceReference objects, then replies
 * with fileInfo maps as JSON. Hashes are built by hash from a path below the root and turned back
 * by unhash and getLocation, which rejects paths containing "..". The root location and volume id
 * are fixed at construction and shared by every command.
 */
package org.cyrono.impl.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.resource.ResourceReference;

/**
 * Server side of the elFinder file manager (protocol 2.1) over the resource locations under a root location. The
 * command and its arguments come from the web request parameters and the JSON reply goes to the web response.
 * Commands: open, tree, parents, ls, file, get, put, mkdir, mkfile, rm, rename, size; any other gives the error
 * errUnknownCmd. A hash is the volume id, "_", and the path below the root in URL-safe base64 without padding.
 */
public class ElFinderConnector {
    protected final ExecutionContext ec;
    protected final String rootLocation;
    protected final String volumeId;

    public ElFinderConnector(ExecutionContext ec, String rootLocation, String volumeId) {
        this.ec = ec;
        // One trailing slash is stripped so rootLocation + "/" + path never doubles the separator.
        // A null root is kept, and runCommand refuses to run with it.
        this.rootLocation = rootLocation == null ? null : rootLocation.endsWith("/") ? rootLocation.substring(0, rootLocation.length() - 1) : rootLocation;
        // A null or empty volume id falls back to "v1", which prefixes every hash and names the
        // root entry.
        this.volumeId = volumeId == null || volumeId.isEmpty() ? "v1" : volumeId;
    }

    /** The path below the root that the hash stands for ("" for the root). */
    public static String unhash(String hash) {
        // The text before the first '_' is discarded without checking it against any volume id,
        // and a hash without '_' is decoded whole. For example, "v1_YS9i" gives "a/b". Malformed
        // base64 makes the decoder throw IllegalArgumentException.
        if (hash == null) return null;
        int sep = hash.indexOf('_');
        String encoded = sep < 0 ? hash : hash.substring(sep + 1);
        return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    public String hash(String path) {
        // For example, with volume "v1" the path "a/b" hashes to "v1_YS9i" and the root path "" to
        // "v1_".
        return volumeId + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /** The resource location of the hash. */
    public String getLocation(String hash) {
        String path = unhash(hash);
        // A null or empty path means the root itself.
        if (path == null || path.isEmpty()) return rootLocation;
        // Any ".." anywhere in the decoded path is rejected, including inside a name such as
        // "a..b".
        if (path.contains("..")) throw new IllegalArgumentException("Path outside the root: " + path);
        return rootLocation + "/" + path;
    }

    private String pathOf(ResourceReference ref) {
        String location = ref.getLocation();
        // Assumes the location starts with rootLocation; the root or anything no longer than it
        // maps to "", and the +1 skips the separating slash.
        return location.length() <= rootLocation.length() ? "" : location.substring(rootLocation.length() + 1);
    }

    private ResourceReference ref(String hash) { return ec.getResource().getLocationReference(getLocation(hash)); }

    /**
     * Builds the per-entry map the client expects. The root gets volumeid instead of phash, and
     * the parent hash is the path up to the last slash. For example, "a/b/c" gets the parent
     * "a/b", and "a" gets the root "".
     */
    protected Map<String, Object> fileInfo(ResourceReference ref) {
        String path = pathOf(ref);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", path.isEmpty() ? volumeId : ref.getFileName());
        info.put("hash", hash(path));
        if (path.isEmpty()) info.put("volumeid", volumeId + "_");
        else info.put("phash", hash(path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : ""));
        boolean dir = ref.isDirectory();
        info.put("mime", dir ? "directory" : ref.getContentType());
        // The last-modified value is converted from milliseconds to seconds.
        info.put("ts", ref.getLastModified() / 1000);
        // Files are measured by sizeOf, which reads their whole content, so listing large files
        // costs a full read each.
        info.put("size", dir ? 0 : sizeOf(ref));
        info.put("read", 1);
        info.put("write", 1);
        info.put("locked", 0);
        // dirs is 1 when the directory has at least one subdirectory, which lets the client decide
        // whether the entry can be expanded.
        if (dir) info.put("dirs", ref.getDirectoryEntries().stream().anyMatch(ResourceReference::isDirectory) ? 1 : 0);
        return info;
    }

    /**
     * Sums recursively for directories and counts a file's bytes by streaming it to a discarding
     * sink. A file whose stream is null or fails to read counts as 0 instead of failing the whole
     * command.
     */
    private static long sizeOf(ResourceReference ref) {
        if (ref.isDirectory()) {
            long total = 0;
            for (ResourceReference child : ref.getDirectoryEntries()) total += sizeOf(child);
            return total;
        }
        try (var in = ref.openStream()) {
            return in == null ? 0 : in.transferTo(java.io.OutputStream.nullOutputStream());
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    private List<Map<String, Object>> subdirs(ResourceReference dir) {
        List<Map<String, Object>> tree = new ArrayList<>();
        for (ResourceReference child : dir.getDirectoryEntries()) if (child.isDirectory()) tree.add(fileInfo(child));
        return tree;
    }

    private Object param(String name) {
        Map<String, Object> parameters = ec.getWeb().getParameters();
        Object value = parameters.get(name);
        // Falls back to the name with a "[]" suffix, the form under which array parameters may
        // arrive, so both "targets" and "targets[]" are found.
        return value == null ? parameters.get(name + "[]") : value;
    }

    private String stringParam(String name) {
        Object value = param(name);
        // When a parameter arrives as a collection, only its first value is used, and an empty
        // collection counts as absent.
        if (value instanceof Collection<?> c) value = c.isEmpty() ? null : c.iterator().next();
        return value == null ? null : value.toString();
    }

    private List<String> listParam(String name) {
        Object value = param(name);
        List<String> values = new ArrayList<>();
        // Accepts a collection, an array or a single value, always giving a list of strings; an
        // absent parameter gives an empty list.
        if (value instanceof Collection<?> c) for (Object v : c) values.add(String.valueOf(v));
        else if (value instanceof Object[] array) for (Object v : array) values.add(String.valueOf(v));
        else if (value != null) values.add(value.toString());
        return values;
    }

    /** Runs the command of the request and sends its reply. */
    public void runCommand() {
        if (rootLocation == null) throw new IllegalStateException("No root location for the file manager");
        String cmd = stringParam("cmd");
        String target = stringParam("target");
        Map<String, Object> reply = new LinkedHashMap<>();
        // A missing command is mapped to "" so it lands in the default branch and gets
        // errUnknownCmd.
        switch (cmd == null ? "" : cmd) {
            case "open" -> {
                boolean init = "1".equals(stringParam("init"));
                // Falls back to the root when no target is given, or on init when the target no
                // longer exists. A non-init open of a missing target instead reaches errOpen
                // below.
                ResourceReference cwd = target == null || target.isEmpty() || init && !ref(target).getExists()
                        ? ec.getResource().getLocationReference(rootLocation) : ref(target);
                if (!cwd.getExists() || !cwd.isDirectory()) { sendError("errOpen"); return; }
                List<Map<String, Object>> files = new ArrayList<>();
                for (ResourceReference child : cwd.getDirectoryEntries()) files.add(fileInfo(child));
                // With tree=1 the root's own entry is put first so the client can build its folder
                // tree.
                if ("1".equals(stringParam("tree"))) files.add(0, fileInfo(ec.getResource().getLocationReference(rootLocation)));
                reply.put("cwd", fileInfo(cwd));
                reply.put("files", files);
                // Paste and upload are disabled and no archivers are offered, so the client does
                // not send those commands.
                reply.put("options", Map.of("path", pathOf(cwd), "url", "", "separator", "/", "disabled", List.of("paste", "upload"),
                        "archivers", Map.of("create", List.of(), "extract", List.of())));
                if (init) reply.put("api", "2.1");
            }
            case "tree" -> reply.put("tree", subdirs(ref(target)));
            case "parents" -> {
                List<Map<String, Object>> tree = new ArrayList<>();
                // Called only for its check, so a target containing ".." throws before any
                // directory is listed.
                getLocation(target);
                String path = unhash(target);
                ResourceReference root = ec.getResource().getLocationReference(rootLocation);
                tree.add(fileInfo(root));
                tree.addAll(subdirs(root));
                String walked = "";
                // Adds the subdirectories of the root and of each ancestor along the path. For
                // example, "a/b" adds those of root, root/a and root/a/b. The root path "" adds
                // only the root's level.
                for (String part : path.isEmpty() ? new String[0] : path.split("/")) {
                    walked = walked.isEmpty() ? part : walked + "/" + part;
                    tree.addAll(subdirs(ec.getResource().getLocationReference(rootLocation + "/" + walked)));
                }
                reply.put("tree", tree);
            }
            case "ls" -> {
                List<String> names = new ArrayList<>();
                for (ResourceReference child : ref(target).getDirectoryEntries()) names.add(child.getFileName());
                reply.put("list", names);
            }
            case "file" -> {
                // The file is sent inline unless download=1, and the method returns because that
                // response replaces the JSON reply.
                ec.getWeb().sendResourceResponse(getLocation(target), !"1".equals(stringParam("download")));
                return;
            }
            case "get" -> reply.put("content", ref(target).getText());
            case "put" -> {
                ResourceReference file = ref(target);
                String content = stringParam("content");
                // A missing content parameter writes an empty file rather than failing.
                file.putText(content == null ? "" : content);
                reply.put("changed", List.of(fileInfo(file)));
            }
            case "mkdir", "mkfile" -> {
                String name = stringParam("name");
                // A name must be a single path segment without "..", so the new entry always stays
                // directly inside the target directory.
                if (name == null || name.isEmpty() || name.contains("/") || name.contains("..")) { sendError("errMkdir"); return; }
                ResourceReference created = ec.getResource().getLocationReference(getLocation(target) + "/" + name);
                if (created.getExists()) { sendError("errExists"); return; }
                if ("mkfile".equals(cmd)) {
                    created.putText("");
                } else {
                    // writing a file makes its parent directories, so the directory is made through a file removed after
                    ResourceReference marker = ec.getResource().getLocationReference(created.getLocation() + "/.elfinder-mkdir");
                    marker.putText("");
                    marker.delete();
                }
                // A fresh reference is taken after the write so its fileInfo reflects the entry as
                // it now exists.
                reply.put("added", List.of(fileInfo(ec.getResource().getLocationReference(created.getLocation()))));
            }
            case "rm" -> {
                List<String> removed = new ArrayList<>();
                // Only hashes whose delete call reported success are listed, so the client keeps
                // the entries that could not be removed.
                for (String hash : listParam("targets")) if (ref(hash).delete()) removed.add(hash);
                reply.put("removed", removed);
            }
            case "rename" -> {
                String name = stringParam("name");
                if (name == null || name.isEmpty() || name.contains("/") || name.contains("..")) { sendError("errRename"); return; }
                ResourceReference file = ref(target);
                String location = file.getLocation();
                // Keeps everything up to and including the last slash and replaces the final
                // segment, so the entry is renamed within its own directory.
                String newLocation = location.substring(0, location.lastIndexOf('/') + 1) + name;
                file.move(newLocation);
                reply.put("added", List.of(fileInfo(ec.getResource().getLocationReference(newLocation))));
                // The old hash is reported as removed and the new entry as added, because the hash
                // changes with the name.
                reply.put("removed", List.of(target));
            }
            case "size" -> {
                long total = 0;
                // Sizes of several targets are summed, with directories counted recursively.
                for (String hash : listParam("targets")) total += sizeOf(ref(hash));
                reply.put("size", total);
            }
            default -> { sendError("errUnknownCmd"); return; }
        }
        // Reached only by commands that did not already send an error or a file, so each request
        // gets exactly one response.
        ec.getWeb().sendJsonResponse(reply);
    }

    private void sendError(String error) { ec.getWeb().sendJsonResponse(Map.of("error", error)); }
}
