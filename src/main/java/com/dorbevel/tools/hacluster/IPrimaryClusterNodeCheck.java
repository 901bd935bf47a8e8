/*
 * Answers whether the running node is the cluster's primary node.
 */
package com.dorbevel.tools.hacluster;

public interface IPrimaryClusterNodeCheck {
	boolean isPrimaryClusterNode();
}
