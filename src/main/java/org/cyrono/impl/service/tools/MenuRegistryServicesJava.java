/*
 * Builds a menu tree from an XML registry resource and serves it through four static service entry
 * points. loadMenuRegistry parses menu-category and menu-item nodes into ordered maps. It caches
 * the unfiltered tree in the MenuRegistry cache, keyed by path and locale, and filters items by
 * the current user's permissions on every return. getMenuData and checkMenuHealth call the load
 * MenuRegistry service and read the menuCategories, success and message keys of its result,
 * reshaping or checking them. clearMenuCache empties that shared cache, so the next load parses
 * the file again. When the registry is missing or loading throws, a built-in two-item menu is
 * returned instead.
 */
package org.cyrono.impl.service.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.cyrono.context.ExecutionContext;
import org.cyrono.resource.ResourceReference;
import org.cyrono.util.MNode;

/**
 * Covers the casts of cache hits and list entries to Map<String, Object>, which the runtime does
 * not check against the type arguments.
 */
@SuppressWarnings("unchecked")
public final class MenuRegistryServicesJava {
    /**
     * Only static methods; no instances are created.
     */
    private MenuRegistryServicesJava() {
    }

    public static Map<String, Object> loadMenuRegistry(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String path = text(c.get("registryPath"), "component://webroot/config/menu-registry-schema.xml");
        String locale = text(c.get("locale"), "zh_CN");
        // Only an explicit Boolean.FALSE turns caching off; an absent value, null or the string
        // "false" all leave it on.
        boolean useCache = !Boolean.FALSE.equals(c.get("useCache"));
        String key = "MenuRegistry:" + path + ":" + locale;
        try {
            Cache<Object, Object> cache = cache(ec);
            if (useCache && cache != null) {
                Object hit = cache.get(key);
                if (hit != null) {
                    // The cached tree still holds every visible item, so filtering per call lets
                    // one entry serve users with different permissions.
                    return result(permitted((List<Map<String, Object>>) hit, ec), true, "Menu registry loaded from cache");
                }
            }
            ResourceReference ref = ec.getResource().getLocationReference(path);
            // If the reference cannot report existence, parsing goes ahead and any failure falls
            // through to the catch block.
            if (ref == null || (ref.supportsExists() && !ref.getExists())) {
                // This fallback is neither cached nor passed through permitted; its items carry
                // empty permissions anyway.
                List<Map<String, Object>> fallback = defaultMenus();
                return result(fallback, true, "Using default menu structure (registry file not found)");
            }
            MNode root = MNode.parse(ref);
            List<Map<String, Object>> categories = new ArrayList<>();
            // A null root yields an empty category list, which is still cached and reported as a
            // success.
            if (root != null) {
                for (MNode category : root.children("menu-category")) {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("id", text(category.attribute("id"), ""));
                    data.put("title", localized(category.attribute("title"), locale, root));
                    // A missing or unparsable order becomes 999, which sorts such entries after
                    // numbered ones.
                    data.put("order", integer(category.attribute("order"), 999));
                    data.put("parent", text(category.attribute("parent"), ""));
                    List<Map<String, Object>> items = new ArrayList<>();
                    for (MNode item : category.children("menu-item")) {
                        String permission = text(item.attribute("permission"), "");
                        // Items whose visible attribute is "false" in any letter case are dropped
                        // before caching, so no user ever sees them.
                        if ("false".equalsIgnoreCase(text(item.attribute("visible"), ""))) {
                            continue;
                        }
                        Map<String, Object> itemData = new LinkedHashMap<>();
                        itemData.put("id", text(item.attribute("id"), ""));
                        itemData.put("title", localized(item.attribute("title"), locale, root));
                        itemData.put("icon", text(item.attribute("icon"), ""));
                        itemData.put("url", text(item.attribute("url"), ""));
                        itemData.put("order", integer(item.attribute("order"), 999));
                        itemData.put("component", text(item.attribute("component"), ""));
                        itemData.put("description", localized(item.attribute("description"), locale, root));
                        itemData.put("permission", permission);
                        items.add(itemData);
                    }
                    // List.sort is stable: orders "2", "", "x", "1" become 2, 999, 999, 1 and sort
                    // to 1, 2, 999, 999, with the two 999 items keeping their document order.
                    items.sort(Comparator.comparingInt(x -> (Integer) x.get("order")));
                    data.put("items", items);
                    categories.add(data);
                }
            }
            categories.sort(Comparator.comparingInt(x -> (Integer) x.get("order")));
            if (useCache && cache != null) {
                // The tree is stored before permission filtering; permitted builds new category
                // maps, so the cached lists are not modified by the filter.
                cache.put(key, categories);
            }
            return result(permitted(categories, ec), true, "Menu registry loaded successfully");
        } catch (Exception e) {
            // Any failure, including a parse error or a bad cast in permitted, ends here and
            // returns the default menus with success false.
            ec.getLogger().error("Error loading menu registry: " + e.getMessage(), e);
            return result(defaultMenus(), false, "Error loading menu registry, using fallback: " + e.getMessage());
        }
    }

    public static Map<String, Object> getMenuData(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        try {
            // Goes through the service layer rather than calling a method directly; only the
            // menuCategories entry of the result is used.
            Map<String, Object> loaded = ec.getService().sync().name("load", "MenuRegistry").call();
            List<?> categories = loaded.get("menuCategories") instanceof List<?> l ? l : List.of();
            String categoryId = text(c.get("categoryId"), "");
            String parentId = text(c.get("parentId"), "");
            boolean flatten = Boolean.TRUE.equals(c.get("flatten"));
            boolean includePermissions = !Boolean.FALSE.equals(c.get("includePermissions"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object raw : categories) {
                if (!(raw instanceof Map<?, ?> category)) continue;
                // An empty categoryId means no category filter; otherwise only categories whose id
                // string matches exactly are kept.
                if (!categoryId.isEmpty() && !categoryId.equals(text(category.get("id"), ""))) continue;
                // parentId is ignored when flattening, so a flat list spans every category that
                // passed the id filter.
                if (!flatten && !parentId.isEmpty() && !parentId.equals(text(category.get("parent"), ""))) continue;
                List<?> items = category.get("items") instanceof List<?> l ? l : List.of();
                // Flat rows lose the category wrapper and the item id and permission; icon is
                // renamed to image with imageType "icon".
                if (flatten) {
                    for (Object rawItem : items) {
                        if (!(rawItem instanceof Map<?, ?> item)) continue;
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("title", item.get("title"));
                        row.put("url", item.get("url"));
                        row.put("image", item.get("icon"));
                        row.put("imageType", "icon");
                        row.put("component", item.get("component"));
                        row.put("description", item.get("description"));
                        out.add(row);
                    }
                } else {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", category.get("id"));
                    row.put("title", category.get("title"));
                    row.put("type", "category");
                    List<Map<String, Object>> mapped = new ArrayList<>();
                    for (Object rawItem : items) {
                        if (!(rawItem instanceof Map<?, ?> item)) continue;
                        Map<String, Object> mappedItem = new LinkedHashMap<>();
                        mappedItem.put("id", item.get("id"));
                        mappedItem.put("title", item.get("title"));
                        mappedItem.put("url", item.get("url"));
                        mappedItem.put("image", item.get("icon"));
                        mappedItem.put("imageType", "icon");
                        mappedItem.put("component", item.get("component"));
                        mappedItem.put("description", item.get("description"));
                        // Setting includePermissions to Boolean.FALSE keeps the key but sets it to
                        // null; any other value copies the permission through.
                        mappedItem.put("permission", includePermissions ? item.get("permission") : null);
                        mapped.add(mappedItem);
                    }
                    row.put("items", mapped);
                    out.add(row);
                }
            }
            // Map.of gives an immutable result; the values here are never null, which Map.of would
            // reject.
            return Map.of("menuData", out, "success", Boolean.TRUE);
        } catch (Exception e) {
            ec.getLogger().error("Error getting menu data: " + e.getMessage(), e);
            return Map.of("menuData", List.of(), "success", Boolean.FALSE);
        }
    }

    public static Map<String, Object> checkMenuHealth(ExecutionContext ec) {
        List<String> issues = new ArrayList<>();
        List<String> recommendations = new ArrayList<>();
        boolean healthy = true;
        try {
            Map<String, Object> loaded = ec.getService().sync().name("load", "MenuRegistry").call();
            // A failed load still yields menuCategories, as the result maps above do, so the
            // checks below run on the fallback menu.
            if (!Boolean.TRUE.equals(loaded.get("success"))) {
                issues.add("菜单注册表加载失败: " + loaded.get("message"));
                healthy = false;
            }
            List<?> categories = loaded.get("menuCategories") instanceof List<?> l ? l : List.of();
            if (categories.isEmpty()) {
                issues.add("未发现任何菜单类别");
                healthy = false;
            }
            boolean hasPermission = false;
            for (Object raw : categories) {
                if (!(raw instanceof Map<?, ?> category)) continue;
                String id = text(category.get("id"), "");
                // Missing titles, URLs or items add issues but leave healthy true; only a failed
                // load, an empty category list or an exception flips it.
                if (text(category.get("title"), "").isEmpty()) issues.add("菜单类别 '" + id + "' 缺少标题");
                List<?> items = category.get("items") instanceof List<?> l ? l : List.of();
                if (items.isEmpty()) {
                    issues.add("菜单类别 '" + id + "' 无菜单项");
                    recommendations.add("为类别 '" + id + "' 添加至少一个菜单项");
                }
                for (Object rawItem : items) {
                    if (!(rawItem instanceof Map<?, ?> item)) continue;
                    String itemId = text(item.get("id"), "");
                    if (text(item.get("title"), "").isEmpty()) issues.add("菜单项 '" + itemId + "' 缺少标题");
                    if (text(item.get("url"), "").isEmpty()) issues.add("菜单项 '" + itemId + "' 缺少URL");
                    if (text(item.get("icon"), "").isEmpty()) recommendations.add("为菜单项 '" + itemId + "' 添加图标");
                    // A single item with a non-empty permission anywhere in the tree is enough to
                    // suppress the permission recommendation.
                    if (!text(item.get("permission"), "").isEmpty()) hasPermission = true;
                }
            }
            if (!hasPermission) recommendations.add("考虑为敏感菜单项添加权限控制");
            // A second load for en_US; success only adds a recommendation and does not check that
            // translations exist.
            Map<String, Object> en = ec.getService().sync().name("load", "MenuRegistry").parameters(Map.of("locale", "en_US")).call();
            if (Boolean.TRUE.equals(en.get("success"))) recommendations.add("菜单系统支持国际化");
        } catch (Exception e) {
            issues.add("健康检查执行异常: " + e.getMessage());
            healthy = false;
        }
        // When nothing was found, the issues list carries a single status message rather than
        // being empty.
        if (issues.isEmpty() && healthy) issues.add("菜单系统运行正常");
        return Map.of("healthy", healthy, "issues", issues, "recommendations", recommendations);
    }

    public static Map<String, Object> clearMenuCache(ExecutionContext ec) {
        try {
            Cache<Object, Object> cache = cache(ec);
            long count = 0;
            if (cache != null) {
                // Entries are counted by iterating before clear, since clear reports no count;
                // this clears every path and locale entry at once.
                for (Cache.Entry<Object, Object> ignored : cache) count++;
                cache.clear();
            }
            // If no cache exists the count stays 0 and the call still reports cleared true.
            ec.getLogger().info("Cleared " + count + " entries from cache: MenuRegistry");
            return Map.of("cleared", true, "message", "成功清理 " + count + " 个菜单缓存条目");
        } catch (Exception e) {
            ec.getLogger().error("Error clearing menu cache: " + e.getMessage(), e);
            return Map.of("cleared", false, "message", "缓存清理失败: " + e.getMessage());
        }
    }

    private static Cache<Object, Object> cache(ExecutionContext ec) {
        // Callers treat a null result as no cache, which skips both reading and storing.
        return ec.getCache().getCache("MenuRegistry");
    }

    /**
     * Copies each category map and replaces its items with a new filtered list; the item maps
     * themselves are shared with the input.
     */
    private static List<Map<String, Object>> permitted(List<Map<String, Object>> categories, ExecutionContext ec) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> category : categories) {
            Map<String, Object> copy = new LinkedHashMap<>(category);
            List<Map<String, Object>> items = new ArrayList<>();
            Object rawItems = category.get("items");
            if (rawItems instanceof List<?> list) {
                for (Object raw : list) {
                    // A non-map entry throws ClassCastException here, which loadMenuRegistry's
                    // catch turns into the default menu.
                    Map<String, Object> item = (Map<String, Object>) raw;
                    String permission = text(item.get("permission"), "");
                    // Items with no permission are shown to everyone; others need the current user
                    // to hold that permission.
                    if (permission.isEmpty() || ec.getUser().hasPermission(permission)) items.add(item);
                }
            }
            copy.put("items", items);
            out.add(copy);
        }
        return out;
    }

    private static String text(Object value, String fallback) {
        // Only null takes the fallback; an empty string or any other object is kept as its
        // String.valueOf text.
        return value == null ? fallback : String.valueOf(value);
    }

    private static int integer(String value, int fallback) {
        try {
            // Null, empty and non-numeric input all return the fallback, so "12" gives 12 while
            // "abc" gives the default.
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * LinkedHashMap keeps menuCategories, success and message in that order; mutable, unlike the
     * Map.of results elsewhere.
     */
    private static Map<String, Object> result(List<Map<String, Object>> menus, boolean success, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("menuCategories", menus);
        r.put("success", success);
        r.put("message", message);
        return r;
    }

    // zh_CN is the source language; other locales look up translations keyed by the original text
    private static String localized(String text, String locale, MNode root) {
        // Null or empty text, the zh_CN locale, or no root node return the text unchanged, with
        // null turned into "".
        if (text == null || text.isEmpty() || "zh_CN".equals(locale) || root == null) return text == null ? "" : text;
        for (MNode i18n : root.children("i18n")) {
            for (MNode localeNode : i18n.children("locale")) {
                if (!locale.equals(localeNode.attribute("code"))) continue;
                for (MNode tr : localeNode.children("translation")) {
                    // The first translation whose key matches wins across all i18n blocks; a
                    // translation with no value attribute falls back to the original text.
                    if (text.equals(tr.attribute("key"))) return text(tr.attribute("value"), text);
                }
            }
        }
        return text;
    }

    /**
     * Builds a single main-apps category whose two items both point to the application list URL
     * and need no permission.
     */
    private static List<Map<String, Object>> defaultMenus() {
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(item("home-fallback", "返回首页", "fa fa-home", "/qapps/AppList", 0, "安全返回主页", ""));
        items.add(item("app-list", "应用列表", "fa fa-th", "/qapps/AppList", 1, "返回主应用列表页面", ""));
        Map<String, Object> category = new LinkedHashMap<>();
        category.put("id", "main-apps");
        category.put("title", "主应用菜单");
        category.put("order", 1);
        category.put("parent", "");
        category.put("items", items);
        // Wrapped in an ArrayList so callers get a mutable list, matching the parsed path.
        return new ArrayList<>(List.of(category));
    }

    /**
     * Builds an item map with the same keys and order as parsed items, with component always
     * empty.
     */
    private static Map<String, Object> item(String id, String title, String icon, String url, int order, String description, String permission) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id); m.put("title", title); m.put("icon", icon); m.put("url", url);
        m.put("order", order); m.put("component", ""); m.put("description", description); m.put("permission", permission);
        return m;
    }
}
