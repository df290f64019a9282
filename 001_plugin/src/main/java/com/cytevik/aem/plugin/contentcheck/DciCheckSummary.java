/*
 * Holds a content-check summary as three score maps, for accessibility, QA and SEO, and an overall
 * total, which the class exposes read-only through getters, while lombok's @ToString prints all
 * four fields.
 */
package com.cytevik.aem.plugin.contentcheck;

import java.util.Map;

import lombok.ToString;

@ToString
public class DciCheckSummary {

    private Map<String, Double> accessibility;
    private Map<String, Double> qa;
    private Map<String, Double> seo;
    private double total;

    public Map<String, Double> getAccessibility() {
        return this.accessibility;
    }

    public Map<String, Double> getQa() {
        return this.qa;
    }

    public Map<String, Double> getSeo() {
        return this.seo;
    }

    public double getTotal() {
        return this.total;
    }
}
