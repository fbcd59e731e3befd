package de.dortabex.helpers;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.dortabex.AppContext;
import de.dortabex.cloud.drive.DriveConnector;
import de.dortabex.ui.custom.CustomProgressHud;

/**
 * One shared entry point to Google Drive. It keeps the DriveConnector of the last
 * initGoogleDrive call and the Activity that made it, which also hosts the progress HUD.
 */
public class GoogleDriveHelper {

    private static GoogleDriveHelper instance;

    private DriveConnector driveConnector;
    private Activity activity;

    private GoogleDriveHelper() {
    }

    public static GoogleDriveHelper getInstance() {
        if (instance == null) {
            instance = new GoogleDriveHelper();
        }
        return instance;
    }

    /**
     * The listener is told at once when an account is already signed in. With startSignIn the
     * sign-in screen opens otherwise; its result comes back to the Activity as
     * DriveConnector.REQ_SIGN_IN.
     */
    public void initGoogleDrive(Activity activity, DriveConnector.OnReadyListener listener, boolean startSignIn) {
        this.activity = activity;
        driveConnector = new DriveConnector(activity, listener);
        if (startSignIn) {
            driveConnector.startSignin();
        }
    }

    /**
     * Null until initGoogleDrive has run.
     */
    public DriveConnector getDriveConnector() {
        return driveConnector;
    }

    public boolean isLoggedIn() {
        return GoogleSignIn.getLastSignedInAccount(AppContext.getContext()) != null;
    }

    public void signOut() {
        getConnector().signOut();
    }

    /**
     * Success receives the FileList of the first page of files.
     */
    public void listFiles(OnSuccessListener successListener, OnFailureListener failureListener) {
        getConnector().listFiles()
                .addOnSuccessListener(successListener)
                .addOnFailureListener(failureListener);
    }

    /**
     * Stores the Drive file in the diaries directory. Success receives a Pair of the Drive
     * metadata and the local java.io.File.
     */
    public void downloadFile(String driveFileId, OnSuccessListener successListener, OnFailureListener failureListener) {
        getConnector().readFile(driveFileId)
                .addOnSuccessListener(successListener)
                .addOnFailureListener(failureListener);
    }

    /**
     * Overwrites the Drive file of that name, or creates it in the Dortabex folder, which is
     * created first if missing.
     */
    public void uploadFile(final String fileName, final String mimeType, final InputStreamContent content,
                           final OnSuccessListener successListener, final OnFailureListener failureListener) {
        final DriveConnector connector = getConnector();
        connector.checkIfDortabexFolderExistsOrCreate(new OnSuccessListener() {
            @Override
            public void onSuccess(final Object folderId) {
                connector.listFileIdsForName(fileName).addOnSuccessListener(new OnSuccessListener<FileList>() {
                    @Override
                    public void onSuccess(FileList fileList) {
                        if (fileList != null && fileList.getFiles() != null && !fileList.getFiles().isEmpty()) {
                            saveFile(connector, fileList.getFiles().get(0).getId(), fileName, content, successListener, failureListener);
                        } else {
                            connector.createFile(fileName, mimeType, (String) folderId).addOnSuccessListener(new OnSuccessListener<File>() {
                                @Override
                                public void onSuccess(File file) {
                                    saveFile(connector, file.getId(), fileName, content, successListener, failureListener);
                                }
                            }).addOnFailureListener(failureListener);
                        }
                    }
                }).addOnFailureListener(failureListener);
            }
        }, failureListener);
    }

    private void saveFile(DriveConnector connector, String fileId, String fileName, InputStreamContent content,
                          OnSuccessListener successListener, OnFailureListener failureListener) {
        connector.saveFile(fileId, fileName, content)
                .addOnSuccessListener(successListener)
                .addOnFailureListener(failureListener);
    }

    public void startRefreshAnimation(int resId) {
        if (activity instanceof FragmentActivity) {
            CustomProgressHud.show(activity.getString(resId), ((FragmentActivity) activity).getSupportFragmentManager());
        }
    }

    public void stopRefreshAnimation() {
        CustomProgressHud.hide();
    }

    // A signed-in account from an earlier launch needs no initGoogleDrive to be used.
    private DriveConnector getConnector() {
        if (driveConnector == null) {
            driveConnector = new DriveConnector(activity != null ? activity : AppContext.getContext(), null);
        }
        return driveConnector;
    }
}
