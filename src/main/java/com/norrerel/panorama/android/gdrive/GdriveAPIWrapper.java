/*
 * Reaches Google Drive as a service account: a PKCS#12 key read from the app's assets yields a
 * private key, the key backs a credential limited to a single Drive scope, and that credential
 * authorizes every request made by the Drive client. The client lives in one shared field. Either
 * initialize or getDrive must fill it before getFileByID runs. getFileByID reads a file's metadata
 * to get its size, then opens a stream on its download URL.
 */
package com.norrerel.panorama.android.gdrive;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Clock;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.ArrayList;

public class GdriveAPIWrapper {
    private static final String TAG = "NORREREL-PANORAMA-GDRIVEAPI";

    /**
     * Service account ID and asset path of the key file, both fixed at construction and read only
     * when the client is built.
     */
    private final String SERVICE_ACCOUNT_EMAIL;
    private final String PRIVATE_KEY_FILE_PATH;
    private final AssetManager assets;

    private Drive service;

    public GdriveAPIWrapper(String saccount, String privateKeyFP, AssetManager assets) {
        this.SERVICE_ACCOUNT_EMAIL = saccount;
        this.PRIVATE_KEY_FILE_PATH = privateKeyFP;
        this.assets = assets;
    }

    /**
     * Builds the client eagerly. Any failure is logged and rethrown as GdriveException, and
     * service keeps its previous value, which is null if no build has succeeded yet.
     */
    public synchronized void initialize() throws GdriveException {
        try {
            service = getDriveService();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            throw new GdriveException(e);
        }
    }

    /**
     * Returns {size as Double, content stream}. On IOException the error is only logged, so the
     * caller may get 0 with a null stream, or the real size with a null stream if only the
     * download failed. Callers must check index 1 and close the stream.
     */
    public Object[] getFileByID(String googleDriveFileID) {
        InputStream stream = null;
        double downloadBytesize = 0;
        try {
            File file = service.files().get(googleDriveFileID).execute();
            // The metadata size is unboxed and widened to double, so index 0 is boxed as a Double,
            // not a Long.
            downloadBytesize = file.getFileSize();

            HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
            stream = resp.getContent();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return new Object[]{downloadBytesize, stream};
    }

    /**
     * Builds the client lazily on first use. Unlike initialize, this is not synchronized and lets
     * the underlying exceptions through unwrapped.
     */
    public Drive getDrive() throws GeneralSecurityException, IOException, URISyntaxException {
        if(service == null) service = getDriveService();
        return service;
    }

    /**
     * Builds and returns a Drive service object authorized with the service account.
     *
     * @return Drive service object that is ready to make requests.
     */
    private final Drive getDriveService() throws GeneralSecurityException, IOException, URISyntaxException {
        HttpTransport httpTransport = new NetHttpTransport();
        JacksonFactory jsonFactory = new JacksonFactory();
        // The list holds exactly one scope, so the credential is granted that scope alone.
        ArrayList<String> onlyFilesScoped = new ArrayList<String>();
        onlyFilesScoped.add("https://www.googleapis.com/auth/drive.file");
        InputStream in = assets.open(PRIVATE_KEY_FILE_PATH);
        GoogleCredential credential = new GoogleCredential.Builder()
                .setTransport(httpTransport)
                .setJsonFactory(jsonFactory)
                .setServiceAccountId(SERVICE_ACCOUNT_EMAIL)
                .setServiceAccountScopes(onlyFilesScoped)
                .setClock(Clock.SYSTEM)
                .setServiceAccountPrivateKey(this.getPrivateKey(in))
                // Google's servers unless the panorama.token.url and panorama.drive.url settings say otherwise.
                .setTokenServerEncodedUrl(System.getProperty("panorama.token.url", GoogleOAuthConstants.TOKEN_SERVER_URL))
                .build();
        // The credential acts as the request initializer, so it authorizes every Drive request
        // with the service account's token.
        return new Drive.Builder(httpTransport, jsonFactory, null).setHttpRequestInitializer(credential)
                .setRootUrl(System.getProperty("panorama.drive.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("norrerelPanorama").build();
    }

    /**
     * Builds a KeyStore, then loads the PrivateKey of the given file and returns.
     *
     * @param P12_file_in Private key in .p12 format.
     * @return PrivateKey object
     */
    private PrivateKey getPrivateKey(InputStream P12_file_in) throws KeyStoreException, IOException, GeneralSecurityException {
        // Opens the stream as a PKCS#12 keystore and extracts the key under a fixed alias and
        // passwords. A mismatch surfaces as GeneralSecurityException, which initialize then wraps.
        return SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(),
                P12_file_in, "notasecret", "privatekey", "notasecret");
    }

}
