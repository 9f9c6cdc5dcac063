/*
 * Builds, once in the constructor, an index of one screen XML node: its parameters, transitions,
 * subscreen items, forms, and the actions and widgets objects, all read through the getters
 * afterwards. Subscreens come first from a scan of a sibling directory and then from declared
 * subscreens-item nodes, so declared items win when names clash. The menu and default-item queries
 * work their answers out from that index on each call.
 */
package org.cyrono.impl.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.impl.actions.XmlAction;
import org.cyrono.resource.ResourceReference;
import org.cyrono.util.MNode;

/**
 * One screen read from an XML file with root {@code <screen>}: its parameters, subscreens (declared in
 * {@code <subscreens>} and the *.xml files of the directory named like the screen file), transitions,
 * actions, widgets and forms.
 */
public class ScreenDefinition {
    protected final ScreenFacadeImpl sfi;
    protected final MNode screenNode;
    protected final String location;
    /**
     * These maps keep XML order; a repeated name keeps its first position, but the last node with
     * that name wins.
     */
    protected final Map<String, MNode> parameterMap = new LinkedHashMap<>();
    protected final Map<String, SubscreensItem> subscreensByName = new LinkedHashMap<>();
    protected final Map<String, MNode> transitionByName = new LinkedHashMap<>();
    protected final Map<String, ScreenForm> formByName = new LinkedHashMap<>();
    protected final XmlAction actions;
    protected final ScreenWidgets widgets;

    public ScreenDefinition(ScreenFacadeImpl sfi, MNode screenNode, String location) {
        this.sfi = sfi;
        this.screenNode = screenNode;
        this.location = location;
        for (MNode parmNode : screenNode.children("parameter")) parameterMap.put(parmNode.attribute("name"), parmNode);
        for (MNode transNode : screenNode.children("transition")) transitionByName.put(transNode.attribute("name"), transNode);

        // subscreens by directory: Foo.xml has the screens Foo/*.xml
        if (location != null && location.endsWith(".xml")) {
            String dirLocation = location.substring(0, location.length() - 4);
            ResourceReference dirRef = sfi.ecfi.resourceFacade.getLocationReference(dirLocation);
            if (dirRef != null && dirRef.getExists() && dirRef.isDirectory()) {
                List<ResourceReference> entries = new ArrayList<>(dirRef.getDirectoryEntries());
                // Sorting by file name fixes the insertion order, and so the menu order of items
                // without menu-index, whatever order the resource lists its entries in.
                entries.sort((a, b) -> a.getFileName().compareTo(b.getFileName()));
                for (ResourceReference entry : entries) {
                    String fileName = entry.getFileName();
                    if (!entry.isFile() || !fileName.endsWith(".xml")) continue;
                    String name = fileName.substring(0, fileName.length() - 4);
                    // Directory items get no menu title, so the item falls back to its name; they
                    // are included in menus and have no menu-index.
                    subscreensByName.put(name, new SubscreensItem(name, dirLocation + "/" + fileName, null, true, null));
                }
            }
        }
        // declared subscreens add to or replace those of the directory
        MNode subscreensNode = screenNode.first("subscreens");
        // Running after the directory scan lets a declared item replace a directory item of the
        // same name; LinkedHashMap.put keeps the replaced item's position, so the item only moves
        // in the menu if menu-index is set.
        if (subscreensNode != null) for (MNode itemNode : subscreensNode.children("subscreens-item")) {
            String name = itemNode.attribute("name");
            subscreensByName.put(name, new SubscreensItem(name, itemNode.attribute("location"), itemNode.attribute("menu-title"),
                    !"false".equals(itemNode.attribute("menu-include")), itemNode.attribute("menu-index")));
        }

        MNode actionsNode = screenNode.first("actions");
        // Actions and widgets stay null when their element is absent, so callers must null-check
        // getActions and getWidgets.
        actions = actionsNode == null ? null : new XmlAction(sfi.ecfi, actionsNode, location + ".actions");
        MNode widgetsNode = screenNode.first("widgets");
        widgets = widgetsNode == null ? null : new ScreenWidgets(widgetsNode, location + ".widgets");
        // Forms are looked for only under the widgets element.
        if (widgetsNode != null) collectForms(widgetsNode);
    }

    /**
     * Walks depth-first. A form-single or form-list is registered and its own subtree is not
     * searched; every other element is descended into. A later form with the same name replaces
     * the earlier one.
     */
    private void collectForms(MNode node) {
        for (MNode child : node.getChildren()) {
            if ("form-single".equals(child.getName()) || "form-list".equals(child.getName())) {
                formByName.put(child.attribute("name"), new ScreenForm(sfi, child, location));
            } else {
                collectForms(child);
            }
        }
    }

    public String getLocation() { return location; }
    public MNode getScreenNode() { return screenNode; }

    /** The declared screen parameters by name; an empty map when the screen takes none. */
    public Map<String, MNode> getParameterMap() { return parameterMap; }

    public SubscreensItem getSubscreensItem(String name) { return subscreensByName.get(name); }

    /** The subscreens shown in menus, ordered by menu-index (when given) and then as declared. */
    public List<SubscreensItem> getMenuSubscreensItems() {
        List<SubscreensItem> items = new ArrayList<>();
        for (SubscreensItem item : subscreensByName.values()) if (item.menuInclude) items.add(item);
        // List.sort is stable, so items with equal or missing menu-index keep map order. A missing
        // index sorts as Integer.MAX_VALUE, after every numbered item. Example: A (none), B (2), C
        // (1) gives C, B, A.
        items.sort((a, b) -> Integer.compare(a.menuIndex == null ? Integer.MAX_VALUE : a.menuIndex,
                b.menuIndex == null ? Integer.MAX_VALUE : b.menuIndex));
        return items;
    }

    /** The item named by subscreens@default-item, else the first menu item; null when there are no subscreens. */
    public SubscreensItem getDefaultSubscreensItem() {
        MNode subscreensNode = screenNode.first("subscreens");
        String defaultName = subscreensNode == null ? null : subscreensNode.attribute("default-item");
        // The default-item lookup ignores menu-include, so a hidden item can still be the default.
        // An unknown name falls through to the first menu item, and the result is null when no
        // item is menu-included.
        if (defaultName != null && subscreensByName.containsKey(defaultName)) return subscreensByName.get(defaultName);
        List<SubscreensItem> items = getMenuSubscreensItems();
        return items.isEmpty() ? null : items.get(0);
    }

    public MNode getTransition(String name) { return transitionByName.get(name); }

    public ScreenForm getForm(String formName) { return formByName.get(formName); }

    public XmlAction getActions() { return actions; }
    public ScreenWidgets getWidgets() { return widgets; }

    public boolean isStandalone() { return "true".equals(screenNode.attribute("standalone")); }

    /** False when screen@require-authentication is "false" or "anonymous-all". */
    public boolean isRequireAuthentication() {
        String reqAuth = screenNode.attribute("require-authentication");
        // A missing attribute means authentication is required.
        return !"false".equals(reqAuth) && !"anonymous-all".equals(reqAuth);
    }

    public String getDefaultMenuTitle() { return screenNode.attribute("default-menu-title"); }

    @Override
    public String toString() { return location; }

    /** A subscreen of a screen: its path name, the location of its screen file and its menu title. */
    public static class SubscreensItem {
        public final String name;
        public final String location;
        public final String menuTitle;
        public final boolean menuInclude;
        public final Integer menuIndex;

        SubscreensItem(String name, String location, String menuTitle, boolean menuInclude, String menuIndex) {
            this.name = name;
            this.location = location;
            // An absent or empty menu-title falls back to the subscreen name.
            this.menuTitle = menuTitle == null || menuTitle.isEmpty() ? name : menuTitle;
            this.menuInclude = menuInclude;
            // Integer.valueOf throws NumberFormatException for a non-numeric menu-index, and that
            // makes the whole screen constructor fail.
            this.menuIndex = menuIndex == null || menuIndex.isEmpty() ? null : Integer.valueOf(menuIndex);
        }
    }
}
