/*
 * Backs a list of builders' diary files, each row showing the diary name, file name and
 * last-modified date. It also draws a marker on the row whose file name matches AppContext's
 * current diary, an optional delete checkbox and an optional sync-settings button. Ticking a
 * checkbox collects the file in itemsToRemove, and removeSelectedItems deletes those files from
 * the diaries directory and then makes sure a current diary still exists. The sync-settings button
 * points AppContext and SqlManager at the clicked file while the sync dialogs are open, and
 * restores the previous file and database names when a dialog closes.
 */
package de.dortabex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;
import de.dortabex.activities.NewBuildersDiaryActivity;
import de.dortabex.controller.SyncModusController;
import de.dortabex.helpers.DortabexDialogInterface;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.persistence.SqlManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class BuildersDiaryListAdapter extends BaseAdapter {

	private final static String TAG=BuildersDiaryListAdapter.class.getSimpleName();
	
	private Context context;
	/**
	 * The constructor replaces this list with the caller's own list object, so clearAll and
	 * addFiles change the caller's list as well.
	 */
	private ArrayList<BuildersDiaryFile> arrayList=new ArrayList<BuildersDiaryFile>();
	private int layoutResource=R.layout.adapter_buildersdiarylist_item;
	/**
	 * Files whose checkbox is ticked; removeSelectedItems empties it after each run, whether or
	 * not every deletion succeeded.
	 */
	private ArrayList<BuildersDiaryFile> itemsToRemove;
	
	public BuildersDiaryListAdapter(final Context context, final ArrayList<BuildersDiaryFile> buildersDiaryFiles) {
		this.context = context;
		this.arrayList = buildersDiaryFiles;
		itemsToRemove=new ArrayList<BuildersDiaryFile>();
	}
	
	/**
	 * Because getView inflates every row afresh, the next redraw uses the new layout for all rows.
	 */
	public void changeLayout(final int layoutResourceId) {
		layoutResource=layoutResourceId;
		notifyDataSetChanged();
	}
	
	/**
	 * Deletes each ticked file from the diaries directory and keeps the current-diary setting
	 * valid; the context must be a MainActivity when no diary is left.
	 */
	public void removeSelectedItems() {
		String currentBuildersDiaryFileName=AppContext.getInstance().getCurrentBuildersDiaryFileName();
		Iterator<BuildersDiaryFile> iterator=arrayList.iterator();
		while (iterator.hasNext()) {
			BuildersDiaryFile b=iterator.next();
			if (itemsToRemove.contains(b)) {
				
				File f=new File(DeviceHelper.getDiariesDirectoryPath(), b.getFileName());
				// A row leaves the list only when the file was actually deleted; a failed delete
				// keeps the row and is only logged.
				if (!f.delete()) {
					L.e("Could not delete file "+b.getFileName());
				} else {
					iterator.remove();
					// Deleting the current diary clears the current name, which triggers the
					// fallback below.
					if (f.getName().equals(currentBuildersDiaryFileName)) {
						AppContext.getInstance().setCurrentBuildersDiaryFileName("");
					}
				}
			}
		}
		// With no current diary the directory is rescanned: if it is empty the user must create a
		// diary (no cancel button, request code 100), otherwise the first listed diary becomes
		// current.
		if (AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
			ArrayList<BuildersDiaryFile> bdFileList=DeviceHelper.getDiaries();
			if (bdFileList.size() == 0) {
				Intent intent=new Intent(AppContext.getContext(), NewBuildersDiaryActivity.class);
				intent.putExtra("showCancelButton",false);
				((MainActivity)context).startActivityForResult(intent, 100);
			} else {
				BuildersDiaryFile bdFile = bdFileList.get(0);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(bdFile.getFileName());
			}
		}
		itemsToRemove.clear();
		notifyDataSetChanged();
	}
	
	public ArrayList<BuildersDiaryFile> getFiles() {
		return arrayList;
	}
	
	public void clearAll() {
		arrayList.clear();
		notifyDataSetChanged();
	}
	
	public void addFiles(final ArrayList<BuildersDiaryFile> fileList) {
		arrayList.addAll(fileList);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(final int position) {
		return arrayList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Each call inflates a new row and ignores convertView, so no listener or tag from another
		// row's earlier binding is carried over.
		convertView = inflater.inflate(layoutResource, null);
		// Holder pattern
		ViewHolder holder = new ViewHolder();
		holder.textFileName = (TextView) convertView.findViewById(R.id.text_name);
		holder.textFileDate = (TextView) convertView.findViewById(R.id.text_filedate);
		holder.imageSelected = (ImageView) convertView.findViewById(R.id.image_selected);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		holder.syncSettings = (ImageView) convertView.findViewById(R.id.sync_settings);
		
		if (holder.checkBox != null) {
			// The checked state is restored before the listener is attached, so restoring it does
			// not add to or remove from itemsToRemove.
			holder.checkBox.setChecked(itemsToRemove.contains(getItem(position)));
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
					
					// The file is read from the tag set below at click time, not captured when the
					// row is built.
					BuildersDiaryFile b=(BuildersDiaryFile) button.getTag();
					if (isChecked) {
						itemsToRemove.add(b);
					} else {
						itemsToRemove.remove(b);
					}
					b.setSelected(button.isChecked());
				}
			});
			holder.checkBox.setTag(getItem(position));
		}
		
		convertView.setTag(holder);
		holder = (ViewHolder) convertView.getTag();
		// The marker starts hidden and is shown below only for the current diary.
		if (holder.imageSelected != null) {
			holder.imageSelected.setImageResource(R.drawable.ic_list_selected);
			holder.imageSelected.setVisibility(View.INVISIBLE);
		}
		
		BuildersDiaryFile file = null;
		// Any exception here, such as a position no longer in the list, leaves the marker hidden
		// and file null, so the texts below stay unset.
		try {
			file = arrayList.get(position);
            AppContext.getInstance().getCurrentBuildersDiaryFileName();

			if (file.getFileName().equals(AppContext.getInstance().getCurrentBuildersDiaryFileName())) {
				if (holder.imageSelected != null) {
					holder.imageSelected.setImageResource(R.drawable.ic_list_selected);
					holder.imageSelected.setVisibility(View.VISIBLE);
				}
			}
		} catch (final Exception ex) {
			
		}
		
		if (holder.syncSettings != null) {
			holder.syncSettings.setOnClickListener(new View.OnClickListener() {

			    @Override
			    public void onClick(View v) {

					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The position was captured when the row was built; the file is looked
							// up again from the live list when the button is clicked.
							BuildersDiaryFile file = BuildersDiaryListAdapter.this.getFiles().get(position);
							// Called for its side effect only; the clicked file's metadata is then
							// handed over through a static field.
							SyncModusController.getInstance(context);
							SyncModusController.clickedFileMetadata = file.getMetadata();

							// Both names are saved so every exit path below can restore them;
							// switching to the clicked file first lets hasUserId inspect that
							// file's database.
							final String oldFilename = AppContext.getInstance().getCurrentBuildersDiaryFileName();
							final String oldDatabasename = SqlManager.getInstance().getDatabaseName();

							// set new filename
							AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
							SqlManager.getInstance().setDatabaseName(file.getFileName());

							// check database version
							if (!SqlManager.hasUserId()) {
								// Without a user id the file's database counts as an old version:
								// the dialog is shown and the previous names are restored at once.
								Helper.showOldDBVersionDialog(context, null);
								AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFilename);
								SqlManager.getInstance().setDatabaseName(oldDatabasename);

							// there is no userid in the db table, sync setting not possible
							} else {
								if (file != null) {
									final String filename = file.getFileName();
									if (filename != null) {
										((Activity)context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Every button of this dialog restores the previous
												// names; only the neutral button also stores the
												// chosen sync mode, casting its bundle to Integer.
												Helper.showSelectSyncDialog(context, filename, new DortabexDialogInterface() {
													@Override
													public void positiveClicked(Object bundle) {
														AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFilename);
														SqlManager.getInstance().setDatabaseName(oldDatabasename);
													}

													@Override
													public void negativeClicked(Object bundle) {
														AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFilename);
														SqlManager.getInstance().setDatabaseName(oldDatabasename);
													}

													@Override
													public void neutralClicked(Object bundle) {
														SyncModusController.getInstance(context).setSyncModiKey(filename, (Integer)bundle, false);
														AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFilename);
														SqlManager.getInstance().setDatabaseName(oldDatabasename);

														// A null or empty user id leads to a prompt, whose
														// positive button stores the entered string as the
														// user id.
														if ((SyncModusController.getInstance(context).getUserId() == null) || 
																( (SyncModusController.getInstance(context).getUserId() != null) && (SyncModusController.getInstance(context).getUserId().length()==0) ) ) {
															((Activity)context).runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	Helper.showUserIdDialog(context, new DortabexDialogInterface() {
																		@Override
																		public void positiveClicked(Object bundle) {
																			SyncModusController.getInstance(context).setUserId((String)bundle);
																			AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFilename);
																			SqlManager.getInstance().setDatabaseName(oldDatabasename);
																		}

																		@Override
																		public void negativeClicked(Object bundle) {
																			AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFilename);
																			SqlManager.getInstance().setDatabaseName(oldDatabasename);
																		}

																		@Override
																		public void neutralClicked(Object bundle) {
																			AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFilename);
																			SqlManager.getInstance().setDatabaseName(oldDatabasename);
																		}
																	});
																}
															});
														}
													}
												});
											}
										});
									}
								}
							}
						}
					});

			    }
			});
		}
		
		if (file != null) {
			holder.textFileName.setText(file.getDiaryName()+" / "+file.getFileName());
			holder.textFileDate.setText(DateHelper.getShortDateTimeStringFromDate(file.getLastModified()));
			// The row tag is overwritten with the file name, replacing the holder stored earlier.
			convertView.setTag(file.getFileName());
			// Rows with a missing or empty diary name or file name are hidden with GONE rather
			// than removed, so getCount still counts them.
			if ((file.getDiaryName() == null) || (file.getDiaryName() != null && file.getDiaryName().length() == 0) || (file.getFileName() == null || file.getFileName() != null && file.getFileName().length() == 0)) {
				convertView.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
    /**
     * View lookups for one row; a field stays null when the current layout lacks that view, which
     * is why the checkbox, marker and sync button are null-checked.
     */
    private static class ViewHolder {
		public TextView textFileName;
		public TextView textFileDate;
		public ImageView imageSelected;
		public CheckBox checkBox;
        public ImageView syncSettings;
	}
}
