/*
 * Groups a check's category summaries: accessibility, policy and seov2 map strings to integers,
 * while dci and quality_assurance use their own summary types.
 */
package com.cytevik.aem.plugin.contentcheck;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

@ToString
public class ContentCheckSummary {
		@Getter
		private Map<String, Integer> accessibility;
		@Getter
		private DciCheckSummary dci;
		@Getter
		private Map<String, Integer> policy;
		@Getter
		private QualityAssuranceCheckSummary quality_assurance;
		@Getter
		private Map<String, Integer> seov2;
}
