/*
 * Runs GoogleDriveFileUploader.main end to end against an in-process DriveStub, then checks the
 * stub's in-memory entries and the text the run printed. Each test gets a fresh stub on a free
 * port, whose address goes into system properties. Standard output is redirected into a buffer
 * that tearDown restores. The upload helper makes a new RSA key and a temporary source file on
 * every call, so two calls in one test share only the stub's state, such as an existing folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GoogleDriveFileUploaderTest {

    private DriveStub stub;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the operating system pick a free port, which the next line reads back from
        // the server's bound address.
        stub = new DriveStub(0);
        String url = "http://127.0.0.1:"+stub.server.getAddress().getPort()+"/";
        // rootUrl and tokenServerUrl are pointed at the stub so the run makes no call outside this
        // machine; the token address is the root plus "token", matching the stub's POST /token
        // route.
        System.setProperty("rootUrl", url);
        System.setProperty("tokenServerUrl", url+"token");
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        // Zero delay stops the server at once, so the next test's fresh stub starts without
        // waiting on this one.
        stub.server.stop(0);
    }

    private void upload(byte[] content, String destFileName, String shareEmail) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // getEncoded on an RSA private key yields PKCS#8 bytes, so the key argument is Base64 of
        // PKCS#8 with a random key per call.
        String privateKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        Path src = Files.write(Files.createTempFile("upload", ".bin"), content);
        // Arguments in order: key, service account email, source path, folder name, destination
        // file name, and the address to share with.
        GoogleDriveFileUploader.main(privateKey, "uploader@project.iam.gserviceaccount.com", src.toString(), "builds", destFileName, shareEmail);
    }

    private List<DriveStub.Entry> named(String name) {
        return stub.entries.stream().filter(entry -> name.equals(entry.name)).collect(Collectors.toList());
    }

    @Test
    public void otherArgumentCountPrintsUsage() throws Exception {
        GoogleDriveFileUploader.main("only", "two");
        assertTrue(out.toString().contains("USAGE\njava -jar GoogleDriveFileUploader.jar private_key serviceAccountEmail"));
        assertTrue(out.toString().contains("return main with param error"));
    }

    @Test
    public void uploadsIntoSharedFolderAndReusesItOnTheNextRun() throws Exception {
        upload(new byte[] {1, 2, 3}, "first.zip", "user@example.com");
        upload(new byte[] {4}, "second.zip", "user@example.com");

        // A single "builds" entry after two runs shows the second run found the first run's folder
        // instead of creating another.
        assertEquals(1, named("builds").size());
        DriveStub.Entry folder = named("builds").get(0);
        assertEquals("application/vnd.google-apps.folder", folder.mimeType);
        assertEquals(Collections.singletonMap("user@example.com", "writer"), folder.permissions);
        DriveStub.Entry first = named("first.zip").get(0);
        assertEquals(folder.id, first.parent);
        assertEquals("application/zip", first.mimeType);
        assertArrayEquals(new byte[] {1, 2, 3}, first.bytes.toByteArray());
        DriveStub.Entry second = named("second.zip").get(0);
        assertEquals(folder.id, second.parent);
        assertTrue(out.toString().contains("share file id :"+second.id));
        // message.txt is read relative to the working directory and must hold the download link
        // built from the second upload's id.
        assertTrue(Files.readString(Paths.get("message.txt")).contains("download url:https://docs.google.com/uc?export=download&id="+second.id+"\n"));
    }

    @Test
    public void refusedShareFailsWithItsErrorAndUploadsNothing() throws Exception {
        try {
            upload(new byte[] {7}, "file.zip", "not-an-email");
            fail("no exception for a refused share");
        } catch( java.io.IOException e ) {
            // The stub answers the permission request with 400 "Invalid email address" because the
            // address has no "@", and the exception message carries that status and text.
            assertEquals("share failed :400 Invalid email address", e.getMessage());
        }
        assertTrue(out.toString().contains("onFail"));
        // The folder exists with no permission, so it was created before the share was refused,
        // and no file upload followed.
        assertTrue(named("builds").get(0).permissions.isEmpty());
        assertTrue(named("file.zip").isEmpty());
    }

    @Test
    public void keyThatIsNotBase64Pkcs8ThrowsBeforeAnyRequest() throws Exception {
        try {
            GoogleDriveFileUploader.main("bm90IGEga2V5", "uploader@project.iam.gserviceaccount.com", "src.zip", "builds", "file.zip", "user@example.com");
            fail("no exception for a key that is not PKCS#8");
        } catch( java.security.spec.InvalidKeySpecException e ) {
            // A request count of zero shows the key was rejected before any network call, the
            // token request included.
            assertEquals(0, stub.requests);
        }
    }
}
