/*
 * Drives the static MinioFileUtils methods against an S3-compatible mock server that holds the
 * bucket tp-test. The client is built by FileStorageAutoConfiguration from properties set on an
 * ApplicationContextRunner, and every call runs inside the runner's callback while that context is
 * alive. The steps share the bucket, so later checks reuse keys uploaded earlier, e.g. key in the
 * copy, access URL and delete steps.
 */
package com.mirezo.platform.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.adobe.testing.s3mock.S3MockApplication;
import com.mirezo.platform.file.config.FileStorageAutoConfiguration;
import com.mirezo.platform.file.model.FileInfo;
import com.mirezo.platform.file.model.FileUploadResult;
import com.mirezo.platform.file.properties.MinioProperties;
import com.mirezo.platform.file.util.MinioFileUtils;
import com.mirezo.platform.stubs.S3ServerStub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.StreamUtils;

/**
 * MinioFileUtils against S3Mock, started from stubs/, through FileStorageAutoConfiguration.
 */
class MinioFileUtilsTest {

    static S3MockApplication s3;

    @BeforeAll
    static void start() {
        // Port 0 picks a free HTTP port, which getHttpPort supplies to the endpoint; tp-test is
        // the bucket named in the properties.
        s3 = S3ServerStub.start(0, "tp-test");
    }

    @AfterAll
    static void stop() {
        s3.stop();
    }

    /**
     * Reads an object fully as UTF-8 text and closes the stream returned by download.
     */
    private static String read(String key) throws Exception {
        try (InputStream in = MinioFileUtils.download(key)) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }

    private static MockMultipartFile file(String name, String content) {
        return new MockMultipartFile("file", name, "text/plain", content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void minioFileCalls(@TempDir Path local) {
        // Only the flag, a scheme-less endpoint, the keys and the bucket are set, so secure stays
        // false and the client speaks plain http.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(FileStorageAutoConfiguration.class))
                .withPropertyValues("tp.file.minio.enable=true", "tp.file.minio.endpoint=127.0.0.1:" + s3.getHttpPort(),
                        "tp.file.minio.access-key=any", "tp.file.minio.secret-key=anysecret", "tp.file.minio.bucket-name=tp-test")
                .run(ctx -> {
                    assertThat(ctx).hasSingleBean(MinioFileUtils.class);
                    // The stored key is the directory plus a base name with a generated suffix and
                    // the original extension, e.g. docs/report_....txt, so the exact key is read
                    // back from the result, not predicted.
                    FileUploadResult up = MinioFileUtils.upload(file("report.txt", "hello"), "docs", "b1", "t1");
                    assertThat(up.isSuccess()).isTrue();
                    String key = up.getFileInfo().getStoragePath();
                    assertThat(key).startsWith("docs/report_").endsWith(".txt");
                    assertThat(read(key)).isEqualTo("hello");

                    // With a given name, the key is built from given.txt, while originalFileName
                    // keeps the uploaded file's own name.
                    FileUploadResult named = MinioFileUtils.uploadWithName(file("orig.txt", "named"), "docs", "given.txt", "b1", "t1");
                    assertThat(named.getFileInfo().getStoragePath()).startsWith("docs/given_");
                    assertThat(named.getFileInfo().getOriginalFileName()).isEqualTo("orig.txt");
                    assertThat(read(named.getFileInfo().getStoragePath())).isEqualTo("named");

                    byte[] streamed = "streamed".getBytes(StandardCharsets.UTF_8);
                    // Stream uploads are checked once with a known length and once with a null
                    // length, and both must store the full content.
                    String streamKey = MinioFileUtils.uploadStream(new ByteArrayInputStream(streamed), "s.bin", (long) streamed.length,
                            "application/octet-stream", "in", "b2", "t2").getFileInfo().getStoragePath();
                    assertThat(read(streamKey)).isEqualTo("streamed");
                    FileUploadResult unsized = MinioFileUtils.uploadStream(new ByteArrayInputStream(streamed), "u.bin", null,
                            "application/octet-stream", "in", "b2", "t2");
                    assertThat(unsized.isSuccess()).isTrue();
                    assertThat(read(unsized.getFileInfo().getStoragePath())).isEqualTo("streamed");
                    // uploadBatch returns one result per input file: two results here, all
                    // successful.
                    List<FileUploadResult> batch = MinioFileUtils.uploadBatch(Arrays.asList(file("x.txt", "x"), file("y.txt", "y")), "batch", "b3", "t3");
                    assertThat(batch).allMatch(FileUploadResult::isSuccess).hasSize(2);

                    // getFileInfo reports the stored size, 5 bytes for hello; for a missing key it
                    // returns null and exists returns false instead of throwing.
                    FileInfo info = MinioFileUtils.getFileInfo(key);
                    assertThat(info.getFileSize()).isEqualTo(5L);
                    assertThat(MinioFileUtils.exists(key)).isTrue();
                    assertThat(MinioFileUtils.getFileInfo("docs/none.txt")).isNull();
                    assertThat(MinioFileUtils.exists("docs/none.txt")).isFalse();

                    // copy keeps the part of the key after docs/ and puts it under the target
                    // directory, so docs/report_x.txt becomes copies/report_x.txt; the expected
                    // key is derived the same way.
                    MinioFileUtils.copy(key, "copies");
                    String copied = "copies/" + key.substring("docs/".length());
                    assertThat(read(copied)).isEqualTo("hello");
                    // move returns true, leaves nothing at the source key and places the object
                    // under moved/.
                    assertThat(MinioFileUtils.move(copied, "moved")).isTrue();
                    assertThat(MinioFileUtils.exists(copied)).isFalse();
                    assertThat(MinioFileUtils.exists("moved/" + key.substring("docs/".length()))).isTrue();

                    // With no domain set, the URL is presigned on the endpoint, path /tp-test/key,
                    // and carries a signature parameter.
                    assertThat(MinioFileUtils.getAccessUrl(key, 600))
                            .startsWith("http://127.0.0.1:" + s3.getHttpPort() + "/tp-test/" + key).contains("X-Amz-Signature=");
                    MinioProperties properties = ctx.getBean(MinioProperties.class);
                    // The bound properties bean is read on each call, so setting a domain switches
                    // to the unsigned domain/bucket/key form; clearing it again keeps later steps
                    // unaffected.
                    properties.setDomain("https://files.example.test");
                    assertThat(MinioFileUtils.getAccessUrl(key, 600)).isEqualTo("https://files.example.test/tp-test/" + key);
                    properties.setDomain(null);

                    // Parts arrive out of order, part 2 before part 1, yet completion must join
                    // them by part number into first-second.
                    String uploadId = MinioFileUtils.initMultipartUpload("big.txt", 10L, "text/plain", "multi", "b4", "t4");
                    MinioFileUtils.uploadPart(uploadId, 2, new ByteArrayInputStream("-second".getBytes(StandardCharsets.UTF_8)), 7);
                    MinioFileUtils.uploadPart(uploadId, 1, new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8)), 5);
                    FileUploadResult whole = MinioFileUtils.completeMultipartUpload(uploadId, Arrays.asList("e1", "e2"));
                    assertThat(whole.isSuccess()).isTrue();
                    assertThat(read(whole.getFileInfo().getStoragePath())).isEqualTo("first-second");
                    // After completion, no object remains under the final key with a .part1
                    // suffix.
                    assertThat(MinioFileUtils.exists(whole.getFileInfo().getStoragePath() + ".part1")).isFalse();

                    // Once an upload is cancelled, a further uploadPart on its id must throw a
                    // RuntimeException.
                    String cancelled = MinioFileUtils.initMultipartUpload("c.txt", 1L, "text/plain", "multi", "b5", "t5");
                    MinioFileUtils.cancelMultipartUpload(cancelled);
                    assertThatThrownBy(() -> MinioFileUtils.uploadPart(cancelled, 1, new ByteArrayInputStream(new byte[] {1}), 1))
                            .isInstanceOf(RuntimeException.class);

                    // downloadToLocal writes the object to the given path and returns true; for a
                    // missing key it returns false.
                    Path target = local.resolve("down.txt");
                    assertThat(MinioFileUtils.downloadToLocal(key, target.toString())).isTrue();
                    assertThat(target).hasContent("hello");
                    assertThat(MinioFileUtils.downloadToLocal("docs/none.txt", local.resolve("none").toString())).isFalse();

                    // delete returns true and the key is gone; deleteBatch returns the number of
                    // objects removed, 2 here.
                    assertThat(MinioFileUtils.delete(key)).isTrue();
                    assertThat(MinioFileUtils.exists(key)).isFalse();
                    assertThat(MinioFileUtils.deleteBatch(Arrays.asList(batch.get(0).getFileInfo().getStoragePath(),
                            batch.get(1).getFileInfo().getStoragePath()))).isEqualTo(2);
                    assertThat(MinioFileUtils.exists(batch.get(0).getFileInfo().getStoragePath())).isFalse();

                    // A directory containing .. is refused: the result is a failure whose message
                    // names the rejected path.
                    FileUploadResult refused = MinioFileUtils.upload(file("evil.txt", "x"), "docs/../etc", "b6", "t6");
                    assertThat(refused.isSuccess()).isFalse();
                    assertThat(refused.getErrorMessage()).contains("docs/../etc");
                });
    }
}
