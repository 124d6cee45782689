/*
 * Renders files from templates by literal text substitution, as a Callable task. For each item
 * path it reads the template file that urlMap names for it and applies every entry of patterns as
 * a plain replacement. It then writes the UTF-8 result to the item path, creating parent folders.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.logging.Logger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Writes each item from its template (urlMap: item -> template) with the patterns replaced. */
public class URLUpdaterCallable implements Callable<Void> {

    private final List<String> items;
    private final Map<String, String> urlMap;
    private final Map<String, String> patterns;
    private final Logger logger;

    public URLUpdaterCallable(List<String> items, Map<String, String> urlMap, Map<String, String> patterns, Logger logger) {
        this.items = items;
        this.urlMap = urlMap;
        this.patterns = patterns;
        this.logger = logger;
    }

    @Override
    public Void call() throws Exception {
        for (String item : items) {
            Path template = Paths.get(urlMap.get(item));
            // A missing template is logged at debug and skipped, so the remaining items are still
            // written.
            if (!Files.isRegularFile(template)) {
                logger.debug("No template for " + item);
                continue;
            }
            String text = new String(Files.readAllBytes(template), StandardCharsets.UTF_8);
            // Replacements run in the map's iteration order and each works on the previous output,
            // so overlapping patterns depend on that order.
            for (Map.Entry<String, String> p : patterns.entrySet()) {
                text = text.replace(p.getKey(), p.getValue());
            }
            Path target = Paths.get(item);
            Files.createDirectories(target.getParent());
            Files.write(target, text.getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }
}
