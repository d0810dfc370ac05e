/*
 * Command-line tool that signs in to Google Drive as a service account with a Base64 PKCS#8 RSA
 * key, finds or creates a folder by name, gives one email address writer access to that folder,
 * uploads a local file into it, and writes a download link to message.txt. main reads six
 * arguments, builds the credential and the Drive client, then calls uploadFile, which calls
 * shareFile before it sends the file. The system properties tokenServerUrl and rootUrl replace the
 * default token and API endpoints. getCredentials builds an installed-app OAuth flow with a local
 * callback and tokens kept on disk.
 */
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.mortbay.util.SingletonList;

public class GoogleDriveFileUploader {

    private static final String APPLICATION_NAME = "Google Drive API";
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    private static final List<String> SCOPES = Collections.singletonList(DriveScopes.DRIVE);

    public static void main(String ...args) throws Exception {
        System.out.println("start main");
        // Exactly six positional arguments are required; any other count prints the usage text and
        // returns before any network call.
        if( args.length != 6 ) {
            System.out.println("----------------------------\nUSAGE\njava -jar GoogleDriveFileUploader.jar private_key serviceAccountEmail uploadFilePath folderName destFileName shareEmail\n----------------------------\n");
            System.out.println("return main with param error");
            return;
        }

        // tmpIdx moves forward once per read, so the arguments are taken in the order of the usage
        // line: key, account email, source path, folder name, destination name, share email.
        int tmpIdx = 0;
        String privateKey = args[tmpIdx++];
        String serviceAccountEmail = args[tmpIdx++];
        String uploadFilePath = args[tmpIdx++];
        String folderName = args[tmpIdx++];
        String destFileName = args[tmpIdx++];
        String shareEmail = args[tmpIdx++];

        // Build a new authorized API client service.
        NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();

        // The private key argument is a Base64-encoded PKCS#8 RSA key.
        byte[] encoded = Base64.getDecoder().decode(privateKey);
        // A string that is not Base64 makes decode throw IllegalArgumentException, and bytes that
        // are not a PKCS#8 RSA key make generatePrivate throw InvalidKeySpecException, so main
        // stops before it contacts Drive.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        KeySpec spec = new PKCS8EncodedKeySpec(encoded);
        PrivateKey serviceAccountPrivateKey = keyFactory.generatePrivate(spec);

        // The service-account credential gets its access tokens by signing an assertion with the
        // private key; the token server URL falls back to Google's default when the tokenServerUrl
        // property is unset.
        GoogleCredential credential = new GoogleCredential.Builder()
                .setTransport(HTTP_TRANSPORT)
                .setJsonFactory(JSON_FACTORY)
                .setServiceAccountId(serviceAccountEmail)
                .setServiceAccountScopes(SCOPES)
                .setServiceAccountPrivateKey(serviceAccountPrivateKey)
                .setTokenServerEncodedUrl(System.getProperty("tokenServerUrl", GoogleOAuthConstants.TOKEN_SERVER_URL))
                .build();

        Drive drive = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(System.getProperty("rootUrl", Drive.DEFAULT_ROOT_URL))
                .build();

        String uploadedFileId = uploadFile(drive, uploadFilePath, folderName, destFileName, shareEmail);

        System.out.println("share file id :"+uploadedFileId);

        // message.txt is written in the working directory and replaces any earlier copy; the link
        // is built from the uploaded file's id, and getBytes uses the platform default charset.
        FileOutputStream fos = new FileOutputStream("message.txt");
        fos.write("build completed\n".getBytes());
        fos.write(("download url:https://docs.google.com/uc?export=download&id="+uploadedFileId+"\n").getBytes());
        fos.flush();
        fos.close();

        System.out.println("return main");
    }

    /**
     * Client secrets are read from the JSON file, and tokens are stored under tokensDirectoryPath
     * so later runs can reuse them; offline access asks for a refresh token, and the stored
     * credential is keyed by the id "user".
     */
    private static Credential getCredentials(final NetHttpTransport HTTP_TRANSPORT, final String credentialsFilePath, final String tokensDirectoryPath) throws Exception{

        System.out.println("credentialFilePath:"+credentialsFilePath);
        System.out.println("tokensDirectoryPath:"+tokensDirectoryPath);

        InputStream is  = new FileInputStream(credentialsFilePath);

        if( is == null ) {
            System.out.println("Credentials File Not Found");
            throw new FileNotFoundException("Credentials file not found :"+credentialsFilePath);
        }

        GoogleClientSecrets clientSecrets =
                GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(is));
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
                .setDataStoreFactory(new FileDataStoreFactory(new java.io.File(tokensDirectoryPath)))
                .setAccessType("offline")
                .build();
        // The browser redirect comes back to a local server on port 8888, so that port has to be
        // free while authorize waits.
        LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(8888).build();
        return new AuthorizationCodeInstalledApp(flow, receiver).authorize("user");
    }


    /**
     * The order is: resolve the folder id, share the folder, then upload into it, and the return
     * value is the new file's id.
     */
    private static String uploadFile(Drive drive, String srcFileName, String folderName, String destFileName, String email) throws Exception{
        // Only one page of at most 100 entries is read, nextPageToken is not followed, and only id
        // and name are requested for each entry.
        FileList result = drive.files().list()
                .setPageSize(100)
                .setFields("nextPageToken, files(id, name)")
                .execute();

        List<File> files = result.getFiles();

        // Reuse an existing entry with the folder name, otherwise create the folder.
        boolean isExist = false;
        String pid = "";
        for( File file : files ){
            System.out.println("[info : "+file.getName()+" "+file.getId()+" "+file.getKind()+"]");
            // The match compares names only, so the first listed entry with this exact name
            // supplies pid, whatever its type.
            if( folderName.equals(file.getName())) {
                pid = file.getId();
                isExist = true;
                break;
            }
        }

        if( !isExist ) {
            File createMeta = new File();
            createMeta.setName(folderName);
            // This MIME type makes Drive create a folder instead of an ordinary file.
            createMeta.setMimeType("application/vnd.google-apps.folder");
            File created = drive.files().create(createMeta)
                    .setFields("id")
                    .execute();

            System.out.println("created folder id :"+created.getId());
            pid = created.getId();
        }

        System.out.println("share folder pid:"+pid);
        // The permission is set on the folder, not on the file, so the uploaded file gets its
        // access through its parent.
        shareFile(pid, drive, email);

        File file = new File();
        file.setName(destFileName);
        // pid as the only parent puts the new file inside the folder found or created above.
        file.setParents(SingletonList.newSingletonList(pid));
        java.io.File srcFile = new java.io.File(srcFileName);
        // The upload is always labelled application/zip, whatever the source file holds, and
        // FileContent reads the file from disk when the request is sent.
        FileContent fileContent = new FileContent("application/zip", srcFile);
        File uploadedFile = drive.files().create(file, fileContent)
                .setFields("id")
                .execute();

        System.out.println("uploaded file id : "+uploadedFile.getId());
        return uploadedFile.getId();
    }

    private static void shareFile(String fileId, Drive drive, String email) throws Exception {
        // A rejected permission throws from onFailure with the service's message, so batch.execute
        // fails and nothing is uploaded without the share.
        JsonBatchCallback<Permission> callback = new JsonBatchCallback<Permission>() {
            @Override
            public void onFailure(GoogleJsonError e,
                                  HttpHeaders responseHeaders)
                    throws IOException {
                System.out.println("onFail");
                throw new IOException("share failed :"+e.getCode()+" "+e.getMessage());
            }

            @Override
            public void onSuccess(Permission permission,
                                  HttpHeaders responseHeaders)
                    throws IOException {
                System.out.println("onSuccess");
            }
        };
        // A batch that holds a single request, so the callback runs once.
        BatchRequest batch = drive.batch();
        Permission userPermission = new Permission()
                .setType("user")
                .setRole("writer")
                .setEmailAddress(email);
        // queue only adds the permission request to the batch; nothing is sent until
        // batch.execute, which then calls onSuccess or onFailure.
        drive.permissions().create(fileId, userPermission)
                .setFields("id")
                .queue(batch, callback);

        batch.execute();
    }
}
