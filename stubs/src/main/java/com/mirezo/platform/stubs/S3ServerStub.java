package com.mirezo.platform.stubs;

import com.adobe.testing.s3mock.S3MockApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher of an S3 server for the MinIO utilities: S3Mock (a served package) over plain HTTP on
 * 127.0.0.1, with the given bucket created. It accepts any access key and secret key.
 */
public final class S3ServerStub {

    private S3ServerStub() {
    }

    /**
     * Starts S3Mock on the given HTTP port (0 for a free one) with one bucket.
     */
    public static S3MockApplication start(int port, String bucket) {
        Map<String, Object> props = new HashMap<>();
        props.put(S3MockApplication.PROP_HTTP_PORT, port == 0 ? StubsMain.freePort() : port);
        props.put(S3MockApplication.PROP_HTTPS_PORT, StubsMain.freePort());
        props.put(S3MockApplication.PROP_INITIAL_BUCKETS, bucket);
        props.put(S3MockApplication.PROP_SILENT, true);
        props.put("server.address", "127.0.0.1");
        props.put("spring.main.banner-mode", "off");
        return S3MockApplication.start(props);
    }
}
