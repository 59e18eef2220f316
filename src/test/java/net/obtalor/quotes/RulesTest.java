/*
 * Plain JUnit tests, run without the Android runtime, of StringUtils and ImagePicker. Blank covers
 * null and whitespace-only text, and equalsIgnoreCase trims both sides but never matches two
 * blanks or two nulls. nextUniqueIndex must give every index below its bound once before starting
 * a new round, and 15 calls to nextUniqueImage must give 15 different images.
 */
package net.obtalor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The string and picking rules that the quote screen rests on. */
public class RulesTest {

    @Test
    public void blankMeansNullEmptyOrWhitespace() {
        assertTrue(StringUtils.isBlank(null));
        assertTrue(StringUtils.isBlank(" \t"));
        assertTrue(StringUtils.isNotBlank(" x "));
    }

    @Test
    public void equalsIgnoreCaseTrimsAndNeverMatchesBlanks() {
        assertTrue(StringUtils.equalsIgnoreCase("next", " NEXT "));
        assertFalse(StringUtils.equalsIgnoreCase("next", "start"));
        assertFalse(StringUtils.equalsIgnoreCase(" ", " "));
        assertFalse(StringUtils.equalsIgnoreCase(null, null));
    }

    @Test
    public void indicesDoNotRepeatUntilAllAreUsedThenStartOver() {
        // Two rounds of four picks with bound 4. No index may repeat within a round, and the
        // second round shows the picker starts over after using all four.
        for (int round = 0; round < 2; round++) {
            Set<Integer> picked = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                int index = ImagePicker.nextUniqueIndex(4);
                assertTrue(index >= 0 && index < 4);
                assertTrue("repeated " + index, picked.add(index));
            }
        }
    }

    @Test
    public void everyBackgroundImageIsShownOnceBeforeAnyRepeats() {
        Set<Integer> picked = new HashSet<>();
        for (int i = 0; i < 15; i++) {
            // A set keeps only distinct values, so a repeat within 15 calls leaves its size below
            // 15.
            picked.add(ImagePicker.nextUniqueImage());
        }
        assertEquals(15, picked.size());
    }
}
