/*
 * Starts FTPS, S3, OSS, Kafka and RocketMQ in that order on fixed ports, then creates TP_EXAMPLE,
 * the topic the example consumer subscribes to.
 */
package com.mirezo.platform.stubs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Starts every stand-in and served server that the example needs, on fixed local ports, and prints
 * their addresses. They run until the process is stopped (Ctrl-C).
 */
public final class StubsMain {

    private StubsMain() {
    }

    public static void main(String[] args) throws Exception {
        File ftpHome = new File(System.getProperty("java.io.tmpdir"), "stubs-ftp-home");
        ftpHome.mkdirs();
        FtpsServerStub ftps = FtpsServerStub.start(2121, "ftpuser", "ftppass", ftpHome);
        System.out.println("FTPS (explicit TLS) 127.0.0.1:" + ftps.getPort() + " user ftpuser/ftppass, home " + ftpHome);
        S3ServerStub.start(9090, "tp-bucket");
        System.out.println("S3 (S3Mock)         http://127.0.0.1:9090 bucket tp-bucket");
        OssServerStub oss = OssServerStub.start(9300);
        System.out.println("OSS stand-in        http://127.0.0.1:" + oss.getPort());
        KafkaServerStub.start(9092, "tp-example");
        System.out.println("Kafka               127.0.0.1:9092");
        RocketMqServerStub rocketMq = RocketMqServerStub.start(9876, 10911);
        rocketMq.createTopic("TP_EXAMPLE");
        System.out.println("RocketMQ name server " + rocketMq.getNamesrvAddr() + ", topic TP_EXAMPLE");
        System.out.println("stubs ready");
    }

    /**
     * A free local port.
     */
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
