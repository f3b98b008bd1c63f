/*
 * Supplies credentials, a vendor key and an integer design setting.
 */
package de.fenlerel.webservice.config;

public interface ICustomerConfig {
	String getUserName();
	String getPassword();
	String getVendorKey();
	int getDesign();

}
