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
	protected volatile boolean inited = false;
	protected File haClusterActiveFile;

	protected void init() {
		if (!inited) {
			synchronized (this) {
				if (!inited) {
					try {
						// Without the property the node counts as not on a cluster.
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
					// Set after loading, so other threads wait for it; a failed load is not retried.
					inited = true;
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
