/*
 * Tests the bit and math helpers and three ways to decide whether this node is the primary of an
 * HA cluster: a flag file, a system property and a fixed value. The file-based check runs twice.
 * Once it is loaded normally, and once through a separate class loader that sees only the main
 * classes. This shows its cluster setting comes from a hacluster.properties resource on the test
 * classpath.
 */
package com.dorbevel.tools.math;

import static org.junit.Assert.*;

import com.dorbevel.tools.hacluster.FileBasedPrimaryClusterNodeCheck;
import com.dorbevel.tools.hacluster.IPrimaryClusterNodeCheck;
import com.dorbevel.tools.hacluster.StaticPrimaryClusterNodeCheck;
import com.dorbevel.tools.hacluster.SystemPropertyPrimaryClusterNodeCheck;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class MathAndClusterTest {

	@Test
	public void bitHelper() {
		// 5 is binary 101, so bits 0 and 2 are set; indices come back in ascending order, which is
		// why all-ones ends with 63.
		assertArrayEquals(new int[] { 0, 2 }, BitHelper.getAll(5));
		assertArrayEquals(new int[0], BitHelper.getAll(0));
		assertEquals(64, BitHelper.getAll(-1).length);
		// Long.MIN_VALUE has only the sign bit set, index 63.
		assertEquals(63, BitHelper.getAll(Long.MIN_VALUE)[0]);
		assertEquals(63, BitHelper.getAll(-1)[63]);
		assertTrue(BitHelper.get(5, 2));
		assertFalse(BitHelper.get(5, 1));
		assertEquals(1L << 40, BitHelper.set(0, 40));
		// 7 is 111; clearing bit 1 leaves 101, which is 5, and setting it in 5 gives 7 again.
		assertEquals(5L, BitHelper.set(7, 1, false));
		assertEquals(7L, BitHelper.set(5, 1, true));
		assertEquals(0L, BitHelper.unset(1L << 50, 50));
		// toString pads to 64 digits, so the last three hold the low bits of 5.
		assertEquals("101", BitHelper.toString(5).substring(61));
		assertEquals(64, BitHelper.toString(-1).replace("0", "").length());
	}

	@Test
	public void mathHelper() {
		// 100 at 5% compounded over two years gives 100 × 1.05 × 1.05 = 110.25.
		assertEquals(110.25, MathHelper.zinsesZinsByYear(100, 0.05, 2), 1e-9);
		// Two places turn 2.345 into 2.35, and at zero places a half rounds up, so 2.5 gives 3.
		assertEquals(Double.valueOf(2.35), MathHelper.round(2.345, 2));
		assertEquals(Double.valueOf(3), MathHelper.round(2.5, 0));
		assertNull(MathHelper.round(null, 2));
		for (int i = 0; i < 100; i++) {
			int r = MathHelper.randomInt(3);
			assertTrue(r >= 0 && r < 3);
		}
	}

	@Test
	public void clusterChecks() throws Exception {
		// The check reads this path relative to the working directory. It is deleted first so that
		// a flag left by an earlier run cannot make the node primary.
		File flag = new File("target/hacluster-test.flag");
		flag.delete();
		FileBasedPrimaryClusterNodeCheck fileCheck = new FileBasedPrimaryClusterNodeCheck();
		assertTrue(fileCheck.isOnHaCluster());
		assertFalse(fileCheck.isPrimaryClusterNode());
		assertTrue(flag.createNewFile());
		assertTrue(fileCheck.isPrimaryClusterNode());
		flag.delete();
		assertFalse(fileCheck.isPrimaryClusterNode());

		// without hacluster.properties on its classpath the node is not on a cluster
		URL mainClasses = FileBasedPrimaryClusterNodeCheck.class.getProtectionDomain().getCodeSource().getLocation();
		// The platform loader as parent keeps the test resources out, so only the main classes and
		// their resources are visible.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { mainClasses }, ClassLoader.getPlatformClassLoader())) {
			Object other = loader.loadClass(FileBasedPrimaryClusterNodeCheck.class.getName()).getDeclaredConstructor().newInstance();
			assertEquals(false, other.getClass().getMethod("isOnHaCluster").invoke(other));
			assertEquals(false, other.getClass().getMethod("isPrimaryClusterNode").invoke(other));
		}

		SystemPropertyPrimaryClusterNodeCheck propertyCheck = new SystemPropertyPrimaryClusterNodeCheck();
		propertyCheck.setPropertyName("dorbevel.test.node");
		assertFalse(propertyCheck.isPrimaryClusterNode());
		// tomcat1 counts as primary with no expected value set; after tomcat2 is configured it no
		// longer does.
		System.setProperty("dorbevel.test.node", "tomcat1");
		assertTrue(propertyCheck.isPrimaryClusterNode());
		propertyCheck.setPropertyValueForPrimary("tomcat2");
		assertFalse(propertyCheck.isPrimaryClusterNode());
		System.clearProperty("dorbevel.test.node");
		// With an empty expected value and the property cleared, the check reports primary.
		propertyCheck.setPropertyValueForPrimary("");
		assertTrue(propertyCheck.isPrimaryClusterNode());

		StaticPrimaryClusterNodeCheck staticCheck = new StaticPrimaryClusterNodeCheck();
		// A new static check reports primary until it is set otherwise.
		assertTrue(staticCheck.isPrimaryClusterNode());
		staticCheck.setPrimaryClusterNode(false);
		IPrimaryClusterNodeCheck check = staticCheck;
		assertFalse(check.isPrimaryClusterNode());
	}
}
