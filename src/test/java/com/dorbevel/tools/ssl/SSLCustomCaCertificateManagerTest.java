/*
 * Runs a local TLS server whose certificate the test CA signed. It checks that
 * SSLCustomCaCertificateManager trusts the server only once that CA is loaded, and can read the
 * server's chain either way. It also checks that trust managers and socket factory are rebuilt
 * after each load, and that the shared manager's factory can become the HTTPS default. The server
 * starts once for the class and closes after all tests. Each accepted connection just completes a
 * handshake and closes.
 */
package com.dorbevel.tools.ssl;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A local TLS server whose certificate the test CA in src/test/resources/ssl signed.
 */
public class SSLCustomCaCertificateManagerTest
{
    /**
     * Shared by all tests; closing it makes accept throw, which ends the accept loop.
     */
    private static SSLServerSocket server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SSLCustomCaCertificateManagerTest.class.getResourceAsStream("/ssl/server.p12"))
        {
            // The same password opens both the PKCS12 store and the key inside it.
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and random source fall back to the
        // defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        // A free port, a backlog of 50, bound to loopback only.
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true)
            {
                try
                {
                    final Socket con = server.accept();
                    // Each handshake runs on its own thread, so a client that aborts does not hold
                    // up the next accept.
                    new Thread(() -> {
                        try
                        {
                            ((SSLSocket) con).startHandshake();
                            con.close();
                        }
                        catch (Exception ex)
                        {
                            // refused by the client
                        }
                    }).start();
                }
                catch (Exception ex)
                {
                    // accept throws once stopServer has closed the socket, which ends the loop.
                    return;
                }
            }
        });
        // Daemon, so the accept loop does not keep the JVM running.
        accept.setDaemon(true);
        accept.start();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.close();
    }

    /**
     * Builds a manager with the test CA loaded from the classpath, and closes the stream once
     * loading is done.
     */
    private static SSLCustomCaCertificateManager withTestCa() throws Exception
    {
        SSLCustomCaCertificateManager manager = new SSLCustomCaCertificateManager();
        try (InputStream in = SSLCustomCaCertificateManagerTest.class.getResourceAsStream("/ssl/ca.pem"))
        {
            manager.loadCertificates(in);
        }
        return manager;
    }

    @Test
    public void loadedCaMakesTheServerTrusted() throws Exception
    {
        int port = server.getLocalPort();
        SSLCustomCaCertificateManager custom = withTestCa();
        assertTrue(custom.isSSLTrusted("127.0.0.1", port));
        // Loaded certificates are stored under an alias made of a running count and the subject
        // name.
        assertTrue(custom.getKeyStore().containsAlias("importedCertificate#1: CN=Dorbevel Test CA"));

        SSLCustomCaCertificateManager jreOnly = new SSLCustomCaCertificateManager();
        // Without the test CA, the server's chain does not verify.
        jreOnly.initKeystore();
        assertFalse(jreOnly.isSSLTrusted("127.0.0.1", port));

        for (SSLCustomCaCertificateManager manager : new SSLCustomCaCertificateManager[] { custom, jreOnly })
        {
            // The chain is read whether or not it is trusted: the server certificate first, then
            // the CA.
            X509Certificate[] chain = manager.getSSLCertificatesFromServer("127.0.0.1", port);
            assertEquals(2, chain.length);
            assertEquals("CN=localhost", chain[0].getSubjectX500Principal().getName());
            assertEquals("CN=Dorbevel Test CA", chain[1].getSubjectX500Principal().getName());
        }
    }

    @Test
    public void derivedObjectsRebuiltAfterEachLoad() throws Exception
    {
        SSLCustomCaCertificateManager manager = withTestCa();
        TrustManager[] trustManagers = manager.getTrustManagers();
        // Trust managers are cached between calls until the next load.
        assertSame(trustManagers, manager.getTrustManagers());
        Object factory = manager.getSslSocketFactory();
        manager.loadCertificates(getClass().getResourceAsStream("/ssl/ca.pem"));
        assertNotSame(trustManagers, manager.getTrustManagers());
        assertNotSame(factory, manager.getSslSocketFactory());
        // Loading the same file again adds a second entry, numbered 2.
        assertTrue(manager.getKeyStore().containsAlias("importedCertificate#2: CN=Dorbevel Test CA"));

        manager.setLoadDefaultJavaKestore(true);
        try
        {
            // Once certificates are loaded, setting true is accepted but turning the default Java
            // key store off is refused with IllegalStateException.
            manager.setLoadDefaultJavaKestore(false);
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
        try
        {
            // A fresh manager has no key store until something is loaded or initialized, so asking
            // for it throws.
            new SSLCustomCaCertificateManager().getKeyStore();
            fail();
        }
        catch (RuntimeException expected)
        {
        }
        SSLCustomCaCertificateManager empty = new SSLCustomCaCertificateManager();
        empty.setLoadDefaultJavaKestore(false);
        empty.loadCertificates(getClass().getResourceAsStream("/ssl/ca.pem"));
        // With the default store turned off before loading, the store holds only the one test CA.
        assertEquals(1, empty.getKeyStore().size());
    }

    @Test
    public void sharedManagerHoldsTheJreCertificatesAndBecomesTheHttpsDefault() throws Exception
    {
        // The shared manager is created once and the same instance is returned on each call.
        SSLCustomCaCertificateManager shared = SSLCustomCaCertificateManager.getDorbevelTrustedCaManager();
        assertSame(shared, SSLCustomCaCertificateManager.getDorbevelTrustedCaManager());
        // the shipped trustedca.pem is empty, so these are the JRE's certificates
        assertTrue(shared.getKeyStore().size() > 0);
        // It lacks the test CA, so the local server stays untrusted.
        assertFalse(shared.isSSLTrusted("127.0.0.1", server.getLocalPort()));
        // The JVM-wide default factory is saved and restored, so later tests see the original.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try
        {
            SSLCustomCaCertificateManager.initializeDorbevelTrustedCAs();
            // Initializing makes the shared manager's socket factory the default for
            // HttpsURLConnection.
            assertSame(shared.getSslSocketFactory(), HttpsURLConnection.getDefaultSSLSocketFactory());
        }
        finally
        {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }
}
