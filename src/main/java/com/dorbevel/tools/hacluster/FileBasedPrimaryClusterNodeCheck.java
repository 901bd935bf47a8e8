package com.dorbevel.tools.hacluster;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * Kommuniziert mit einem HA Cluster über Flag Dateien.
 */
public class FileBasedPrimaryClusterNodeCheck implements IPrimaryClusterNodeCheck {
	/**
	 * Reads /hacluster.properties once per instance; hacluster.active.file names the flag file.
	 */
	protected boolean inited = false;
	protected File haClusterActiveFile;

	protected void init() {
		if (!inited) {
			synchronized (this) {
				if (!inited) {
					try {
						// Set before loading so a failed load is not retried; without the property
						// the node counts as not on a cluster.
						inited = true;
						InputStream in = getClass().getResourceAsStream("/hacluster.properties");
						if (in != null) {
							Properties props = new Properties();
							try {
								props.load(in);
							} finally {
								in.close();
							}
							String haClusterActiveFileName = props.getProperty("hacluster.active.file");
							if (haClusterActiveFileName != null)
								haClusterActiveFile = new File(haClusterActiveFileName);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	public boolean isOnHaCluster() {
		init();
		return haClusterActiveFile != null;
	}

	@Override
	public boolean isPrimaryClusterNode() {
		// Primary only while the configured flag file exists, checked on every call.
		return isOnHaCluster() && haClusterActiveFile.exists();
	}
}
