/*
 * Checks RunnerLocation's static lookups and ordering: valueOf matching a constant by value or
 * display name, FindRegion mapping values to AWS regions, the legacy list, a round trip through
 * the stored item form, and how the comparator places null, valueless and descending cases.
 */
package biz.teldeno.webmetrics.location.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RunnerLocationTest {
    @Test
    public void valueOfMatchesValueOrDisplayName() {
        assertSame(RunnerLocation.SF, RunnerLocation.valueOf("SF"));
        // "Tokyo" differs from the value TOKYO that FindRegion is given below, yet valueOf still
        // returns the same constant.
        assertSame(RunnerLocation.TOKYO, RunnerLocation.valueOf("Tokyo"));
        // An unmatched string gives a new location rather than null, with that string as both
        // value and name; only a null argument gives null.
        RunnerLocation unknown = RunnerLocation.valueOf("Mars");
        assertEquals("Mars", unknown.getValue());
        assertEquals("Mars", unknown.getName());
        assertNull(RunnerLocation.valueOf(null));
    }

    @Test
    public void regionsFollowTheValue() {
        // Each known value maps to one region, and anything unmatched falls back to us-east-1.
        assertEquals("eu-west-1", RunnerLocation.FindRegion("AMS"));
        assertEquals("eu-west-1", RunnerLocation.DUBLIN.findRegion());
        assertEquals("us-west-1", RunnerLocation.FindRegion("SJ"));
        assertEquals("ap-southeast-1", RunnerLocation.FindRegion("SING"));
        assertEquals("ap-northeast-1", RunnerLocation.FindRegion("TOKYO"));
        assertEquals("us-east-1", RunnerLocation.FindRegion("DC"));
        // FindRegion matches values only, so a display name such as "Amsterdam" takes the
        // us-east-1 default, as null does.
        assertEquals("a display name is no value", "us-east-1", RunnerLocation.FindRegion("Amsterdam"));
        assertEquals("us-east-1", RunnerLocation.FindRegion(null));
    }

    @Test
    public void legacyListAndStoredForm() {
        assertEquals(Arrays.asList(RunnerLocation.KNOWN_LOCATIONS), RunnerLocation.legacyLocationsList());

        // Building a location from toItems() must restore every field; the flag list reads
        // preferred-for-signup, instant test, validation, beta, legacy.
        RunnerLocation stored = new RunnerLocation(RunnerLocation.DALLAS.toItems());
        assertEquals("DALLAS", stored.getValue());
        assertEquals("Dallas, TX", stored.getName());
        assertEquals("#90c", stored.getColor());
        assertEquals(Arrays.asList(false, true, false, false, true), Arrays.asList(stored.getIsPreferredForSignup(),
                stored.getUseForInstantTest(), stored.getUseForValidation(), stored.getIsBeta(), stored.getLegacy()));
    }

    @Test
    public void comparatorHonoursDescendingAndPutsNullsFirst() {
        RunnerLocation noValue = new RunnerLocation();
        // A null entry and a location with no value sit among three constants to pin down where
        // both sort.
        List<RunnerLocation> list = new ArrayList<RunnerLocation>(Arrays.asList(RunnerLocation.SF, null, RunnerLocation.AMS, noValue, RunnerLocation.DC));
        RunnerLocation.RunnerLocationComparator comparator = new RunnerLocation.RunnerLocationComparator();
        Collections.sort(list, comparator);
        // Ascending sorts the valued entries by value, AMS, DC, SF, after null and then the
        // valueless one.
        assertEquals(Arrays.asList(null, noValue, RunnerLocation.AMS, RunnerLocation.DC, RunnerLocation.SF), list);
        // descending is a public field read at compare time; setting it reverses only the valued
        // entries, while null and the valueless location stay first.
        comparator.descending = true;
        Collections.sort(list, comparator);
        assertEquals(Arrays.asList(null, noValue, RunnerLocation.SF, RunnerLocation.DC, RunnerLocation.AMS), list);

        // a location without a value orders before one with a value, and equals neither way
        assertEquals(1, RunnerLocation.SF.compareTo(noValue));
        // compareTo gives exactly 1 and -1 here, and equals between the two is false.
        assertEquals(-1, noValue.compareTo(RunnerLocation.SF));
        assertFalse(RunnerLocation.SF.equals((Object) noValue));
    }
}
