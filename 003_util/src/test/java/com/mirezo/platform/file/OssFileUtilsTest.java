/*
 * Drives the static OssFileUtils methods against a local OSS-compatible HTTP server, with the
 * utility enabled through FileStorageAutoConfiguration by tp.oss.* properties. The steps build on
 * one another in one bucket: uploads feed the downloads, the zip, listings, copy and delete, and a
 * multipart upload closes the run. Expected listing strings depend on keys staying in lexical
 * order.
 */
package com.mirezo.platform.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.oss.common.comm.IdleConnectionReaper;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.PartETag;
import com.mirezo.platform.core.bo.FileBO;
import com.mirezo.platform.file.config.FileStorageAutoConfiguration;
import com.mirezo.platform.file.model.OssObjectRsp;
import com.mirezo.platform.file.util.OssFileUtils;
import com.mirezo.platform.stubs.OssServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.util.StreamUtils;

/**
 * OssFileUtils against the OSS stand-in of stubs/, through FileStorageAutoConfiguration with tp.oss.enable=true.
 */
class OssFileUtilsTest {

    static OssServerStub oss;

    @BeforeAll
    static void start() throws Exception {
        oss = OssServerStub.start(0);
    }

    @AfterAll
    static void stop() {
        oss.stop();
    }

    private static String keys(List<OSSObjectSummary> summaries) {
        return summaries.stream().map(OSSObjectSummary::getKey).collect(Collectors.joining(","));
    }

    @Test
    void ossFileCalls(@TempDir Path local) {
        // The access URL is endpoint/bucket, so an object's public address is endpoint/tp-oss/key,
        // which uploadByUrl fetches below.
        String endpoint = "http://127.0.0.1:" + oss.getPort();
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(FileStorageAutoConfiguration.class))
                .withPropertyValues("tp.oss.enable=true", "tp.oss.endpoint=" + endpoint, "tp.oss.accesskey=any",
                        "tp.oss.secret=anysecret", "tp.oss.bucketname=tp-oss", "tp.oss.access.url=" + endpoint + "/tp-oss")
                .run(ctx -> {
                    // The configuration bean named tpOssConfig must exist once tp.oss.enable is
                    // true.
                    assertThat(ctx).hasBean("tpOssConfig");
                    File a = Files.write(local.resolve("a.txt"), "line1\nline2".getBytes(StandardCharsets.UTF_8)).toFile();
                    // The slashes around the directory do not reach the key: a.txt uploaded to
                    // /docs/ is read back as docs/a.txt.
                    OssFileUtils.uploadFileToPath(a, "/docs/", null);
                    assertThat(OssFileUtils.streamingDownloadFromPath("docs/a.txt", null)).isEqualTo("line1\nline2");
                    // Storing a string returns 200, and its key /docs/b.log is read back later as
                    // docs/b.log.
                    assertThat(OssFileUtils.uploadContentToPath("content-b", "/docs/b.log", null)).isEqualTo(200);

                    // uploadByUrl downloads the public URL of docs/b.log and stores those bytes
                    // under a new key.
                    OssFileUtils.uploadByUrl(endpoint + "/tp-oss/docs/b.log", "web/b-copy.log", null);
                    assertThat(OssFileUtils.streamingDownloadFromPath("web/b-copy.log", null)).isEqualTo("content-b");

                    // With rename off, the local file keeps the object's name; with it on, the
                    // name changes but keeps the .log extension.
                    File plain = OssFileUtils.downloadFileFromPath("/docs/a.txt", null, false);
                    assertThat(plain.getName()).isEqualTo("a.txt");
                    assertThat(plain).hasContent("line1\nline2");
                    File renamed = OssFileUtils.downloadFileFromPath("docs/b.log", null, true);
                    assertThat(renamed.getName()).endsWith(".log").isNotEqualTo("b.log");
                    assertThat(renamed).hasContent("content-b");
                    // Reading a missing key throws a RuntimeException.
                    assertThatThrownBy(() -> OssFileUtils.streamingDownloadFromPath("docs/none.txt", null)).isInstanceOf(RuntimeException.class);
                    // docs.v1/noext has a dot only in its folder, so a renamed download must carry
                    // no extension rather than one taken from .v1/noext.
                    OssFileUtils.uploadContentToPath("no extension", "docs.v1/noext", null);
                    File renamedNoExt = OssFileUtils.downloadFileFromPath("docs.v1/noext", null, true);
                    assertThat(renamedNoExt.getName()).doesNotContain(".").isNotEqualTo("noext");
                    assertThat(renamedNoExt).hasContent("no extension");

                    // Each FileBO pairs an object key with an entry name, and the key's extension
                    // is appended: first becomes first.txt, second becomes second.log, and third
                    // stays bare because noext has no extension.
                    File zip = OssFileUtils.downLoadZipFile(Arrays.asList(new FileBO("docs/a.txt", "first"), new FileBO("docs/b.log", "second"),
                            new FileBO("docs.v1/noext", "third")), "z", null);
                    Map<String, String> entries = new HashMap<>();
                    try (ZipFile zipFile = new ZipFile(zip)) {
                        for (ZipEntry entry : Collections.list(zipFile.entries())) {
                            entries.put(entry.getName(), StreamUtils.copyToString(zipFile.getInputStream(entry), StandardCharsets.UTF_8));
                        }
                    }
                    assertThat(entries).containsOnlyKeys("first.txt", "second.log", "third")
                            .containsEntry("first.txt", "line1\nline2").containsEntry("second.log", "content-b");

                    OssFileUtils.uploadContentToPath("c", "docs/sub/c.txt", null);
                    // Listing docs without recursion returns only direct children; listing docs/
                    // recursively also returns docs/sub/c.txt.
                    assertThat(keys(OssFileUtils.listFiles("docs", false, null))).isEqualTo("docs/a.txt,docs/b.log");
                    assertThat(keys(OssFileUtils.listFiles("docs/", true, null))).isEqualTo("docs/a.txt,docs/b.log,docs/sub/c.txt");

                    // Keys are zero-padded, m000 to m100, so a recursive listing must return all
                    // 101 of them, not only the first 100.
                    for (int i = 0; i < 101; i++) {
                        OssFileUtils.uploadContentToPath("m", String.format("many/m%03d", i), null);
                    }
                    assertThat(OssFileUtils.listFiles("many", true, null)).hasSize(101);

                    for (int i = 1; i <= 5; i++) {
                        OssFileUtils.uploadContentToPath("p" + i, "page/p" + i, null);
                    }
                    List<String> pages = new ArrayList<>();
                    String marker = null;
                    OssObjectRsp rsp;
                    // Pages of two are walked by feeding nextMarker back until truncated is false;
                    // five keys give 2, 2 and 1, where + marks a truncated page.
                    do {
                        rsp = OssFileUtils.listFilesByPage(marker, 2, "page/", null);
                        pages.add(keys(rsp.getOssObjectSummaries()) + (rsp.isTruncated() ? "+" : ""));
                        marker = rsp.getNextMarker();
                    } while (rsp.isTruncated());
                    assertThat(pages).containsExactly("page/p1,page/p2+", "page/p3,page/p4+", "page/p5");

                    // Copies docs/a.txt to copy/a.txt with nulls for the first two arguments; the
                    // copy is read back through the same default bucket.
                    OssFileUtils.copyFile(null, null, "docs/a.txt", "copy/a.txt", null);
                    assertThat(OssFileUtils.streamingDownloadFromPath("copy/a.txt", null)).isEqualTo("line1\nline2");

                    // With false as the last argument, the deleted keys come back; with null the
                    // list is empty, yet p3 is still deleted, since only p4 and p5 remain.
                    assertThat(OssFileUtils.removeOssFile(Arrays.asList("page/p1", "page/p2"), null, false))
                            .containsExactlyInAnyOrder("page/p1", "page/p2");
                    assertThat(OssFileUtils.removeOssFile(Collections.singletonList("page/p3"), null, null)).isEmpty();
                    assertThat(keys(OssFileUtils.listFiles("page", true, null))).isEqualTo("page/p4,page/p5");

                    // Two local part files whose joined content is part-one|part-two.
                    File part1 = Files.write(local.resolve("p1"), "part-one|".getBytes(StandardCharsets.UTF_8)).toFile();
                    File part2 = Files.write(local.resolve("p2"), "part-two".getBytes(StandardCharsets.UTF_8)).toFile();
                    // The number of connection managers registered with IdleConnectionReaper must
                    // be unchanged after the multipart calls, so those calls leave no extra client
                    // registered.
                    int clientsBefore = IdleConnectionReaper.size();
                    // The key is passed with a leading slash here and without one in the later
                    // calls, and both forms must work together.
                    String uploadId = OssFileUtils.getMulitipartUploadId(null, "/multi/whole.txt");
                    // Part 2 is uploaded before part 1; completing with the ETags in part order
                    // yields part-one|part-two.
                    PartETag second = OssFileUtils.mulitipartUpload(null, part2, "multi/whole.txt", uploadId, 2);
                    PartETag first = OssFileUtils.mulitipartUpload(null, part1, "multi/whole.txt", uploadId, 1);
                    OssFileUtils.completeMultipartUpload(null, uploadId, "multi/whole.txt", Arrays.asList(first, second));
                    assertThat(IdleConnectionReaper.size()).isEqualTo(clientsBefore);
                    assertThat(OssFileUtils.streamingDownloadFromPath("multi/whole.txt", null)).isEqualTo("part-one|part-two");
                });
    }
}
