/*
 * Checks how a content check entry, built from a resource in a mock AEM repository, reads its
 * operand and threshold and decides whether a value fails. Each test builds entries with the
 * helper below and then feeds values to isFailingValue or reads back the threshold, the text value
 * and the last result value.
 */
package com.cytevik.aem.plugin.contentcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class ContentCheckConfigEntryTest {

    private final AemContext context = new AemContext();

    /**
     * The nanoTime suffix gives each entry its own resource path, so several entries can be
     * created in one test without sharing a path.
     */
    private ContentCheckConfigEntry entry(final String operand, final String threshold) {
        return new ContentCheckConfigEntry(context.create().resource("/entry" + System.nanoTime(),
                "jsonPath", "$.summary.qa.links", "operand", operand, "threshold", threshold));
    }

    @Test
    void eachOperandFailsOnTheOtherSideOfItsThreshold() {
        assertFalse(entry(">=", "10").isFailingValue(10L));
        assertTrue(entry(">=", "10").isFailingValue(9L));
        assertFalse(entry("==", "3").isFailingValue(3L));
        assertTrue(entry("==", "3").isFailingValue(4L));
        assertFalse(entry("<=", "3").isFailingValue(3L));
        assertTrue(entry("<=", "3").isFailingValue(4L));
        assertFalse(entry("<", "3").isFailingValue(2L));
        assertTrue(entry("<", "3").isFailingValue(3L));
        assertFalse(entry(">", "3").isFailingValue(4L));
        assertTrue(entry(">", "3").isFailingValue(3L));
        assertTrue(entry("?", "3").isFailingValue(3L));
    }

    @Test
    void numbersAreComparedAsLongAndRemembered() {
        final ContentCheckConfigEntry entry = entry("<", "3");
        // The double 2.9 is stored as the long 2, and 2 < 3 passes. The numeric threshold comes
        // back as 3L, and no text value is kept for it.
        assertFalse(entry.isFailingValue((Object) 2.9d));
        assertEquals(2L, entry.getResultValue());
        assertEquals(3L, entry.getThreshold());
        assertNull(entry.getValue());
    }

    @Test
    void booleanThresholdsCompareWithTheTextValue() {
        final ContentCheckConfigEntry expectsTrue = entry("==", "true");
        // A threshold that is not a number is kept as text. A Boolean value is compared with that
        // text, and a plain String value such as "text" is not reported as failing.
        assertEquals("true", expectsTrue.getValue());
        assertFalse(expectsTrue.isFailingValue((Object) Boolean.TRUE));
        assertTrue(expectsTrue.isFailingValue((Object) Boolean.FALSE));
        assertFalse(entry("==", "false").isFailingValue((Object) Boolean.FALSE));
        assertFalse(expectsTrue.isFailingValue((Object) "text"));
    }

    @Test
    void blankPropertiesAreRejected() {
        // A threshold of only whitespace is rejected, and so is a resource that has no operand
        // property at all.
        assertThrows(IllegalArgumentException.class, () -> entry("<", " "));
        assertThrows(IllegalArgumentException.class, () -> new ContentCheckConfigEntry(
                context.create().resource("/blank", "jsonPath", "$.a", "threshold", "1")));
    }
}
