/*
 * Hosts one builder-report section fragment, chosen by the "fragmentTag" intent extra, under a
 * custom action bar whose title joins the current diary file name with the "actionBarText" extra.
 * The activity also tracks device location through a GoogleApiClient: onStart connects it, onStop
 * disconnects it, and onConnected either takes the last known fix or starts periodic updates. A
 * fix from either path is kept in mLastLocation, written to the shared preferences under "lat" and
 * "lon", and announced with a local LOCATION_CHANGED_INTENT broadcast. On phones the orientation
 * is locked to whatever the display shows at creation.
 */
package de.dortabex.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.fragments.BuilderReportAcceptancesFragment;
import de.dortabex.fragments.BuilderReportAttendeesFragment;
import de.dortabex.fragments.BuilderReportBuildingMeasuresFragment;
import de.dortabex.fragments.BuilderReportCheckupsFragment;
import de.dortabex.fragments.BuilderReportConcernsFragment;
import de.dortabex.fragments.BuilderReportDayDataFragment;
import de.dortabex.fragments.BuilderReportDeficienciesFragment;
import de.dortabex.fragments.BuilderReportDelaysFragment;
import de.dortabex.fragments.BuilderReportEffortStateFragment;
import de.dortabex.fragments.BuilderReportExtraOrdersFragment;
import de.dortabex.fragments.BuilderReportGeneralDeficienciesFragment;
import de.dortabex.fragments.BuilderReportInstructionsFragment;
import de.dortabex.fragments.BuilderReportInterventionStructureFragment;
import de.dortabex.fragments.BuilderReportMachinesFragment;
import de.dortabex.fragments.BuilderReportMaterialsFragment;
import de.dortabex.fragments.BuilderReportObstructionsFragment;
import de.dortabex.fragments.BuilderReportOtherNoticesFragment;
import de.dortabex.fragments.BuilderReportPlansFragment;
import de.dortabex.fragments.BuilderReportSpecialIncidentsFragment;
import de.dortabex.fragments.BuilderReportTelephoneNoticesFragment;
import de.dortabex.fragments.BuilderReportTestSpecimenFragment;
import de.dortabex.fragments.BuilderReportWorkforcesFragment;
import de.dortabex.logging.L;
import de.dortabex.prefs.SharedPreference;

public class BuilderReportDetailActivity extends AppCompatActivity implements
											 GoogleApiClient.ConnectionCallbacks,
											 GoogleApiClient.OnConnectionFailedListener,
											 LocationListener {

	private static final String TAG = BuilderReportDetailActivity.class.getSimpleName();
	/**
	 * Action of the local broadcast sent after each new location is stored; receivers register for
	 * this string through LocalBroadcastManager.
	 */
	public static final String LOCATION_CHANGED_INTENT = "location_changed";
	/**
	 * Inflated custom action bar layout, kept so setTitle can invalidate it after changing the
	 * title text.
	 */
	View actionBarView;
	private TextView textTitle;
	/**
	 * Id of the diary entry passed to the fragment; stays -1 when the extra is missing and also
	 * after a recreation, because it is read only when savedInstanceState is null.
	 */
	private int buildersEntryId = -1;

	/**
	 * Built in onCreate; onStart and onStop connect and disconnect it, so it must exist before
	 * onStart runs.
	 */
	public GoogleApiClient mGoogleApiClient;
	/**
	 * Set by createLocationRequest in onCreate and reused by startLocationUpdates.
	 */
	private LocationRequest mLocationRequest;
	/**
	 * Most recent fix, null until getLastLocation or onLocationChanged supplies one; public and
	 * also reachable through the accessors at the end.
	 */
	public Location mLastLocation = null;

	@Override
	protected void onResume() {
		super.onResume();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_builderreport_detail);

		// On phones this pins the orientation before the action bar and fragment are set up.
		lockOrientation();

		View rootView = findViewById(R.id.builderreport_detail_container);

		if(rootView != null) {
			// Zero padding first, so the listener below starts from left and right padding of
			// zero, which it keeps unchanged.
			rootView.setPadding(0,0,0,0);
			rootView.setOnApplyWindowInsetsListener((v, insets) -> {
				int topInset = insets.getSystemWindowInsetTop();
				int bottomInset = insets.getSystemWindowInsetBottom();
				// Top padding is the top system inset plus 35dp, for example 72px + 105px = 177px
				// at density 3.0; the bottom padding equals the bottom inset.
				int height = 35;
				float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
				v.setPadding(v.getPaddingLeft(), (int) (topInset + offset),
						v.getPaddingRight(), bottomInset);
				// consume the insets so they are not passed on
				return insets.consumeSystemWindowInsets();
			});
			// Asks the framework to dispatch insets again so the listener attached above runs.
			rootView.requestApplyInsets();
		}

		// On a fresh activity instance the field is always null here, so one client is built per
		// instance.
		if(mGoogleApiClient == null){
			mGoogleApiClient = new GoogleApiClient.Builder(this)
														.addConnectionCallbacks(this)
														.addOnConnectionFailedListener(this)
														.addApi(LocationServices.API)
														.build();
		}

		// The request must exist before the settings check, which is built from it: high accuracy,
		// 10-second interval, 5-second fastest interval.
		createLocationRequest();
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);


		// Asks Play services whether the current device settings can satisfy mLocationRequest; the
		// answer arrives asynchronously in onResult below.
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult result) {
				final Status status = result.getStatus();
				result.getLocationSettingsStates();
				// Each outcome is only logged; no settings dialog is started for
				// RESOLUTION_REQUIRED, and other status codes match no case and do nothing.
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						// All location settings are satisfied.
						Log.e(TAG, "Location Settings succeeded");
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						// Location settings are not satisfied, but this can be fixed
						// by showing the user a dialog.
						Log.e(TAG, "Location Settings resolution required");
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						// Location settings are not satisfied and cannot be fixed.
						Log.e(TAG, "Location Settings unavailable");
						break;
				}

			}
		});


		LayoutInflater inflator = this.getLayoutInflater();
		final int layoutActionbar = R.layout.actionbar;
		// Inflated without a parent, so the action bar supplies the layout params when it is set
		// as custom view.
		actionBarView = inflator.inflate(layoutActionbar, null);
		final int idImageViewBackButton = R.id.drawer;
		((ImageView) actionBarView.findViewById(idImageViewBackButton)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_back));      // set reverse image for the back arrow
		final int idImageViewHouseButton = R.id.logo;
		((ImageView) actionBarView.findViewById(idImageViewHouseButton)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_home));       // set reverse image for house on right site of action bar
		// textTitle must be assigned before setTitle runs further down, because setTitle writes
		// into it.
		textTitle = actionBarView.findViewById(R.id.title);
		// show the given custom layout in the action bar
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(actionBarView);
		// DISPLAY_SHOW_CUSTOM alone replaces all earlier display flags, so only the custom view is
		// shown.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// set on click listener for reverse back arrow
		setListenerForActionBarCustomView(actionBarView);

		// Extras are read and a fragment added only on first creation; after a recreation the
		// fragment manager restores the fragment added before.
		if (savedInstanceState == null) {

			buildersEntryId = getIntent().getIntExtra("buildersEntryId", -1);

			String fragmentTag = getIntent().getStringExtra("fragmentTag");

			String actionBarText = getIntent().getStringExtra("actionBarText");
			// Resolves to the private setTitle(String) below rather than Activity.setTitle,
			// because a String argument matches it most closely.
			setTitle(actionBarText);
			getSupportActionBar().setIcon(R.drawable.ic_action_back);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			Fragment newFragment = null;
			Bundle newFragmentArgumentsBundle = new Bundle();
			// buildersEntryId and actionBarText reach the chosen fragment only through this
			// argument bundle.
			newFragmentArgumentsBundle.putInt("buildersEntryId", buildersEntryId);
			newFragmentArgumentsBundle.putString("actionBarText", actionBarText);

			// Each tag is compared with an exact simple class name, so
			// "BuilderReportDelaysFragment" yields a BuilderReportDelaysFragment; the checks are
			// independent ifs, so every one runs. A null fragmentTag throws on the first equals,
			// the catch drops the exception, and newFragment stays null.
			try {
				if(fragmentTag.equals("BuilderReportDayDataFragment")){
					newFragment = new BuilderReportDayDataFragment();
				}

				if (fragmentTag.equals("BuilderReportEffortStateFragment")){
					newFragment = new BuilderReportEffortStateFragment();
				}

				if (fragmentTag.equals("BuilderReportAcceptancesFragment")){
					newFragment = new BuilderReportAcceptancesFragment();
				}

				if (fragmentTag.equals("BuilderReportSpecialIncidentsFragment")){
					newFragment = new BuilderReportSpecialIncidentsFragment();
				}

				if (fragmentTag.equals("BuilderReportGeneralDeficienciesFragment")){
					newFragment = new BuilderReportGeneralDeficienciesFragment();
				}

				if (fragmentTag.equals("BuilderReportInterventionStructureFragment")){
					newFragment = new BuilderReportInterventionStructureFragment();
				}

				if (fragmentTag.equals("BuilderReportCheckupsFragment")){
					newFragment = new BuilderReportCheckupsFragment();
				}

				if (fragmentTag.equals("BuilderReportOtherNoticesFragment")){
					newFragment = new BuilderReportOtherNoticesFragment();
				}

				if (fragmentTag.equals("BuilderReportDelaysFragment")){
					newFragment = new BuilderReportDelaysFragment();
				}

				if (fragmentTag.equals("BuilderReportConcernsFragment")){
					newFragment = new BuilderReportConcernsFragment();
				}

				if (fragmentTag.equals("BuilderReportInstructionsFragment")){
					newFragment = new BuilderReportInstructionsFragment();
				}

				if (fragmentTag.equals("BuilderReportExtraOrdersFragment")){
					newFragment = new BuilderReportExtraOrdersFragment();
				}

				if (fragmentTag.equals("BuilderReportTelephoneNoticesFragment")){
					newFragment = new BuilderReportTelephoneNoticesFragment();
				}

				if (fragmentTag.equals("BuilderReportObstructionsFragment")){
					newFragment = new BuilderReportObstructionsFragment();
				}

				if (fragmentTag.equals("BuilderReportDeficienciesFragment")){
					newFragment = new BuilderReportDeficienciesFragment();
				}

				if (fragmentTag.equals("BuilderReportTestSpecimenFragment")){
					newFragment = new BuilderReportTestSpecimenFragment();
				}

				if (fragmentTag.equals("BuilderReportPlansFragment")){
					newFragment = new BuilderReportPlansFragment();
				}

				if (fragmentTag.equals("BuilderReportMaterialsFragment")){
					newFragment = new BuilderReportMaterialsFragment();
				}

				if (fragmentTag.equals("BuilderReportBuildingMeasuresFragment")){
					newFragment = new BuilderReportBuildingMeasuresFragment();
				}

				if (fragmentTag.equals("BuilderReportMachinesFragment")){
					newFragment = new BuilderReportMachinesFragment();
				}

				if (fragmentTag.equals("BuilderReportAttendeesFragment")){
					newFragment = new BuilderReportAttendeesFragment();
				}

				if (fragmentTag.equals("BuilderReportWorkforcesFragment")){
					newFragment = new BuilderReportWorkforcesFragment();
				}

			} catch(Exception e){

			}

			// An unknown or missing tag leaves newFragment null, so only an error is logged and
			// the container stays empty.
			if(newFragment != null){
				newFragment.setArguments(newFragmentArgumentsBundle);
				getSupportFragmentManager().beginTransaction().add(R.id.builderreport_detail_container, newFragment).commit();
			} else {
				L.e("Could not load fragment with fragmentTag "+fragmentTag);
			}

		}

		// Runs on every creation and replaces the back icon set on the first-creation path.
		getSupportActionBar().setIcon(R.drawable.ic_action_home);
	}



	/**
	 * Builds the title as the current diary file name with every ".bb2" removed, then ": " and the
	 * section text; "Site.bb2" with "Delays" gives "Site: Delays", 12 characters, which keeps the
	 * default size, while anything over 16 characters drops to 12 sp.
	 */
	private void setTitle(String text){

		String activityTitle = AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".bb2", "");
		activityTitle += ": "+text;

		textTitle.setText(activityTitle);
		if(activityTitle.length() > 16){
			textTitle.setTextSize(12);
		}
		actionBarView.invalidate();
	}




	// On click listener for the action bar custom view
	private class ActionBarCustomViewOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final int idLayout = R.id.layout;
			if (v.getId() == idLayout) {
				BuilderReportDetailActivity.this.finish();
			}
		}

	}

	/**
	 * The system home item finishes the activity; every other item goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Needs the custom view to contain a view with id R.id.layout, since the listener is set on
	 * that lookup's result.
	 */
	private void setListenerForActionBarCustomView(View customView){
		ActionBarCustomViewOnClickListener listener = new ActionBarCustomViewOnClickListener();
		final int idLayout = R.id.layout;
		customView.findViewById(idLayout).setOnClickListener(listener);
	}


	/**
	 * Applies only when the screen_type string resource is "phone". Portrait is requested first,
	 * then the current rotation and display size pick the orientation that matches the screen now:
	 * at ROTATION_90 a 1920x1080 display has width over height, so LANDSCAPE is requested, while
	 * 1080x1920 gives REVERSE_PORTRAIT. ROTATION_0 lands in default.
	 */
	private void lockOrientation(){
		/*Ausrichtung der Activity*/
		final String screentype = getString(R.string.screen_type);
		if(screentype.equals("phone")){

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Display display = getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			Point size = new Point();
			display.getSize(size);
			int height = size.y;
			int width = size.x;

			switch (rotation) {
				case Surface.ROTATION_90:
					if (width > height) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					}
					break;
				case Surface.ROTATION_180:
					if (height > width) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
					break;
				case Surface.ROTATION_270:
					if (width > height) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					break;
				default :
					if (height > width) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
			}
			/*Ausrichtung Ende*/

		}
	}

	@Override
	protected void onStop() {
		// Pairs with connect in onStart, so the client is connected only between onStart and
		// onStop.
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onStart() {
		mGoogleApiClient.connect();
		super.onStart();
	}

	/**
	 * Runs after connect succeeds. With neither fine nor coarse permission granted it returns
	 * without reading a location. Otherwise a cached fix is stored and broadcast at once; a null
	 * fix starts periodic updates that later arrive in onLocationChanged.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (mLastLocation != null) {
				Log.i(TAG, "Last Location found: " + "lat: " + String.valueOf(mLastLocation.getLatitude()) + " lon: " + String.valueOf(mLastLocation.getLongitude()));
				SharedPreference.getInstance().savePreference("lat", mLastLocation.getLatitude());
				SharedPreference.getInstance().savePreference("lon", mLastLocation.getLongitude());
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LOCATION_CHANGED_INTENT));
			}
			//LAST LOCATION IS NULL, FORCE AN UPDATE
			else {
				Log.i(TAG, "LAST LOCATION null");
				startLocationUpdates();
			}
		} else {
			return;
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.i(TAG, "Google API Client connection suspended");

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i(TAG, "Google API Client connection failed");

	}

	/**
	 * Values are milliseconds: updates are wanted every 10 s and accepted as often as every 5 s.
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Same permission check as onConnected; with no permission granted nothing is requested. The
	 * activity itself is the listener, so fixes come back through onLocationChanged.
	 */
	protected void startLocationUpdates() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, this);
		} else {
			return;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "LOCATION CHANGED");
		if(location != null) {
			mLastLocation = location;
			SharedPreference.getInstance().savePreference("lat", location.getLatitude());
			SharedPreference.getInstance().savePreference("lon", location.getLongitude());
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LOCATION_CHANGED_INTENT));
		}
	}

	public Location getmLastLocation() {
		return mLastLocation;
	}

	public void setmLastLocation(Location mLastLocation) {
		this.mLastLocation = mLastLocation;
	}
}
