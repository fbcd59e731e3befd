/*
 * Callback that receives the list of diary files once a listing finishes.
 */
package de.dortabex.cloud.dropbox;

import de.dortabex.models.BuildersDiaryFile;

import java.util.ArrayList;

public interface DropboxV2Interface {

    void onReady(ArrayList<BuildersDiaryFile> files);
}
