package com.mirezo.platform.stubs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Launcher of Apache RocketMQ (served packages rocketmq-namesrv and rocketmq-broker), in-process on
 * 127.0.0.1 under a temp folder with small store files, for the ONS client. The client accepts any
 * AccessKey and SecretKey against it. On JDK 17 the broker needs the add-opens of the root pom's argLine.
 */
public final class RocketMqServerStub {

    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final int namesrvPort;

    private RocketMqServerStub(NamesrvController namesrv, BrokerController broker, int namesrvPort) {
        this.namesrv = namesrv;
        this.broker = broker;
        this.namesrvPort = namesrvPort;
    }

    /**
     * Starts a name server and one broker; 0 for either port picks a free one.
     */
    public static RocketMqServerStub start(int namesrvPort, int brokerPort) throws Exception {
        File home = Files.createTempDirectory("rocketmq-stub").toFile();
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("rocketmq.client.logRoot", new File(home, "logs").getAbsolutePath());

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setRocketmqHome(home.getAbsolutePath());
        namesrvConfig.setKvConfigPath(new File(home, "namesrv/kvConfig.json").getAbsolutePath());
        namesrvConfig.setConfigStorePath(new File(home, "namesrv/namesrv.properties").getAbsolutePath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort == 0 ? StubsMain.freePort() : namesrvPort);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server did not initialize");
        }
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setRocketmqHome(home.getAbsolutePath());
        brokerConfig.setBrokerName("stub-broker");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvNetty.getListenPort());
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(brokerPort == 0 ? brokerPort() : brokerPort);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setHaListenPort(brokerNetty.getListenPort() + 1);
        store.setStorePathRootDir(new File(home, "store").getAbsolutePath());
        store.setStorePathCommitLog(new File(home, "store/commitlog").getAbsolutePath());
        // Commit log files of 10 MB and consume queue files of 30,000 entries keep the temp store
        // small. RocketMQ's defaults are 1 GB and 300,000.
        store.setMappedFileSizeCommitLog(10 * 1024 * 1024);
        store.setMappedFileSizeConsumeQueue(30000 * 20);
        store.setMaxHashSlotNum(10000);
        store.setMaxIndexNum(10000 * 10);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
        return new RocketMqServerStub(namesrv, broker, namesrvNetty.getListenPort());
    }

    /**
     * The name server's address, for NAMESRV_ADDR.
     */
    public String getNamesrvAddr() {
        return "127.0.0.1:" + namesrvPort;
    }

    /**
     * Creates a topic on the broker and registers it with the name server at once.
     */
    public void createTopic(String topic) {
        TopicConfig config = new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE);
        broker.getTopicConfigManager().updateTopicConfig(config);
        broker.registerBrokerAll(true, false, true);
    }

    public void stop() {
        broker.shutdown();
        namesrv.shutdown();
    }

    /**
     * A free port p whose neighbours p - 2 (the broker's fast port) and p + 1 (its HA port) are free too.
     */
    private static int brokerPort() throws IOException {
        while (true) {
            int port = StubsMain.freePort();
            if (port > 1026 && free(port - 2) && free(port + 1)) {
                return port;
            }
        }
    }

    private static boolean free(int port) {
        try (ServerSocket ignored = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
