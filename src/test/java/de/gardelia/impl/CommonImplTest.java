/*
 * Checks how CommonImpl turns what its licence supplier returns into isLicensed and the
 * getLicenseError text. No licence gives the unlicensed message, an expired error gives the
 * expired message, and without an error only the licence's validity decides.
 */
package de.gardelia.impl;

import static de.gardelia.StandIns.license;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.util.Option;

import org.junit.jupiter.api.Test;

class CommonImplTest {
    /**
     * Every message checked here starts with this prefix naming the app.
     */
    private static final String PREFIX = "App 'Integration of Jira-Fields In Confluence': ";

    @Test
    void licenceDecidesAfterTheFreePeriod() {
        CommonImpl none = new CommonImpl(Option::none);
        assertFalse(none.isLicensed());
        assertEquals(PREFIX + "Unlicensed. Please think about purchasing a license from the Atlassian Marketplace.", none.getLicenseError());

        CommonImpl expired = new CommonImpl(() -> Option.some(license(LicenseError.EXPIRED, true)));
        assertFalse(expired.isLicensed());
        assertTrue(expired.getLicenseError().startsWith(PREFIX + "Your license has expired."));

        assertTrue(new CommonImpl(() -> Option.some(license(null, true))).isLicensed());
        assertFalse(new CommonImpl(() -> Option.some(license(null, false))).isLicensed());
    }
}
