/*
 * Stand-in support, not app code: the TLS side shared by the stand-ins of the cloud services
 * (dropbox.DropboxStandIn, box.BoxStandIn). The app reaches those services over https only, so the
 * stand-ins serve https with a key made here, and the JVM running the app has to trust it.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInTls {
    public static final String PASSWORD = "standin";

    /**
     * The key store of the stand-ins (PKCS12, password "standin"), made by keytool on first use for
     * 127.0.0.1 and localhost. It serves as the trust store of the app's JVM too.
     */
    public static synchronized File keyStore() throws IOException, InterruptedException {
        File file = new File(System.getProperty("java.io.tmpdir"), "cloud-standin.p12");
        if (!file.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1,dns:localhost").inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        return file;
    }

    /**
     * An https server on 127.0.0.1 with the stand-in key.
     */
    public static HttpsServer createServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return server;
    }

    /**
     * Makes this JVM trust the stand-ins (and nothing else). Must run before its first https
     * connection, as the default TLS context is made only once.
     */
    public static void trust() throws IOException, InterruptedException {
        System.setProperty("javax.net.ssl.trustStore", keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
