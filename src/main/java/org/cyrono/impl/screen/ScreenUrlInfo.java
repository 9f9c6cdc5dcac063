/*
 * Resolves a list of path names against a root screen in the constructor, walking subscreens items
 * from screen to screen, and keeps the result in lists that the getters expose. A name that is
 * neither a subscreen nor a transition ends the walk, and it and all later names become extra
 * path. A path that ends exactly on a screen follows default subscreens down. ScreenRenderImpl
 * uses the result for actions, widgets, permission and menus, and UrlInstance pairs one with a
 * link path and URL.
 */
package org.cyrono.impl.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen path resolved from a root screen: the screens it passes through (path names of subscreens, then the
 * default subscreens when the path ends at a screen that has some), an optional transition of the last screen,
 * and the remaining names as extra path.
 */
public class ScreenUrlInfo {
    protected final ScreenDefinition rootScreenDef;
    protected final List<String> fullPathNameList = new ArrayList<>();
    protected final List<String> extraPathNameList = new ArrayList<>();
    /**
     * Always starts with the root, so it is never empty and getTargetScreen always has a screen to
     * return.
     */
    protected final List<ScreenDefinition> screenPathDefList = new ArrayList<>();
    protected String targetTransitionName;
    /** menu-image and menu-image-type of the target screen. */
    public final String menuImage;
    public final String menuImageType;

    /**
     * Example: the root has subscreen apps (screen A) and A has transition save. [apps, save, 12]
     * gives screens [root, A], transition save and extra path [12].
     */
    public ScreenUrlInfo(ScreenFacadeImpl sfi, ScreenDefinition rootScreenDef, List<String> pathNameList) {
        this.rootScreenDef = rootScreenDef;
        ScreenDefinition cur = rootScreenDef;
        screenPathDefList.add(cur);
        int i = 0;
        for (; i < pathNameList.size(); i++) {
            String name = pathNameList.get(i);
            ScreenDefinition.SubscreensItem item = cur.getSubscreensItem(name);
            if (item != null) {
                cur = sfi.getScreenDefinition(item.location);
                screenPathDefList.add(cur);
                fullPathNameList.add(name);
                continue;
            }
            // A name that matches a transition is consumed (i++) so it is not counted as extra
            // path; the walk ends either way.
            if (cur.getTransition(name) != null) {
                targetTransitionName = name;
                fullPathNameList.add(name);
                i++;
            }
            break;
        }
        for (; i < pathNameList.size(); i++) {
            extraPathNameList.add(pathNameList.get(i));
            fullPathNameList.add(pathNameList.get(i));
        }
        // Defaults are followed only when the path ended on a screen. Example: [apps] with A
        // defaulting to dash gives [root, A, Dash] and names [apps, dash].
        if (targetTransitionName == null && extraPathNameList.isEmpty()) {
            ScreenDefinition.SubscreensItem defaultItem;
            while ((defaultItem = cur.getDefaultSubscreensItem()) != null) {
                cur = sfi.getScreenDefinition(defaultItem.location);
                screenPathDefList.add(cur);
                fullPathNameList.add(defaultItem.name);
            }
        }
        // The menu image is read from the final screen, default subscreens included.
        menuImage = cur.getScreenNode().attribute("menu-image");
        menuImageType = cur.getScreenNode().attribute("menu-image-type");
    }

    /** The path names resolved (screens and transition) followed by the extra path names. */
    public List<String> getFullPathNameList() { return Collections.unmodifiableList(fullPathNameList); }

    /** The path names after the last screen (and its transition, if any). */
    public List<String> getExtraPathNameList() { return Collections.unmodifiableList(extraPathNameList); }

    /** The path names of the screens only, without transition and extra path. */
    public List<String> getScreenPathNameList() { return fullPathNameList.subList(0, screenPathDefList.size() - 1); }

    /** The root screen first, then each screen of the path. */
    public List<ScreenDefinition> getScreenPathDefList() { return Collections.unmodifiableList(screenPathDefList); }

    public ScreenDefinition getTargetScreen() { return screenPathDefList.get(screenPathDefList.size() - 1); }

    public String getTargetTransitionName() { return targetTransitionName; }

    /** True when no screen of the path requires authentication or a user is logged in. */
    public boolean isPermitted(String userId) {
        // Any non-empty user id passes without looking at the screens.
        if (userId != null && !userId.isEmpty()) return true;
        for (ScreenDefinition sd : screenPathDefList) if (sd.isRequireAuthentication()) return false;
        return true;
    }

    /** A URL of a screen path: the path from the root and the URL with the render's base link URL. */
    public static class UrlInstance {
        public final ScreenUrlInfo sui;
        public final String path;
        public final String url;
        protected final String userId;

        /**
         * The user id is captured when the instance is built, so isPermitted answers for that user
         * even if it is called later.
         */
        UrlInstance(ScreenUrlInfo sui, String path, String url, String userId) {
            this.sui = sui;
            this.path = path;
            this.url = url;
            this.userId = userId;
        }

        public String getUrl() { return url; }
        public String getPath() { return path; }
        public ScreenUrlInfo getSui() { return sui; }
        public Boolean isPermitted() { return sui.isPermitted(userId); }
    }
}
