/*
 * Checks how the phone validator formats numbers and when it reports an error, and which user
 * names the name validator accepts or rejects; the host is reset before each test.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The phone and user-name checks the user operations run. */
class ValidatorsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void phonesAreFormattedThenChecked() {
        // The "+86-" prefix and the spaces are removed, which leaves the eleven digits.
        PhoneValidator mobile = new PhoneValidator("+86-138 0000 0000", false);
        assertNull(mobile.getErrorMsg());
        assertEquals("13800000000", mobile.getFormattedPhone());

        // With any other code, only the "+" is removed and the dash stays.
        PhoneValidator withCode = new PhoneValidator("+852-12345678", false);
        assertNull(withCode.getErrorMsg());
        assertEquals("852-12345678", withCode.getFormattedPhone());
        // two dashes: the first goes, which leaves an international code longer than 4 digits
        PhoneValidator twoDashes = new PhoneValidator("010-1234-5678", false);
        assertEquals("0101234-5678", twoDashes.getFormattedPhone());
        assertNotNull(twoDashes.getErrorMsg());

        // Letters, too few digits and null each give an error; blank input is accepted when the
        // second argument is true.
        assertNotNull(new PhoneValidator("138abc", false).getErrorMsg());
        assertNotNull(new PhoneValidator("12345", false).getErrorMsg());
        assertNull(new PhoneValidator("  ", true).getErrorMsg());
        assertNotNull(new PhoneValidator(null, false).getErrorMsg());
    }

    @Test
    void userNamesHaveNoSpaceAndAtMost32Characters() {
        // A dot is accepted but a space is not; 32 characters pass and 33 fail.
        assertNull(new UsernameValidator("zhang.san", false).getErrorMsg());
        assertNotNull(new UsernameValidator("zhang san", false).getErrorMsg());
        assertNotNull(new UsernameValidator("a".repeat(33), false).getErrorMsg());
        assertNull(new UsernameValidator("a".repeat(32), false).getErrorMsg());
    }
}
