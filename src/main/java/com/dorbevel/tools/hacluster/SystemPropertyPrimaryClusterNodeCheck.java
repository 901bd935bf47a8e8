/*
 * Decides primacy by comparing a JVM system property, by default "tomcat-id", with an expected
 * value, by default "tomcat1"; both can be changed with setters.
 */
package com.dorbevel.tools.hacluster;

/**
 * Prüft über ein SystemProperty ob der Tomcat Knoten der Leader des Clusters ist.
 */
public class SystemPropertyPrimaryClusterNodeCheck implements IPrimaryClusterNodeCheck {
	protected String propertyName = "tomcat-id";
	protected String propertyValueForPrimary = "tomcat1";

	public SystemPropertyPrimaryClusterNodeCheck() {
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setPropertyValueForPrimary(String propertyValueForPrimary) {
		this.propertyValueForPrimary = propertyValueForPrimary;
	}

	@Override
	public boolean isPrimaryClusterNode() {
		String value = System.getProperty(propertyName);
		// An unset or empty property counts as primary only when the expected value is also null
		// or empty.
		if (value == null || value.length() == 0)
			return propertyValueForPrimary == null || propertyValueForPrimary.length() == 0;
		return value.equals(propertyValueForPrimary);
	}
}
