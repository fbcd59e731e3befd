/*
 * Groups small message classes, each a plain holder whose public fields are set once by its
 * constructor and carry no logic. Several come as request and reply pairs, such as
 * RequestCopyFileEvent with CopyFileFinishedEvent or DbRequestFilesEvent with
 * DbRequestFilesResponseEvent: the request carries the inputs, the reply a success flag or the
 * result. Some hold handles and metadata from the Dropbox SDKs, others lists of report entry IDs
 * or file paths.
 */
package de.dortabex.models;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.util.ArrayList;

public class Event {

    /**
     * The loader classes have no fields; the class itself is the whole message.
     */
    public static class ShowLoaderEvent {
    }

    public static class HideLoaderEvent {
    }

    public static class DbUnlinkedEvent {
    }

    /**
     * Carries only whether the download worked; it does not say which file.
     */
    public static class DbDownloadFileResponseEvent {
        public boolean success;

        public DbDownloadFileResponseEvent(boolean success) {
            this.success = success;
        }
    }

    public static class DbDownloadFileEvent {
        public DropboxAPI<?> dbApi;
        public String fileName;
        public boolean masterdatafile;
        /**
         * Dropbox metadata of the file to fetch; fileName and masterdatafile come with it from the
         * same BuildersDiaryFile entry.
         */
        public FileMetadata metadata;

        public DbDownloadFileEvent(FileMetadata metadata, String fileName, boolean masterdatafile) {
            this.dbApi = dbApi;
            this.fileName = fileName;
            this.masterdatafile = masterdatafile;
            this.metadata = metadata;
        }
    }

    public static class ImportBuildersDiaryFileEvent {
        /**
         * The diary file chosen for import, passed on whole so that its name, date and metadata
         * stay together.
         */
        public BuildersDiaryFile mFile;

        public ImportBuildersDiaryFileEvent(BuildersDiaryFile file) {
            mFile = file;
        }
    }

    public static class DbUploadFileResponseEvent {
        public boolean success;

        public DbUploadFileResponseEvent(boolean success) {
            this.success = success;
        }
    }

    /**
     * Pairs the Dropbox API handle with the local file to upload; DbUploadFileResponseEvent
     * reports only the outcome.
     */
    public static class DbUploadFileEvent {
        public DropboxAPI<?> dbApi;
        public File file;

        public DbUploadFileEvent(DropboxAPI<?> dbApi, File file) {
            this.dbApi = dbApi;
            this.file = file;
        }
    }

    public static class DbRequestFilesResponseEvent {
        /**
         * The diary files found remotely; these are BuildersDiaryFile objects, each with its
         * selection flag false at creation.
         */
        public ArrayList<BuildersDiaryFile> files;

        public DbRequestFilesResponseEvent(ArrayList<BuildersDiaryFile> files) {
            this.files = files;
        }
    }

    public static class DbRequestFilesEvent {
        public DropboxAPI<?> dbApi;

        public DbRequestFilesEvent(DropboxAPI<?> dbApi) {
            this.dbApi = dbApi;
        }
    }

    public static class ResetAutoCompleterFinishedEvent {
        /**
         * Final fields here and in the other finished events: the result cannot be changed after
         * the event is built.
         */
        public final boolean success;

        public ResetAutoCompleterFinishedEvent(boolean success) {
            this.success = success;
        }
    }

    public static class RequestResetAutoCompleterEvent {
    }

    public static class ResetDatabaseFinishedEvent {
        public final boolean success;

        public ResetDatabaseFinishedEvent(boolean success) {
            this.success = success;
        }
    }

    public static class RequestResetDatabaseEvent {

    }

    public static class SelectedNavigationItemChangedEvent {
        /**
         * An int that identifies the navigation item now selected.
         */
        public int tag;

        public SelectedNavigationItemChangedEvent(int tag) {
            this.tag = tag;
        }
    }

    public static class ReloadDataEvent {

    }

    /**
     * Describes a database call by name rather than by reference: the method name, its arguments
     * and the declared parameter types.
     */
    public static class ExecuteDatabaseOperationEvent {
        public Object[] methodParams;
        /**
         * Kept apart from methodParams because a null argument has no runtime class to read its
         * type from; entry i should describe methodParams[i].
         */
        public Class<?>[] paramClasses;
        public String methodName;

        public ExecuteDatabaseOperationEvent(String methodName, Object[] methodParams, Class<?>[] paramClasses) {
            this.methodName = methodName;
            this.methodParams = methodParams;
            this.paramClasses = paramClasses;
        }
    }

    /**
     * Reply to RequestBuilderReportExportDataEvent, carrying the attachments, subject, text and
     * success flag.
     */
    public static class BuilderReportExportDataReceivedEvent {
        public BuilderReportExportData data;

        public BuilderReportExportDataReceivedEvent(BuilderReportExportData data) {
            this.data = data;
        }
    }

    public static class RequestBuilderReportExportDataEvent {
        /**
         * Database IDs of the report entries to export; the sync and preview requests carry the
         * same kind of list.
         */
        public ArrayList<Integer> builderReportEntryIds;

        public RequestBuilderReportExportDataEvent(ArrayList<Integer> builderReportEntryIds) {
            this.builderReportEntryIds = builderReportEntryIds;
        }
    }

    /**
     * The preview reply is a single string, not a BuilderReportExportData.
     */
    public static class BuilderReportExportPreviewDataReceivedEvent {
        public String data;

        public BuilderReportExportPreviewDataReceivedEvent(String data) {
            this.data = data;
        }
    }

    public static class RequestBuilderReportSyncDataEvent {
        public ArrayList<Integer> builderReportEntryIds;

        public RequestBuilderReportSyncDataEvent(ArrayList<Integer> builderReportEntryIds) {
            this.builderReportEntryIds = builderReportEntryIds;
        }
    }

    public static class RequestBuilderReportExportPreviewDataEvent {
        public ArrayList<Integer> builderReportEntryIds;

        public RequestBuilderReportExportPreviewDataEvent(ArrayList<Integer> builderReportEntryIds) {
            this.builderReportEntryIds = builderReportEntryIds;
        }
    }

    public static class CopyFileFinishedEvent {
        public final boolean success;

        public CopyFileFinishedEvent(boolean success) {
            this.success = success;
        }
    }

    /**
     * Both paths are plain strings; CopyFileFinishedEvent reports only whether the copy worked.
     */
    public static class RequestCopyFileEvent {
        public final String sourceFilePath;
        public final String destinationFilePath;

        public RequestCopyFileEvent(String sourceFilePath, String destinationFilePath) {
            this.sourceFilePath = sourceFilePath;
            this.destinationFilePath = destinationFilePath;
        }
    }

    public static class SendFileViaEmailEvent {
        public final String fileName;

        public SendFileViaEmailEvent(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Gives the chosen directory path; RequestDirectoryChooserEvent carries the file name that
     * belongs to that choice.
     */
    public static class DirectorySelectedEvent {
        public final String dirPath;

        public DirectorySelectedEvent(String dirPath) {
            this.dirPath = dirPath;
        }
    }

    public static class RequestDirectoryChooserEvent {
        public final String fileName;

        public RequestDirectoryChooserEvent(String fileName) {
            this.fileName = fileName;
        }
    }
}
