package com.cytevik.aem.plugin.contentcheck;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

/**
 * Represents one entry of check-list in ContentCheckRequestPanel
 */
@Slf4j
@Getter
@ToString
public class ContentCheckConfigEntry {
    @Setter
    private String jsonPath;
    /**
     * Stores the operand symbol which should be used to compare result this.value(threshold)
     * like "<" or "<=" or "==" etc..
     */
    @Setter
    private String operand;
    @Setter
    private long threshold;
    /**
     * Set only for non-numeric thresholds such as "true"; numeric thresholds go to threshold and
     * leave this null.
     */
    private String value;
    /**
     * Holds the last value passed to isFailingValue; unsupported types leave it unchanged.
     */
    private Object resultValue;

    public ContentCheckConfigEntry() {
    }

    /**
     * Constructs a check item from Sling resource representing resource, which creates user in content-check panel
     * @param entryResource resource holding the entry properties
     */
    public ContentCheckConfigEntry(Resource entryResource) {
        ValueMap valueMap = entryResource.getValueMap();

        // NOTE: default values to prevent exceptions:
        this.jsonPath = valueMap.get("jsonPath", "");
        this.operand = valueMap.get("operand", "");
        final String thresholdProperty = valueMap.get("threshold", "");

        // A missing or blank property makes the constructor throw, despite the defaults above.
        Validate.notBlank(jsonPath);
        Validate.notBlank(operand);
        Validate.notBlank(thresholdProperty);

        // isParsable accepts signed and decimal numbers such as "-5" or "1.5". The threshold is
        // truncated to long like the results are, and a value beyond the long range is clamped.
        if (!NumberUtils.isParsable(thresholdProperty)) {
            this.value = thresholdProperty;
        } else {
            this.threshold = (long) Double.parseDouble(thresholdProperty);
        }
    }

    /**
     * Checks if the value is failing
     * @param result - actual value to check if passing
     * @return true, when result doesn't satisfy a rule
     */
    public boolean isFailingValue(long result) {
        this.resultValue = result;
        boolean isFailing;

        // The operand names the passing condition and each case flags its negation, e.g. ">=" with
        // threshold 10 fails for 9.
        switch (operand) {
            case ">=":
                isFailing = result < threshold;
                break;
            case "==":
                isFailing = result != threshold;
                break;
            case "<=":
                isFailing = result > threshold;
                break;
            case "<":
                isFailing = result >= threshold;
                break;
            case ">":
                isFailing = result <= threshold;
                break;
            // Any other operand, including one with stray spaces, behaves like "<".
            default:
                isFailing = result >= threshold;
                break;
        }

        log.debug("Checked numeric, this.val = {}, result = {}, threshold =  {}, isFailing = {}",
                threshold, result, operand, isFailing);
        return isFailing;
    }

    /**
     * Checks if the value is failing
     * @param obj - actual value to check if passing
     * @return true, when result doesn't satisfy a rule
     */
    public boolean isFailingValue(Object obj) {
        boolean isFailing = false;

        // Numbers are truncated to long first, so 2.9 compares as 2.
        if (obj instanceof Number) {
            return isFailingValue(((Number) obj).longValue());
        } else  if (obj instanceof Boolean) {
            this.resultValue = obj;
            // Boolean.valueOf is true only for "true" in any case, so a null or other value
            // expects false.
            isFailing = !Boolean.valueOf(this.value).equals(obj);
            log.debug("Checked boolean, this.val =  {}, obj = {}", this.value, obj);
        } else {
            // Unsupported types never fail; a null obj throws NullPointerException here.
            log.debug("Unsupported type: {}={} this: {}", obj.getClass(), obj, this.toString());
        }

        return isFailing;
    }

}
