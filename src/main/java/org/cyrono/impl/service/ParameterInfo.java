/*
 * Holds the declared settings of one service parameter. They are read once when a service
 * definition is built, then consulted on every call by the conversion and validation pass.
 * Children nest recursively, so Map and List parameters are checked field by field, and the shared
 * output settings keep HTML cleaning from reformatting text.
 */
package org.cyrono.impl.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.nodes.Document;

/**
 * One in or out parameter of a service definition, plus settings shared by service parameter handling.
 */
public class ParameterInfo {
    /**
     * Key of the parameter both in the call's parameter map and in its parent's children map.
     */
    final String name;
    /** Simple Java type name: String, Integer, Long, BigDecimal, Double, Boolean, Timestamp, Date, Time, Map, List, Object. */
    final String type;
    final boolean required;
    final String defaultValue;
    /** none (the default), safe or any. */
    final String allowHtml;
    /** Nested parameters: the fields of a Map, or for a List the entry parameter whose nested parameters type each Map in it. */
    final Map<String, ParameterInfo> children = new LinkedHashMap<>();

    ParameterInfo(String name, String type, boolean required, String defaultValue, String allowHtml) {
        this.name = name;
        this.type = type;
        this.required = required;
        this.defaultValue = defaultValue;
        this.allowHtml = allowHtml;
    }

    /** Output settings for cleaning HTML parameters: the cleaned HTML is not reformatted. */
    static final Document.OutputSettings outputSettings = new Document.OutputSettings().prettyPrint(false);
}
