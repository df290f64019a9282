/*
 * Holds per-category counts of quality-assurance findings and a readability result, read through
 * lombok-generated getters and printed by lombok's toString.
 */
package com.cytevik.aem.plugin.contentcheck;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class QualityAssuranceCheckSummary {

    private int email_addresses;
    private int languages;
    private int link_texts;
    private int links;
    private int meta_tags;
    private int misspellings;
    private int personal_id_numbers;
    private int phone_numbers;
    private int potential_misspellings;
    private int trademarks;

    private Readability readability;

    @ToString
    class Readability {
        @Getter
        private String bucket;
        @Getter
        private int rank;
    }
}
