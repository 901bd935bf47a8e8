/*
 * Keeps a keystore of trusted CA certificates and derives trust managers and an SSL socket factory
 * from it. The keystore starts either from the JVM's default CA store or empty, and extra
 * certificates are added through loadCertificates. Each load drops the cached trust managers and
 * socket factory, so the next getter rebuilds them from the updated store. A shared instance adds
 * the bundled trustedca.pem to the default store, and a one-time static method installs its
 * factory as the HttpsURLConnection default. The remaining methods check a host's handshake, fetch
 * the server's certificate chain and print it.
 */
package com.dorbevel.tools.ssl;

import com.dorbevel.tools.crypto.CryptoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLCustomCaCertificateManager
{
    /**
     * Read once, when initKeystore creates the store; after that the setter refuses any change.
     */
    protected boolean loadDefaultJavaKestore = true;
    /**
     * Stays null until initKeystore runs, and getKeyStore turns null into an exception.
     */
    protected KeyStore keyStore;
    protected CertificateFactory certificateFactory;
    /**
     * This cache and the one below are derived from keyStore, and loadCertificates resets both to
     * null so new entries take effect.
     */
    protected TrustManager[] trustManagers;
    protected SSLSocketFactory sslSocketFactory;

    public SSLCustomCaCertificateManager()
    {
    }

    /**
     * Volatile, so a manager assigned on one thread is seen by others.
     */
    protected static volatile SSLCustomCaCertificateManager dorbevelTrustedCaManager;
    /**
     * On first use this builds the default store plus every certificate in the trustedca.pem
     * resource beside this class, caches the result and returns that same instance on later calls.
     */
    public static SSLCustomCaCertificateManager getDorbevelTrustedCaManager() throws GeneralSecurityException
    {
        if (dorbevelTrustedCaManager == null)
        {
            SSLCustomCaCertificateManager m = new SSLCustomCaCertificateManager();
            m.setLoadDefaultJavaKestore(true);

            InputStream in = SSLCustomCaCertificateManager.class.getResourceAsStream("trustedca.pem");
            try
            {
                m.loadCertificates(in);
            }
            finally
            {
                // A close failure is ignored so it cannot hide the outcome of loading.
                try
                {
                    in.close();
                }
                catch (IOException ex) {}
            }

            // The field is assigned only after loading, so readers of the field never get a
            // manager with part of its certificates.
            dorbevelTrustedCaManager = m;
        }

        return dorbevelTrustedCaManager;
    }

    protected static volatile boolean dorbevelTrustedCAsInitialized = false;
    /**
     * The synchronized flag check installs the factory once per JVM. From then on,
     * HttpsURLConnections that set no factory of their own use the shared manager's trust.
     */
    public static synchronized void initializeDorbevelTrustedCAs() throws GeneralSecurityException
    {
        if (dorbevelTrustedCAsInitialized)
            return;

        SSLCustomCaCertificateManager m = getDorbevelTrustedCaManager();
        HttpsURLConnection.setDefaultSSLSocketFactory(m.getSslSocketFactory());
        dorbevelTrustedCAsInitialized = true;
    }

    /**
     * Set to true, to load all certificates known from the default java keystore.
     * Must be set prior to loading any certificates.
     */
    public void setLoadDefaultJavaKestore(boolean loadDefaultJavaKestore)
    {
        // Setting the current value is always accepted; only a real change fails once the keystore
        // exists.
        if (this.loadDefaultJavaKestore == loadDefaultJavaKestore)
            return;

        if (keyStore != null)
            throw new IllegalStateException("Property loadDefaultJavaKestore must be set prior to load any extra certificates!");

        this.loadDefaultJavaKestore = loadDefaultJavaKestore;
    }

    /**
     * The store is created once. With the default flag it loads lib/security under java.home,
     * preferring jssecacerts when it exists as a file and cacerts otherwise.
     */
    protected synchronized void initKeystore() throws GeneralSecurityException
    {
        if (keyStore != null)
            return;

        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        if (loadDefaultJavaKestore)
        {
            try
            {
                File dir = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security");
                File file = new File(dir, "jssecacerts");
                if (!file.isFile())
                    file = new File(dir, "cacerts");

                InputStream in = new FileInputStream(file);
                try
                {
                    keyStore.load(in, "changeit".toCharArray());
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException ex)
            {
                // Any read or open failure on the JVM store becomes a GeneralSecurityException.
                throw new GeneralSecurityException("Unable to load default java keystore!");
            }
        }
        else
        {
            try
            {
                // load(null, null) makes an empty store; a KeyStore must be loaded before
                // setCertificateEntry works.
                keyStore.load(null, null);
            }
            catch (IOException ex)
            {
                throw new KeyStoreException("Unable to init keystore", ex);
            }
        }
    }

    protected synchronized void initCertificateFactory() throws CertificateException
    {
        if (certificateFactory != null)
            return;

        certificateFactory = CertificateFactory.getInstance("X509");
    }


    /**
     * Keeps aliases unique within one manager, so two certificates with the same subject both
     * stay, e.g. "importedCertificate#1: CN=Example Root" and "#2" with the same name.
     */
    private int certNum = 1;
    /**
     * Adds every certificate in the stream as a trusted entry; the caller owns and closes the
     * stream.
     */
    public void loadCertificates(InputStream in) throws GeneralSecurityException
    {
        initKeystore();
        initCertificateFactory();

        // The caches are cleared before parsing, so even a failed parse leaves no stale factory
        // behind.
        trustManagers = null;
        sslSocketFactory = null;
        
        Collection<? extends Certificate> certs = certificateFactory.generateCertificates(in);

        for (Certificate cert : certs)
            keyStore.setCertificateEntry("importedCertificate#"+(certNum++)+": "+((X509Certificate)cert).getSubjectDN().getName(), cert);
    }


    /**
     * Does not create the store, so on a fresh manager getTrustManagers and getSslSocketFactory
     * fail until loadCertificates or initKeystore has run.
     */
    public KeyStore getKeyStore()
    {
        if (keyStore == null)
            throw new RuntimeException("KeyStore not initialized");

        return keyStore;
    }


    public synchronized TrustManager[] getTrustManagers() throws GeneralSecurityException
    {
        if (trustManagers == null)
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The factory uses the default algorithm and trusts exactly the entries in keyStore at
            // this moment.
            tmf.init(getKeyStore());
            trustManagers = tmf.getTrustManagers();
        }

        return trustManagers;
    }

    public synchronized SSLSocketFactory getSslSocketFactory() throws GeneralSecurityException
    {
        if (sslSocketFactory == null)
        {
            SSLContext ctx = SSLContext.getInstance("SSL");
            // With null key managers no client certificate is offered, and null takes the default
            // SecureRandom.
            ctx.init(null, getTrustManagers(), null);
            sslSocketFactory = ctx.getSocketFactory();
        }

        return sslSocketFactory;
    }


    /**
     * Arguments: the hosts to check as host[:port], port 443 when left out.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
            args = new String[] {"www.company.example", "webmail.company.example", "dynip.company.example"};

        for (String host : args)
        {
            int colon = host.lastIndexOf(':');
            if (colon < 0)
                testSSL(host, 443);
            else
                testSSL(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
        }

        // This runs after the socket tests, which used explicit factories, so only the HTTPS
        // requests go through the shared manager's default factory.
        initializeDorbevelTrustedCAs();

        for (String host : args)
            testHTTPS(host);
    }

    /**
     * Returns false only on SSLException. Other I/O errors, such as a refused connection or a read
     * timeout, propagate to the caller.
     */
    public boolean isSSLTrusted(String host, int port) throws IOException, GeneralSecurityException
    {
        SSLSocketFactory factory = getSslSocketFactory();
        SSLSocket socket = (SSLSocket)factory.createSocket(host, port);
        // This 10-second limit applies to reads during the handshake.
        socket.setSoTimeout(10000);
        try
        {
            socket.startHandshake();
        }
        catch (SSLException ex)
        {
            return false;
        }
        finally
        {
            socket.close();
        }
        return true;
    }

    /**
     * Wraps the manager's first trust manager so the chain is recorded before the trust check. A
     * failing handshake is swallowed, so the chain comes back even from untrusted servers. The
     * result is null if the handshake never reached the server check.
     */
    public X509Certificate[] getSSLCertificatesFromServer(String host, int port) throws GeneralSecurityException, IOException
    {
        SavingTrustManager tm = new SavingTrustManager((X509TrustManager)getTrustManagers()[0]);
        SSLContext context = SSLContext.getInstance("SSL");
        context.init(null, new TrustManager[]{tm}, null);
        SSLSocketFactory factory = context.getSocketFactory();


        SSLSocket socket = (SSLSocket)factory.createSocket(host, port);
        socket.setSoTimeout(10000);
        try
        {
            socket.startHandshake();
        }
        catch(SSLException ex)
        {
        }
        finally
        {
            socket.close();
        }
        return tm.chain;
    }

    /**
     * Records the server chain and then delegates the trust decision. Only server checks are
     * supported, and the other two methods throw.
     */
    private static class SavingTrustManager
    implements X509TrustManager
    {
        private final X509TrustManager tm;
        private X509Certificate[] chain;
        private SavingTrustManager(X509TrustManager tm)
        {
            this.tm = tm;
        }

        public  X509Certificate[] getAcceptedIssuers()
        {
            throw new UnsupportedOperationException();
        }

        public  void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
        {
            throw new UnsupportedOperationException();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
        {
            this.chain = chain;
            tm.checkServerTrusted(chain, authType);
        }
    }

    /**
     * Any exception is reported as an "ERR:" line instead of being thrown, so main continues with
     * the next host.
     */
    protected static void testHTTPS(String hostname)
    {
        String url = "https://" + hostname;
        try
        {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                con.getResponseCode();
            }
            finally
            {
                con.disconnect();
            }

            System.err.println("OK:  " + url);
        }
        catch (Exception ex)
        {
            System.err.println("ERR: " + url + " " + ex);
        }
    }

    /**
     * Prints subject, issuer and the SHA1 and MD5 digests of the DER encoding, as produced by
     * CryptoHelper.digestHex.
     */
    public static void printCertificate(X509Certificate cert) throws CertificateEncodingException
    {
        System.err.println("Subject    " + cert.getSubjectDN());
        System.err.println("   Issuer  " + cert.getIssuerDN());
        System.err.println("   sha1    " + CryptoHelper.digestHex("SHA1", cert.getEncoded()));
        System.err.println("   md5     " + CryptoHelper.digestHex("MD5", cert.getEncoded()));
        System.err.println();
    }

    /**
     * Compares the JVM default store against the shared manager for one host. initKeystore is
     * called explicitly because getKeyStore would otherwise throw. The chain is fetched with
     * default trust but is recorded whether trusted or not.
     */
    public static void testSSL(String host, int port) throws GeneralSecurityException, IOException
    {
        SSLCustomCaCertificateManager defaultManager = new SSLCustomCaCertificateManager();
        defaultManager.setLoadDefaultJavaKestore(true);
        defaultManager.initKeystore();
        SSLCustomCaCertificateManager dorbevelManager = getDorbevelTrustedCaManager();

        System.err.println("Testing SSL for "+host+":"+port+"...");
        System.err.println();
        System.err.println("Trusted by default java keystore: "+defaultManager.isSSLTrusted(host, port));
        System.err.println("Trusted by custom CAs: "+dorbevelManager.isSSLTrusted(host, port));
        System.err.println();

        X509Certificate [] certs = defaultManager.getSSLCertificatesFromServer(host, port);
        System.err.println("Server sent " + certs.length + " certificates:");
        System.err.println();

        for (X509Certificate cert : certs)
            printCertificate(cert);

        System.err.println();
    }
}
