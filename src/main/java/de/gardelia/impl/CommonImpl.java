/*
 * Decides whether the app may render its content, and explains a refusal, using the plugin license
 * manager plus a fixed free period. isLicensed first compares the current time with a fixed end
 * date and returns true before it; after that it asks the injected license manager.
 * getLicenseError reads the same license on its own and maps its error to a sentence inside a
 * fixed purchase notice. The constructor calls isLicensed once, so licenseManager must be assigned
 * before that call.
 */
package de.gardelia.impl;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.gardelia.api.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exported under the Common interface, so other components receive it by that type.
 */
@ExportAsService({Common.class})
@Named("psitCommon")
public class CommonImpl implements Common {

    private static final Logger log = LoggerFactory.getLogger(CommonImpl.class);

    private PluginLicenseManager licenseManager;

    @Autowired
    public CommonImpl(@ComponentImport PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
        // Logs the current license result once at construction; this runs isLicensed immediately.
        log.error("LICENSE: " + isLicensed());
    }


    // Before the end date this returns true without touching licenseManager. After it, only a
    // defined license with no error that reports valid yields true, and an absent license yields
    // false. The date parses to midnight local time, so at any moment on 2025-12-31 itself now is
    // not before it and the license manager decides.
    public Boolean isLicensed() {
        Boolean result = false;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date nowDate = new java.util.Date();
        Date expireDate = null;

        // noinspection Duplicates
        try {
            // A parse failure leaves expireDate null, which skips the free period and falls
            // through to the license check.
            expireDate = dateFormat.parse("2025-12-31");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (expireDate != null && nowDate.before(expireDate)) {
            log.debug("[jiraFieldsInConfluence] free license limited until " + dateFormat.format(expireDate));
            return true;
        } else {
            if (licenseManager.getLicense().isDefined()) {
                PluginLicense license = licenseManager.getLicense().get();

                // A defined error decides the result before isValid is consulted.
                if (license.getError().isDefined()) {
                    result = false;
                } else {
                    if (license.isValid()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }


    // Always returns text, even when licensed. With a defined license that has no error, or an
    // error outside the listed cases, the middle part is empty, so the result is the prefix
    // followed directly by the purchase notice.
    public String getLicenseError() {
        String errorMessage = "";
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();

            // Check the license error to see why we're not licensed
            if (license.getError().isDefined()) {
                switch (license.getError().get()) {
                    case EXPIRED:
                        errorMessage = "Your license has expired.";
                        break;
                    case TYPE_MISMATCH:
                        errorMessage = "License type mismatch.";
                        break;
                    case USER_MISMATCH:
                        errorMessage = "License user mismatch.";
                        break;
                    case VERSION_MISMATCH:
                        errorMessage = "License version mismatch.";
                        break;
                    case EDITION_MISMATCH:
                        errorMessage = "License edition mismatch.";
                        break;
                    case ROLE_EXCEEDED:
                        errorMessage = "License role exceeded.";
                        break;
                    case ROLE_UNDEFINED:
                        errorMessage = "License role undefined.";
                        break;
                    default:
                        // NOP
                        break;
                }
            }

        } else {
            // A missing license is reported as Unlicensed.
            errorMessage = "Unlicensed.";
        }

        return "App 'Integration of Jira-Fields In Confluence': " + errorMessage + " Please think about purchasing a license from the Atlassian Marketplace.";
    }

}
