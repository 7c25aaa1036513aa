/*
 * Exercises FtpUtils end to end against an embedded FTPS server that is started once for the class
 * on a free port, using a temporary directory as the server root. Server-side checks read that
 * directory directly, so a remote /in/day1/a.txt is home/in/day1/a.txt. Most steps build a fresh
 * FtpUtils for a single call, while backupFtp and batch are closed with closeFtp after use.
 */
package com.mirezo.platform.file;

import static org.assertj.core.api.Assertions.assertThat;

import com.mirezo.platform.file.config.FtpConfig;
import com.mirezo.platform.file.util.FtpUtils;
import com.mirezo.platform.stubs.FtpsServerStub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FtpUtils against Apache FtpServer with explicit TLS, started from stubs/.
 */
class FtpUtilsTest {

    static FtpsServerStub server;
    static File home;
    static FtpConfig config;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("ftp-home").toFile();
        // Port 0 lets the stub choose a free port, which getPort returns for the config;
        // tester/secret is the account the passing tests log in with.
        server = FtpsServerStub.start(0, "tester", "secret", home);
        config = new FtpConfig("127.0.0.1", String.valueOf(server.getPort()), "tester", "secret");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void uploadListDownloadAndDelete(@TempDir Path local) throws Exception {
        // The CR LF in the text and the bytes 0, 255, 13 and 10 make the exact binary comparisons
        // below fail if a transfer alters line endings or high bytes.
        byte[] textA = "first line\r\nsecond line".getBytes(StandardCharsets.UTF_8);
        byte[] bytesB = {0, 1, 2, (byte) 255, 13, 10};
        Path fileA = Files.write(local.resolve("source-a.txt"), textA);

        // Uploads by local path and by stream into a remote directory that did not exist before;
        // the file under home proves /in/day1 was created.
        assertThat(new FtpUtils(config).uploadFile("/in/day1", "a.txt", fileA.toString())).isTrue();
        assertThat(new FtpUtils(config).uploadFile("/in/day1", "b.bin", new ByteArrayInputStream(bytesB))).isTrue();
        assertThat(new File(home, "in/day1/a.txt")).hasBinaryContent(textA);

        FtpUtils ftp = new FtpUtils(config);
        // One connection serves the existence checks and the listing, and the listing must contain
        // exactly the two uploaded names.
        assertThat(ftp.existFile("/in/day1/a.txt")).isTrue();
        assertThat(ftp.existFile("/in/day1/missing.txt")).isFalse();
        FTPFile[] listed = ftp.getFtpFile("/in/day1");
        assertThat(Arrays.stream(listed).map(FTPFile::getName).collect(Collectors.toList())).containsExactlyInAnyOrder("a.txt", "b.bin");

        Path one = Files.createDirectory(local.resolve("one"));
        // Given a file name, only that file is fetched, so the target directory ends up holding
        // a.txt and nothing else.
        assertThat(new FtpUtils(config).downloadFile("/in/day1", one.toString(), "a.txt")).isTrue();
        assertThat(one.toFile().list()).containsExactly("a.txt");
        assertThat(one.resolve("a.txt")).hasBinaryContent(textA);

        Path all = Files.createDirectory(local.resolve("all"));
        // Without a file name, every file in the remote directory is downloaded.
        assertThat(new FtpUtils(config).downloadFile("/in/day1", all.toString())).isTrue();
        assertThat(all.resolve("a.txt")).hasBinaryContent(textA);
        assertThat(all.resolve("b.bin")).hasBinaryContent(bytesB);

        Path backup = Files.createDirectory(local.resolve("backup"));
        FtpUtils backupFtp = new FtpUtils(config);
        // backupFtp is closed with closeFtp after the call; afterwards only the content of b.bin
        // is checked.
        assertThat(backupFtp.backupDownloadFile("/in/day1", backup.toString())).isTrue();
        backupFtp.closeFtp();
        assertThat(backup.resolve("b.bin")).hasBinaryContent(bytesB);

        // After a.txt is deleted and then b.bin through deleteFileBatch, the remote directory
        // still exists but is empty.
        assertThat(new FtpUtils(config).deleteFile("/in/day1", "a.txt")).isTrue();
        assertThat(new File(home, "in/day1/a.txt")).doesNotExist();
        FtpUtils batch = new FtpUtils(config);
        assertThat(batch.deleteFileBatch("/in/day1", "b.bin")).isTrue();
        batch.closeFtp();
        assertThat(new File(home, "in/day1").list()).isEmpty();
    }

    @Test
    void failuresAreReportedAndPathsFollowTheCaller(@TempDir Path local) throws Exception {
        // Places /fail/day1/c.txt so the failure cases below have an existing directory and file
        // to run into.
        Path file = Files.write(local.resolve("c.txt"), new byte[] {7});
        assertThat(new FtpUtils(config).uploadFile("/fail/day1", "c.txt", file.toString())).isTrue();
        // The name day1 already belongs to a directory under /fail, so uploading a file with that
        // name returns false.
        assertThat(new FtpUtils(config).uploadFile("/fail", "day1", file.toString())).isFalse();
        // Downloading a directory name, a missing file or a missing directory each returns false
        // instead of throwing; deleting from a missing directory also fails and leaves c.txt in
        // place.
        assertThat(new FtpUtils(config).downloadFile("/fail", local.toString(), "day1")).isFalse();
        assertThat(new FtpUtils(config).downloadFile("/fail/day1", local.toString(), "missing.txt")).isFalse();
        assertThat(new FtpUtils(config).downloadFile("/fail/missing", local.toString())).isFalse();
        assertThat(new FtpUtils(config).deleteFile("/fail/missing", "c.txt")).isFalse();
        assertThat(new File(home, "fail/day1/c.txt")).exists();

        FtpUtils ftp = new FtpUtils(config);
        // After changing into /fail, absolute paths still resolve from the server root: /made/here
        // appears as home/made/here.
        ftp.changeWorkingDirectory("/fail");
        ftp.createDirecroty("/made/here");
        assertThat(new File(home, "made/here")).isDirectory();
        assertThat(ftp.getFtpFile("/fail/day1")).hasSize(1);
        // The same connection can still upload after those directory changes, creating /fail/day2
        // along the way.
        assertThat(ftp.uploadFile("/fail/day2", "d.txt", new ByteArrayInputStream(new byte[] {8}))).isTrue();
        assertThat(new File(home, "fail/day2/d.txt")).hasBinaryContent(new byte[] {8});
    }

    @Test
    void wrongPasswordFailsTheUpload(@TempDir Path local) throws Exception {
        Path file = Files.write(local.resolve("x.txt"), new byte[] {1});
        // Same user with a bad password: the upload reports false and no directory appears on the
        // server.
        FtpConfig wrong = new FtpConfig("127.0.0.1", String.valueOf(server.getPort()), "tester", "wrong");
        assertThat(new FtpUtils(wrong).uploadFile("/denied", "x.txt", file.toString())).isFalse();
        assertThat(new File(home, "denied")).doesNotExist();
    }
}
