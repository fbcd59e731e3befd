/*
 * Connects the app to Google Drive: it signs a Google account in, builds a Drive API client for
 * that account and runs Drive requests as Play services Tasks. The constructor and handleResult
 * both end with a built client and, when a listener is set, an onReady call. Every Drive request
 * method relies on that client having been built first. All requests go through one single-thread
 * executor, so they run one after another in submission order. Their success and failure listeners
 * are added without an executor, so they are called on the main thread. The folder lookup chains a
 * name search with, when nothing is found, creation of an Apps folder and a Dortabex folder inside
 * it.
 */
package de.dortabex.cloud.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.dortabex.helpers.DeviceHelper;
import de.dortabex.prefs.SharedPreference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class DriveConnector {
	
	/**
	 * Request code for the sign-in activity; the host Activity must pass its onActivityResult
	 * arguments to handleResult, which only acts on this code.
	 */
	public static final int REQ_SIGN_IN = 18193;

	/**
	 * Setting with the root URL of the Drive API, such as "http://127.0.0.1:8080/"; empty means
	 * Google's servers.
	 */
	public static final String PREF_API_HOST = "drive_api_host";

	private static final String TAG = DriveConnector.class.getSimpleName();
	
	public interface OnReadyListener {
		public void onReady(DriveConnector drive);
	}
	
	/**
	 * One worker thread for all Drive calls, so a request submitted later never overlaps one
	 * submitted earlier.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Used to look up the signed-in account and, in startSignin, cast to an Activity, so it must
	 * be an Activity whenever sign-in is started; setContext replaces it.
	 */
	private Context context;
	private GoogleSignInClient client;
	/**
	 * Drive client for the signed-in account; it stays null until checkSignin succeeds or a
	 * sign-in result arrives, and every request method dereferences it.
	 */
	private Drive service;
	
	private OnReadyListener listener;
	
	/**
	 * Sign-in options ask for the email and three Drive scopes; if an account is already signed
	 * in, checkSignin builds the client and the listener is told at once, before the constructor
	 * returns.
	 */
	public DriveConnector(final Context context, OnReadyListener listener) {
		
		this.context = context;
		this.listener = listener;
		
	    Scope scopes[] = new Scope[3];
	    scopes[0] = new Scope("https://www.googleapis.com/auth/drive.appdata");
	    scopes[1] = new Scope("https://www.googleapis.com/auth/drive.file");
	    scopes[2] = new Scope("https://www.googleapis.com/auth/drive");
	    
	    client = GoogleSignIn.getClient(context, new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(scopes[0], scopes[1], scopes[2])
                .build());
	    
	    if (checkSignin() && listener != null) {
	    	listener.onReady(this);
	    }
	    
	}
	
	public void setListener(OnReadyListener listener) {
		this.listener = listener;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Does nothing when no account is signed in; otherwise it revokes the granted access and then
	 * signs out, without waiting on either returned Task.
	 */
	public void signOut() {
		if (!checkSignin()) {
			return;
		}
		client.revokeAccess();
		client.signOut();
	}
	
	/**
	 * Launches the Google sign-in screen only when checkSignin finds no account; the result comes
	 * back through handleResult with REQ_SIGN_IN.
	 */
	public void startSignin() {
		if (checkSignin()) {
			return;
		}
		((Activity) context).startActivityForResult(client.getSignInIntent(), REQ_SIGN_IN);
	}
	
	/**
	 * Returns true only when the result is for REQ_SIGN_IN, succeeded and carries data; a
	 * cancelled sign-in or any other request code returns false so the caller can handle it.
	 */
	public boolean handleResult(int reqCode, int resCode, Intent data) {
		if (reqCode == REQ_SIGN_IN) {
			if (resCode == Activity.RESULT_OK && data != null) {
	            handleSignInResult(data);
	            return true;
	        }
		}
		return false;
	}
	
	/**
	 * Besides answering whether an account is signed in, it rebuilds the Drive client for that
	 * account as a side effect and reads the root URL setting on each call; any exception while
	 * building makes the answer false.
	 */
	public boolean checkSignin() {
		
		GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(context);
		
		if (acc == null) {
			return false;
		}
		
		try {
			
		    // The credential authorizes requests with the drive.file scope only.
		    GoogleAccountCredential credential =
		            GoogleAccountCredential.usingOAuth2(
		                    context, Collections.singleton(DriveScopes.DRIVE_FILE));
		    credential.setSelectedAccount(acc.getAccount());
		    service = new com.google.api.services.drive.Drive.Builder(
		            AndroidHttp.newCompatibleTransport(),
		            new GsonFactory(),
		            credential)
		            .setRootUrl(getRootUrl())
		            .setApplicationName("Dortabex")
		            .build();
		    return true;
		
		} catch (Exception e) {}
		return false;
		
	}
	
    /**
     * Resolves the account from the sign-in Intent asynchronously. On success it builds the client
     * the same way checkSignin does and notifies the listener. On failure it only logs, so the
     * listener never hears of a failed sign-in.
     */
    private void handleSignInResult(Intent intent) {
        GoogleSignIn.getSignedInAccountFromIntent(intent)
    	.addOnSuccessListener((acc) -> {
    		
    		Log.d(TAG,"Signed in as " + acc.getEmail());
    		
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this.context, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(acc.getAccount());
            service = new com.google.api.services.drive.Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    credential)
                    .setRootUrl(getRootUrl())
                    .setApplicationName("Dortabex")
                    .build();
            
    		if (listener != null) {
    			listener.onReady(this);
    		}
    		        		
    	})
    	.addOnFailureListener((exception) -> {
            Log.e(TAG, "Unable to sign in.", exception);
    	});
    }

    /**
     * Creates an empty Drive file whose parent is the given fileId, so fileId must name a folder;
     * for example createFile("a.bb2", mimeType, folderId) adds a.bb2 inside that folder. A null
     * response fails the Task with an IOException.
     */
    public Task<File> createFile(String fileName, String mimeType, String fileId) {
        return Tasks.call(executor, () -> {
            File file = new File()
            		.setParents(Collections.singletonList(fileId))
            		.setMimeType(mimeType)
            		.setName(fileName);
            File googleFile = service.files().create(file).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile;
            
        });
    }
    
    /**
     * Uses the first folder named "Dortabex" anywhere in Drive. If none is found, or the search
     * fails, "Apps" is created in the root and "Dortabex" inside it. The success listener
     * receives the folder id as a String; the failure listener may receive null.
     */
    public void checkIfDortabexFolderExistsOrCreate(final OnSuccessListener successListener,final OnFailureListener failureListener) {
    	// If the search call succeeds but returns no list, getFolderIdByName calls neither handler
    	// method, so neither listener here fires.
    	getFolderIdByName("Dortabex", new DriveConnectorFileIdFoundHandler() {
			
			@Override
			public void fileIdFound(String fileId) {
				if (successListener != null) {
					successListener.onSuccess(fileId);
				}
			}
			
			@Override
			public void errorOnSearch() {
				// This try only catches errors thrown while submitting the Task; failures of the
				// Drive calls reach failureListener through addOnFailureListener.
				try {
					// Create the folder "Apps" first, then "Dortabex" inside it
					Tasks.call(executor, () -> {
						File meta = new File();
						meta.setName("Apps");
						meta.setMimeType("application/vnd.google-apps.folder");
						try {
							// Only the id field is requested, since only getId() is read from the
							// response.
							return service.files().create(meta).setFields("id").execute();
						} catch (Exception e) {
							throw e;
						}
					})
					.addOnSuccessListener(new OnSuccessListener<File>() {
						@Override
						public void onSuccess(final File file) {
							// The second request is submitted from the first one's success
							// listener, so the Dortabex folder is created only once Apps exists
							// and its id is known.
							Task<File> t = Tasks.call(executor, () -> {
								if (file != null) {
									File fileMeta = new File();
									fileMeta.setName("Dortabex");
									fileMeta.setParents(Collections.singletonList(file.getId()));
									fileMeta.setMimeType("application/vnd.google-apps.folder");
									return service.files().create(fileMeta).setFields("id, parents").execute();
								} else {
									if (failureListener != null) {
										failureListener.onFailure(null);
									}
								}
								return null;
							});
							t.addOnSuccessListener(new OnSuccessListener<File>() {
								@Override
								public void onSuccess(File fileNew) {
									// A null result means the Apps folder was missing, so it is
									// reported as a failure with a null exception.
									if (fileNew != null) {
										if (successListener != null) {
											successListener.onSuccess(fileNew.getId());
										}
									} else {
										if (failureListener != null) {
											failureListener.onFailure(null);
										}
									}
								}
							})
							.addOnFailureListener(failureListener);
						}
					})
					.addOnFailureListener(failureListener);
					
				} catch (Exception e) {
					e.printStackTrace();
					if (failureListener != null) {
						failureListener.onFailure(e);
					}
				}
			}
		});
    }
    
    /**
     * Fetches the metadata and then the content of a Drive file, and writes the content into the
     * diaries directory under the file's Drive name, replacing any file already there. The Task
     * yields the metadata and the local File.
     */
    public Task<Pair<File, java.io.File>> readFile(String fileId) {
    	
        return Tasks.call(executor, () -> {

        	// Metadata read
        	service.files().get(fileId).setFields("id, name, createdTime, modifiedTime");
        	
        	// File read
        	Drive.Files.Get getReq = service.files().get(fileId);
        	// execute() on this request returns the metadata; executeMediaAsInputStream on the
        	// same request then downloads the content.
        	File meta = getReq.execute();
        	
        	// The Drive name becomes part of the local path, so a name such as "../x" or "a/b" is
        	// rejected before anything is written.
        	if (!isPlainFileName(meta.getName())) {
        		throw new IOException("Invalid file name: " + meta.getName());
        	}
        	
        	InputStream sourceInputStream = getReq.executeMediaAsInputStream();
        	
        	String targetPath = DeviceHelper.getDiariesDirectoryPath() + java.io.File.separator + meta.getName();
        	
    		OutputStream os = null;
    		try {
    			os = new FileOutputStream(targetPath);
    			GZIPInputStream gzipInputStream = (GZIPInputStream) sourceInputStream;
    			// Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends
    			// the loop.
    			byte[] buffer = new byte[1024];
                int len;
                while ((len = gzipInputStream.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                os.close();
    			gzipInputStream.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    			throw e;
    		} finally {
    			if (os != null) {
    				os.close();
    			}
    			sourceInputStream.close();
    		}
        	
            return Pair.create(meta, new java.io.File(targetPath));
        });
    }
    
    /**
     * Replaces both the name and the content of the Drive file with fileId in one update call; the
     * Task completes with null on success and fails with whatever the call throws.
     */
    public Task<Void> saveFile(String fileId, String fileName, InputStreamContent inputStreamContent) {
        return Tasks.call(executor, () -> {

            File fileMetadata = new File().setName(fileName);
            
            try {
                // Update the metadata and contents
                service.files().update(fileId, fileMetadata, inputStreamContent).execute();
            } catch (Throwable t) {
                throw t;
            }
            return null;
            
        });
    }
    
    /**
     * Lists files in the user's Drive space with only the id, name and two timestamps filled in;
     * only the first page of results is requested.
     */
    public Task<FileList> listFiles() {
        return Tasks.call(executor, () ->
            service.files().list().setSpaces("drive").setFields("files(id, name, createdTime, modifiedTime)").execute());
    }
    
    /**
     * Finds folders with exactly this name, up to 10 per page. The name is escaped so a quote in
     * it cannot end the query string early; for example Bob's becomes name='Bob\'s'.
     */
    public Task<FileList> listFolderIdForName(String folderName) {
        return Tasks.call(executor, () ->
            service.files().list().setPageSize(10)
                .setFields("nextPageToken, files(id, name)")
                .setQ("mimeType='application/vnd.google-apps.folder' and name='" + escapeQueryValue(folderName) +  "'").execute());
    }
    
    /**
     * Same as listFolderIdForName but without the folder type filter, so folders with the name
     * match as well as files.
     */
    public Task<FileList> listFileIdsForName(String fileName) {
        return Tasks.call(executor, () ->
                service.files().list().setPageSize(10)
                    .setFields("nextPageToken, files(id, name)")
                    .setQ("name='" + escapeQueryValue(fileName) +  "'").execute());
    }
    
    private static String getRootUrl() {
        String rootUrl = SharedPreference.getInstance().getStringPreference(PREF_API_HOST);
        return rootUrl.isEmpty() ? Drive.DEFAULT_ROOT_URL : rootUrl;
    }
    
    // Accepts only a single file name without directory parts
    private static boolean isPlainFileName(String name) {
        // Rejects null, empty, "." and ".." and any name containing a slash, backslash or NUL, so
        // "diary.bb2" passes and "../diary.bb2" fails.
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }
    
    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first; escaping quotes first would double the backslashes added
        // for them. Example: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    /**
     * Reports the id of the first matching folder through fileIdFound, or calls errorOnSearch when
     * the list is empty or the request fails; a null response or null file list calls neither
     * method.
     */
    public void getFolderIdByName(String folderName, final DriveConnectorFileIdFoundHandler handler) {
    	try {
    		listFolderIdForName(folderName)
    		.addOnSuccessListener( new OnSuccessListener<FileList>() {
                @Override
                public void onSuccess(FileList mData) {
                	if (mData != null) {
                		List<File> result = mData.getFiles();
                		if (result == null) { return; }
                		if (handler != null) {
                			if (result.size() > 0) {
                    			handler.fileIdFound(result.get(0).getId());
                    		} else {
                    			handler.errorOnSearch();
                    		}
                		}
                	}
                }
    		})
    		.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					if (handler != null) {
						handler.errorOnSearch();
					}
				}
			});
    		
    	} catch (Exception e) {
    		// Only errors thrown while submitting the search land here; they are printed and the
    		// handler is not called.
    		e.printStackTrace();
    	}
    }
	
}
