/*
 * Declares the license check and its explanatory message that the macros consult before rendering.
 */
package de.gardelia.api;

public interface Common {

	public Boolean isLicensed();

	public String getLicenseError();
}
