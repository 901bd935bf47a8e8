/*
 * Reports a fixed primary flag that is true until changed through the setter; nothing outside the
 * instance is consulted.
 */
package com.dorbevel.tools.hacluster;

public class StaticPrimaryClusterNodeCheck implements IPrimaryClusterNodeCheck {
	protected boolean primaryClusterNode;

	public StaticPrimaryClusterNodeCheck() {
		primaryClusterNode = true;
	}

	public void setPrimaryClusterNode(boolean primaryClusterNode) {
		this.primaryClusterNode = primaryClusterNode;
	}

	@Override
	public boolean isPrimaryClusterNode() {
		return primaryClusterNode;
	}
}
