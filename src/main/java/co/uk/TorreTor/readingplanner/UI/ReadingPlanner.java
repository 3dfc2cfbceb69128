/*
 * Acts as the splash and sign-in screen. onCreate initialises Firebase and passes the current
 * account to checkUser. With an account, it loads the user record once; if there is none it
 * creates a User tied to the account ID and adds the example book. It then reads the Admin node
 * once and, on either result, schedules the alarm and after splashTime milliseconds opens
 * ReadingList with the user as the USER extra. Without an account it shows a sign-in button that
 * starts the FirebaseUI Google flow, and onActivityResult runs checkUser again when sign-in
 * succeeds.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.Notifications.Alarm;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class ReadingPlanner extends Activity {
	FirebaseAuth mAuth;
	// For intro to the app
	int splashTime = 2500;
	// Request code for the sign in flow.
	int RC_SIGN_IN = 65493198;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_planner);

		// Firebase is initialised before any FirebaseAuth or database call below.
		FirebaseApp.initializeApp(this);

		// Firebase authentication
		mAuth = FirebaseAuth.getInstance();
		FirebaseUser currentUser = mAuth.getCurrentUser();

		checkUser(currentUser);
	}

	/**
	 * Takes the account that is signed in, or null; null only shows the sign-in button and waits
	 * for a tap.
	 */
	private void checkUser(FirebaseUser user) {
		if(user != null) {
			FirebaseCrashlytics.getInstance().setUserId(user.getUid());

			final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
			mDatabase.child("Users").child(user.getUid()).addListenerForSingleValueEvent(
				new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						User currentUser = dataSnapshot.getValue(User.class);
						if (currentUser == null) {
							currentUser = new User();
							currentUser.attachToFirebase(user.getUid());
							// A user with no stored record gets a fresh User attached to the
							// account ID and, if this device has not loaded it before, the example
							// book.
							addFakeBook(currentUser);
						}

						final User finalCurrentUser = currentUser;
						// The Admin snapshot is not read and both outcomes call progress, so this
						// read only makes the splash wait for the database to answer.
						mDatabase.child("Admin").addListenerForSingleValueEvent(
							new ValueEventListener() {
								@Override
								public void onDataChange(DataSnapshot snapshot) {
									progress();
								}

								@Override
								public void onCancelled(DatabaseError e) {
									progress();
								}

								public void progress() {
									// The alarm is added before the delayed switch to the reading
									// list is scheduled.
									Alarm.add(ReadingPlanner.this);
									completeSplash(finalCurrentUser, splashTime);
								}
							}
						);
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						// A failed user read is only logged, so the splash stays on screen with no
						// sign-in button.
						Log.w("ContentValues", "loadPost:onCancelled", databaseError.toException());
						Log.d("firebase", "User detail error");
					}
				}
			);
		} else {
			final SignInButton signInButton = findViewById(R.id.sign_in_button);
			signInButton.setVisibility(View.VISIBLE);
			signInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					authenticate();
				}
			});
		}
	}

	/**
	 * Starts the Google sign in flow.
	 */
	private void authenticate() {
		// Google is the only provider offered.
		List<AuthUI.IdpConfig> providers = Arrays.asList(
			new AuthUI.IdpConfig.GoogleBuilder().build()
		);

		Intent intent = AuthUI.getInstance()
				.createSignInIntentBuilder()
				.setAvailableProviders(providers)
				.build();

		// The result comes back to onActivityResult with this request code.
		startActivityForResult(intent, RC_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("Result received: "+requestCode+" " + resultCode);
		// RC_SIGN_IN is the request code you passed into startActivityForResult(...) when starting the sign in flow.
		if (requestCode == RC_SIGN_IN) {
			Log.d("GOOGLE_SIGN_IN", "Request code matched.");
			IdpResponse response = IdpResponse.fromResultIntent(data);

			// Successfully signed in
			if (resultCode == RESULT_OK) {
				Log.d("GOOGLE_SIGN_IN", "Google sign in success.");

				FirebaseAuth mAuth = FirebaseAuth.getInstance();
				FirebaseUser currentUser = mAuth.getCurrentUser();

				// Reads the newly signed-in account and runs the same path used at start-up.
				checkUser(currentUser);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.googleSignInCanceled, Toast.LENGTH_LONG).show();

				// After a cancel the sign-in button stays visible for another try, and an
				// information row appears whose tap opens a dialog explaining that sign-in is
				// required.
				LinearLayout signInInformation = findViewById(R.id.signInInformation);
				signInInformation.setVisibility(View.VISIBLE);
				signInInformation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog infoDialog = new AlertDialog.Builder(ReadingPlanner.this).create();
						infoDialog.setTitle("Required sign in");
						infoDialog.setMessage(
							"For a while, this app maintained both online and offline options.\n\n"+
							"This allowed users to use the app without logging in if they wanted.\n\n"+
							"Unfortunately maintaining both these options and adding new features is becoming very difficult and time consuming.\n\n"+
							"And so to allow me to keep adding new requested features, the difficult decision has been made to no longer support offline access.\n\n"+
							"When you login, all your local books will be uploaded to the cloud.\n\n"+
							"We welcome feedback and ideas for new features on our Facebook group, the link to which can be found in app settings."
						);
						infoDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						infoDialog.show();
					}
				});
			} else {
				// Any other result is recorded in Crashlytics with its code and shown in a toast.
				final Exception exception = new Exception("GOOGLE_SIGN_IN - "+resultCode);
				FirebaseCrashlytics.getInstance().recordException(exception);
				Toast.makeText(this, getString(R.string.sign_in_response_null) + " - "+resultCode, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Fake book loaded into the app to provide an example.
	 *
	 * @param currentUser The current user to attach this book to.
	 */
	private void addFakeBook(User currentUser) {
		// The FAKE_BOOK_LOADED flag is read from the default shared preferences and set through
		// accessPreferences.save before the book is written, so the example is added once per
		// device.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ReadingPlanner.this);

		// If the book has been loaded already, then don't load it again. Don't want multiple of the example.
		boolean loadBooks = sharedPrefs.getBoolean("FAKE_BOOK_LOADED", false);
		// Use this as an example book.
		if(!loadBooks) {
			Calendar calendar = Calendar.getInstance();
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			int currentMonth = calendar.get(Calendar.MONTH);
			int currentYear = calendar.get(Calendar.YEAR);

			// Both IDs are new random UUIDs, so each example book gets its own identifiers.
			UUID googleIdentifier = UUID.randomUUID();
			UUID instanceIdentifier = UUID.randomUUID();

			BookInstance bookToAdd = new BookInstance();
			bookToAdd.setInstanceIdentifier(""+instanceIdentifier);
			bookToAdd.setGoogleIdentifier(""+googleIdentifier);
			bookToAdd.setBookTitle("Dracula");
			bookToAdd.setBookAuthor("Bram Stoker");
			bookToAdd.setImageURL("http://books.google.co.uk/books/content?id=9g8QCgAAQBAJ&printsec=frontcover&img=1&zoom=1&edge=curl&source=gbs_api");
			bookToAdd.setTotalPages("560");
			bookToAdd.setPlanningMethod(getString(R.string.planningMethodOptionNone));
			bookToAdd.setPlanningExtra("");
			// Five progress entries with page counts 12, 3, 8, 1 and 15, which add up to 39 of the
			// 560 total pages, all linked to the two IDs above.
			bookToAdd.addProgressItem(new ProgressItem(""+instanceIdentifier, ""+googleIdentifier, "12", "", "05/08/2016"));
			bookToAdd.addProgressItem(new ProgressItem(""+instanceIdentifier, ""+googleIdentifier, "3", "", "06/08/2016"));
			bookToAdd.addProgressItem(new ProgressItem(""+instanceIdentifier, ""+googleIdentifier, "8", "", "08/08/2016"));
			bookToAdd.addProgressItem(new ProgressItem(""+instanceIdentifier, ""+googleIdentifier, "1", "", "10/08/2016"));
			bookToAdd.addProgressItem(new ProgressItem(""+instanceIdentifier, ""+googleIdentifier, "15", "", "11/08/2016"));

			// Set this up so we know it's been loaded.
			accessPreferences.save(ReadingPlanner.this, "FAKE_BOOK_LOADED", true);

			Firebase database = new Firebase();
			database.addBook(currentUser, bookToAdd);
		}
	}

	/**
	 * After the delay a new ReadingList is opened with the loaded user; this screen is not
	 * finished, and ReadingList's back button closes the whole task.
	 */
	private void completeSplash(final User currentUser, long splashTime) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				/* Open the reading list with the loaded user. */
				Intent readingList = new Intent(ReadingPlanner.this, ReadingList.class);
				readingList.putExtra("USER", currentUser);
				ReadingPlanner.this.startActivity(readingList);
			}
		}, splashTime);
	}
}
