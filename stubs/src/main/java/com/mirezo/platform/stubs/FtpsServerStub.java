package com.mirezo.platform.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Launcher of an FTPS server for tests and the example: Apache FtpServer (a served package) with
 * explicit TLS (AUTH TLS, PBSZ, PROT P) and passive mode on 127.0.0.1, one user and its home folder.
 * The key store is made with the JDK's keytool when the server starts.
 */
public final class FtpsServerStub {

    private final FtpServer server;
    private final int port;

    private FtpsServerStub(FtpServer server, int port) {
        this.server = server;
        this.port = port;
    }

    /**
     * Starts the server on the given port (0 for a free one), for the user with the home folder.
     */
    public static FtpsServerStub start(int port, String user, String password, File home) throws IOException, FtpException {
        File keyStore = makeKeyStore();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keyStore);
        ssl.setKeystorePassword("changeit");

        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        data.setSslConfiguration(ssl.createSslConfiguration());

        int actualPort = port == 0 ? StubsMain.freePort() : port;
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(actualPort);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setImplicitSsl(false);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName(user);
        ftpUser.setPassword(password);
        ftpUser.setHomeDirectory(home.getAbsolutePath());
        ftpUser.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(ftpUser);

        FtpServer server = factory.createServer();
        server.start();
        return new FtpsServerStub(server, actualPort);
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        server.stop();
    }

    private static File makeKeyStore() throws IOException {
        File dir = Files.createTempDirectory("ftps-stub").toFile();
        File keyStore = new File(dir, "ftps.jks");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(Arrays.asList(keytool, "-genkeypair", "-alias", "ftps", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-storetype", "JKS",
                "-keystore", keyStore.getAbsolutePath(), "-storepass", "changeit", "-keypass", "changeit"))
                .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed, see " + dir);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return keyStore;
    }
}
