/*
 * Static service methods for wiki pages, each taking an ExecutionContext, reading its inputs from
 * the context map and writing its outputs back into that same map. Each method then returns either
 * a fresh map of a few named context keys, built by snapshot, or a map it builds itself. Several
 * methods change the lists they receive in place, so callers holding those lists see the change.
 * Page and attachment content is read, written and deleted through ResourceReference objects, and
 * page ids and category membership come from entity queries. The truth helper decides every "is it
 * set" test in one way, so empty strings, zero, empty collections and null all count as unset.
 */
package org.cyrono.impl.service;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.resource.ResourceReference;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.StringUtilities;

public final class WikiServicesJava {
    private WikiServicesJava() {}

    @SuppressWarnings("unchecked")
    public static Map<String, Object> buildWikiBreadcrumbs(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Object> breadcrumbNameList = new ArrayList<>();
        ctx.put("breadcrumbNameList", breadcrumbNameList);
        List<Object> breadcrumbMapList = new ArrayList<>();
        ctx.put("breadcrumbMapList", breadcrumbMapList);
        String parentPath = (String) ctx.get("parentPath");
        List<String> parentPathList = new ArrayList<>();
        for (String part : parentPath.split("/")) parentPathList.add(part);
        int listIndex = 0;
        for (String parentPathName : parentPathList) {
            if (!truth(parentPathName)) { continue; }
            String curPath = "";
            String curPathEncoded = "";
            for (int i = 0; i <= listIndex; i ++) {
                // The slash is added only once curPath is non-empty, so the joined path never
                // starts with a separator taken from the first element.
                if (truth(curPath)) { curPath += "/"; }
                curPath += parentPathList.get(i);
                if (truth(curPathEncoded)) { curPathEncoded += "/"; }
                curPathEncoded += StringUtilities.urlEncodeIfNeeded(parentPathList.get(i));
            }
            breadcrumbNameList.add(parentPathName);
            Map<String, Object> crumb = new LinkedHashMap<>();
            crumb.put("pageName", parentPathName);
            crumb.put("pagePath", curPath);
            crumb.put("encodedPagePath", curPathEncoded);
            breadcrumbMapList.add(crumb);
            ctx.put("breadcrumbNameList", breadcrumbNameList);
            ctx.put("breadcrumbMapList", breadcrumbMapList);
            listIndex ++;
        }
        return snapshot(ctx, "breadcrumbNameList", "breadcrumbMapList");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> addWikiPageAttachment(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        ResourceReference pageAttachmentRef = (ResourceReference) ctx.get("pageAttachmentRef");
        List<Object> attachmentList = (List<Object>) ctx.get("attachmentList");
        if (pageAttachmentRef.isFile()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("filename", pageAttachmentRef.getFileName());
            row.put("contentType", pageAttachmentRef.getContentType());
            row.put("lastModified", pageAttachmentRef.getLastModified());
            row.put("resourceReference", pageAttachmentRef);
            attachmentList.add(row);
            ctx.put("attachmentList", attachmentList);
        }
        return snapshot(ctx, "attachmentList");
    }

    /**
     * Streams the uploaded FileItem into attachmentReference. The reference itself is returned, so
     * callers keep the same location they passed in.
     */
    public static Map<String, Object> uploadWikiPageAttachment(ExecutionContext ec) throws Exception {
        Map<String, Object> ctx = ec.getContext();
        FileItem attachmentFile = (FileItem) ctx.get("attachmentFile");
        ResourceReference attachmentReference = (ResourceReference) ctx.get("attachmentReference");
        ec.getLogger().info("Uploading file " + ctx.get("filename") + " for page path " + ctx.get("pagePath") + " in space " + ctx.get("wikiSpaceId"));
        InputStream fileStream = attachmentFile.getInputStream();
        attachmentReference.putStream(fileStream);
        // Closes the upload stream after putStream has consumed it.
        fileStream.close();
        ctx.put("attachmentReference", attachmentReference);
        return snapshot(ctx, "attachmentReference");
    }

    /**
     * The location is logged before delete() so the message still names the removed resource. The
     * returned map is empty because snapshot is given no keys.
     */
    public static Map<String, Object> deleteWikiPageAttachment(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        ResourceReference attachmentReference = (ResourceReference) ctx.get("attachmentReference");
        ec.getLogger().info("Deleting file " + ctx.get("filename") + " for page path " + ctx.get("pagePath") + " in space " + ctx.get("wikiSpaceId") + " location " + attachmentReference.getLocation());
        attachmentReference.delete();
        return snapshot(ctx);
    }

    public static Map<String, Object> cleanWikiPageHtml(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        // Anything outside jsoup's relaxed safelist is removed from pageText before it is stored
        // back. The base URI passed is empty.
        String pageText = Jsoup.clean((String) ctx.get("pageText"), "", Safelist.relaxed(), ParameterInfo.outputSettings);
        ctx.put("pageText", pageText);
        return snapshot(ctx, "pageText");
    }

    /**
     * Writes pageText only when it differs from the stored text, using a null-safe comparison.
     * versionName is set only when the resource supports versions. updatedPage is set only on a
     * change, so an unchanged page returns neither key unless the context already held them.
     */
    public static Map<String, Object> updateWikiPageText(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        ResourceReference pageReference = (ResourceReference) ctx.get("pageReference");
        Object pageText = ctx.get("pageText");
        if (!groovyEquals(pageText, pageReference.getText())) {
            pageReference.putText(pageText == null ? null : pageText.toString());
            if (pageReference.supportsVersion()) {
                ResourceReference.Version current = pageReference.getCurrentVersion();
                ctx.put("versionName", current == null ? null : current.getVersionName());
            }
            ctx.put("updatedPage", true);
        }
        return snapshot(ctx, "versionName", "updatedPage");
    }

    /**
     * Encodes each path segment with URLEncoder's form encoding, so "My Page/Sub" becomes
     * "My+Page/Sub". A leading slash is lost: "/a" splits to "" and "a", the empty first piece
     * leaves the buffer at length 0, no separator is added, and the result is "a".
     */
    public static Map<String, Object> encodeWikiPagePath(ExecutionContext ec) throws Exception {
        Map<String, Object> ctx = ec.getContext();
        String pagePath = (String) ctx.get("pagePath");
        List<String> pathElementList = new ArrayList<>();
        for (String part : pagePath.split("/")) pathElementList.add(part);
        StringBuffer encodedPagePathSb = new StringBuffer();
        for (String pathElement : pathElementList) {
            if (encodedPagePathSb.length() > 0) encodedPagePathSb.append("/");
            encodedPagePathSb.append(URLEncoder.encode(pathElement, "UTF-8"));
        }
        String encodedPagePath = encodedPagePathSb.toString();
        ctx.put("encodedPagePath", encodedPagePath);
        return snapshot(ctx, "encodedPagePath");
    }

    /**
     * Copies the content of baseAttachOut's attachmentReference into attachOut's. Nothing is
     * copied unless both maps carry a reference, but both maps must be present, or the get calls
     * fail.
     */
    public static Map<String, Object> copyWikiAttachmentStream(ExecutionContext ec) throws Exception {
        Map<String, Object> ctx = ec.getContext();
        Map<String, Object> baseAttachOut = (Map<String, Object>) ctx.get("baseAttachOut");
        Map<String, Object> attachOut = (Map<String, Object>) ctx.get("attachOut");
        ResourceReference baseRef = (ResourceReference) baseAttachOut.get("attachmentReference");
        ResourceReference attachRef = (ResourceReference) attachOut.get("attachmentReference");
        if (baseRef != null && attachRef != null) {
            InputStream fileStream = baseRef.openStream();
            attachRef.putStream(fileStream);
            fileStream.close();
        }
        return snapshot(ctx);
    }

    public static Map<String, Object> deleteWikiAttachmentsDirectory(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        ResourceReference matchingDirRef = (ResourceReference) ctx.get("matchingDirRef");
        // Only the "_attachments" child is deleted, not matchingDirRef itself.
        matchingDirRef.getChild("_attachments").delete();
        return snapshot(ctx);
    }

    public static Map<String, Object> deleteMatchingWikiDirectory(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        ResourceReference matchingDirRef = (ResourceReference) ctx.get("matchingDirRef");
        // A failed delete is reported as a "danger" message instead of being thrown, so the caller
        // continues. The returned map is empty either way.
        try { matchingDirRef.delete(); }
        catch (Throwable t) { ec.getMessage().addMessage("Could not delete matching directory " + matchingDirRef.getLocation() + ": " + t.toString(), "danger"); }
        return snapshot(ctx);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> filterWikiSpacePagesByCurrentPath(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Map> allChildFileFlatList = (List<Map>) ctx.get("allChildFileFlatList");
        Object currentPagePath = ctx.get("currentPagePath");
        int allChildFileFlatSize = allChildFileFlatList.size();
        // after each remove get the same index so no incr
        for (int i = 0; i < allChildFileFlatSize; ) {
            Map allChildFileFlat = allChildFileFlatList.get(i);
            if (((String) allChildFileFlat.get("path")).startsWith((String) currentPagePath)) {
                allChildFileFlatList.remove(i); allChildFileFlatSize--;
            } else { i++; }
        }
        ctx.put("allChildFileFlatList", allChildFileFlatList);
        return snapshot(ctx, "allChildFileFlatList");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> filterWikiSpacePagesTree(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Map> rootChildResourceList = (List<Map>) ctx.get("rootChildResourceList");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("path", ctx.get("currentPagePath"));
        CollectionUtilities.filterMapList(rootChildResourceList, fields, true);
        ctx.put("rootChildResourceList", rootChildResourceList);
        return snapshot(ctx, "rootChildResourceList");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> filterWikiSpacePagesByCategory(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Map> allChildFileFlatList = (List<Map>) ctx.get("allChildFileFlatList");
        Object wikiSpaceId = ctx.get("wikiSpaceId");
        Object wikiPageCategoryId = ctx.get("wikiPageCategoryId");
        int allChildFileFlatSize = allChildFileFlatList.size();
        Map<String, Object> resultMap = null;
        // after each remove get the same index so no incr
        for (int i = 0; i < allChildFileFlatSize; ) {
            Map allChildFileFlat = allChildFileFlatList.get(i);
            if (truth(allChildFileFlat)) {
                Map<String, Object> parameters = new LinkedHashMap<>();
                parameters.put("wikiSpaceId", wikiSpaceId);
                parameters.put("pagePath", allChildFileFlat.get("path"));
                // With createIfMissing false, the lookup never creates pages, so paths without a
                // WikiPage record have no id and are removed.
                parameters.put("createIfMissing", false);
                resultMap = ec.getService().sync().name("org.cyrono.impl.WikiServices.get#WikiPageId").parameters(parameters).call();
                ctx.put("resultMap", resultMap);
                Object wikiPageId = resultMap.get("wikiPageId");
                Map<String, Object> memberFields = new LinkedHashMap<>();
                memberFields.put("wikiPageId", wikiPageId);
                memberFields.put("wikiPageCategoryId", wikiPageCategoryId);
                if (!truth(wikiPageId) || ec.getEntity().find("cyrono.resource.wiki.WikiPageCategoryMember").conditionDate(null, null, null).condition(memberFields).one() == null) {
                    allChildFileFlatList.remove(i); allChildFileFlatSize--;
                } else { i++; }
            } else { i++; }
        }
        // resultMap holds only the last lookup made; it stays null, and is not written, when no
        // entry was looked up.
        ctx.put("allChildFileFlatList", allChildFileFlatList); if (resultMap != null) ctx.put("resultMap", resultMap);
        return snapshot(ctx, "allChildFileFlatList", "resultMap");
    }

    /**
     * The id of the WikiPage of wikiSpaceId and pagePath; with createIfMissing a missing page is
     * created (a space that does not exist is an error).
     */
    public static Map<String, Object> getWikiPageId(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        EntityValue page = ec.getEntity().find("cyrono.resource.wiki.WikiPage").condition("wikiSpaceId", ctx.get("wikiSpaceId"))
                .condition("pagePath", ctx.get("pagePath")).one();
        // A page is created only when none exists, createIfMissing is true and pagePath is
        // non-empty. Otherwise a missing page gives a wikiPageId of null.
        if (page == null && truth(ctx.get("createIfMissing")) && truth(ctx.get("pagePath"))) {
            if (ec.getEntity().find("cyrono.resource.wiki.WikiSpace").condition("wikiSpaceId", ctx.get("wikiSpaceId")).one() == null) {
                ec.getMessage().addError("Wiki space " + ctx.get("wikiSpaceId") + " not found");
                // This early return carries no wikiPageId key at all, which differs from the null
                // value given when creation is not requested.
                return new LinkedHashMap<>();
            }
            page = ec.getEntity().makeValue("cyrono.resource.wiki.WikiPage");
            page.set("wikiSpaceId", ctx.get("wikiSpaceId"));
            page.set("pagePath", ctx.get("pagePath"));
            page.setSequencedIdPrimary();
            page.create();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("wikiPageId", page == null ? null : page.get("wikiPageId"));
        return out;
    }

    /**
     * The published version of a wiki page: versionName is the page's publishedVersionName and,
     * with getPageText, pageText is the text of the page resource (under the space's
     * rootPageLocation without its extension) when its current version is the published one; a
     * page without a published version gives its current text and version. A missing page gives
     * no text.
     */
    public static Map<String, Object> getPublishedWikiPageText(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Map<String, Object> out = new LinkedHashMap<>();
        EntityValue space = ec.getEntity().find("cyrono.resource.wiki.WikiSpace").condition("wikiSpaceId", ctx.get("wikiSpaceId")).one();
        EntityValue page = space == null ? null : ec.getEntity().find("cyrono.resource.wiki.WikiPage")
                .condition("wikiSpaceId", ctx.get("wikiSpaceId")).condition("pagePath", ctx.get("pagePath")).one();
        // A missing space leaves page null, so this test also covers the space. Without it,
        // space.get would fail. A space without rootPageLocation also gives an empty map.
        if (page == null || !truth(space.get("rootPageLocation"))) return out;
        String publishedVersion = (String) page.get("publishedVersionName");
        out.put("wikiPageId", page.get("wikiPageId"));
        out.put("versionName", publishedVersion);
        if (!truth(ctx.get("getPageText"))) return out;

        String root = (String) space.get("rootPageLocation");
        int slash = root.lastIndexOf('/'), dot = root.lastIndexOf('.');
        // The extension is stripped only when the last dot comes after the last slash. For
        // example, "wiki/Home.md" with pagePath "Intro" gives "wiki/Home/Intro", while
        // "wiki.v1/Home" keeps its dot and gives "wiki.v1/Home/Intro".
        String pageLocation = (dot > slash ? root.substring(0, dot) : root) + "/" + ctx.get("pagePath");
        ResourceReference pageReference = ec.getResource().getLocationReference(pageLocation);
        // Existence is checked only for resources that support it, and the others are read
        // directly.
        if (pageReference == null || (pageReference.supportsExists() && !pageReference.getExists())) return out;
        ResourceReference.Version current = pageReference.supportsVersion() ? pageReference.getCurrentVersion() : null;
        String currentVersion = current == null ? null : current.getVersionName();
        // When a version is published and the current version differs, no text is returned. The
        // returned versionName still names the published version. When the current version is
        // unknown, the text is returned.
        if (truth(publishedVersion) && currentVersion != null && !publishedVersion.equals(currentVersion)) return out;
        out.put("pageText", pageReference.getText());
        if (!truth(publishedVersion)) out.put("versionName", currentVersion);
        return out;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> buildUserSpaceWikiPageSimpleList(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Object> resultList = new ArrayList<>();
        ctx.put("resultList", resultList);
        Iterable<?> wikiPageAndUserList = (Iterable<?>) ctx.get("wikiPageAndUserList");
        if (wikiPageAndUserList != null) for (Object wikiPageAndUser : wikiPageAndUserList) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("wikiPageId", field(wikiPageAndUser, "wikiPageId"));
            row.put("pageLabel", field(wikiPageAndUser, "wikiSpaceId") + "/" + field(wikiPageAndUser, "pagePath"));
            resultList.add(row); ctx.put("resultList", resultList);
        }
        return snapshot(ctx, "resultList");
    }

    public static Map<String, Object> putWikiBlogSmallImage(ExecutionContext ec) throws Exception {
        Map<String, Object> ctx = ec.getContext();
        FileItem smallImage = (FileItem) ctx.get("smallImage");
        ResourceReference ref = (ResourceReference) ctx.get("ref");
        // The finally block closes the stream even when putStream throws. The closed stream itself
        // is what is returned under fileStream.
        InputStream fileStream = smallImage.getInputStream();
        try { ref.putStream(fileStream); }
        finally { fileStream.close(); }
        ctx.put("fileStream", fileStream);
        return snapshot(ctx, "fileStream");
    }

    /**
     * Null-safe equality: two nulls are equal, one null is unequal, and anything else uses
     * left.equals.
     */
    private static boolean groovyEquals(Object left, Object right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return left.equals(right);
    }

    @SuppressWarnings("unchecked")
    private static Object field(Object value, String name) {
        if (value instanceof Map) return ((Map<String, Object>) value).get(name);
        if (value instanceof EntityValue) return ((EntityValue) value).get(name);
        return null;
    }

    /**
     * Decides every "is set" test in this class. Null, false, "", numeric zero (0.0 included) and
     * empty maps or collections are false, and any other object is true. A plain Iterable that is
     * not a Collection is tested by asking a new iterator for a first element.
     */
    static boolean truth(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof CharSequence) return ((CharSequence) value).length() > 0;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof Map) return !((Map<?, ?>) value).isEmpty();
        if (value instanceof Iterable) {
            if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
            return ((Iterable<?>) value).iterator().hasNext();
        }
        return true;
    }

    /**
     * Copies only the listed keys that are present in the context, keeping the order given. A key
     * whose value is null is still copied, and an absent key is left out.
     */
    private static Map<String, Object> snapshot(Map<String, Object> ctx, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) if (ctx.containsKey(key)) out.put(key, ctx.get(key));
        return out;
    }
}
