/*
 * Filtering is a fixed chain of regex removals followed by escaping. Script and style blocks are
 * removed first, because the tag pattern alone would strip only their tags and leave the script
 * text behind.
 */
package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/** Makes user input safe for HTML: drops script/style blocks, comments and tags, escapes leftover '<' and '>'. */
public class HTMLInputFilter {
    private static final Pattern BLOCKS = Pattern.compile("(?is)<(script|style)\\b.*?</\\1\\s*>");
    private static final Pattern COMMENTS = Pattern.compile("(?s)<!--.*?-->");
    private static final Pattern TAGS = Pattern.compile("</?[a-zA-Z!?][^<>]*>");

    private final boolean escapeQuotes;

    public HTMLInputFilter(boolean escapeQuotes) {
        this.escapeQuotes = escapeQuotes;
    }

    public String filter(String input) {
        String s = BLOCKS.matcher(input).replaceAll("");
        s = COMMENTS.matcher(s).replaceAll("");
        s = TAGS.matcher(s).replaceAll("");
        // Ampersands are not escaped, so "a < b" becomes "a &lt; b" while "?a&b" passes unchanged.
        s = s.replace("<", "&lt;").replace(">", "&gt;");
        return escapeQuotes ? s.replace("\"", "&quot;") : s;
    }
}
