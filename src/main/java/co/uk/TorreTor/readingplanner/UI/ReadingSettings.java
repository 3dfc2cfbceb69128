/*
 * Shows and saves the app's reading settings screen. onCreate wires every view: boolean Switches,
 * whose tags double as SharedPreferences keys, are loaded into settingViews, and saveSettings
 * writes them back before returning to ReadingList with the current User. The back key also goes
 * through saveSettings. Premium-gated features (the multi-list switch, book-view choices and
 * GoodReads linking) are checked passively when drawing stored state and actively when the user
 * acts. A Spinner picks one of five book-list layouts and shows a sample row built by
 * populateBookViewValues, with spinnerTouched separating user picks from programmatic ones. When
 * no User arrives in the intent, reconfirmCurrentUser fetches it from Firebase asynchronously.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.TorreTor.readingplanner.Billing.BillingHandler;
import co.uk.TorreTor.readingplanner.BuildConfig;
import co.uk.TorreTor.readingplanner.Goodreads.GoodReads;
import co.uk.TorreTor.readingplanner.Methods.Premium;
import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class ReadingSettings extends Activity {

	/**
	 * Passed between activities under the "USER" extra; it may be null until
	 * reconfirmCurrentUser's database read completes, so handlers that forward it can send null.
	 */
	User currentUser;
	BillingHandler billingHandler;
    private FirebaseAuth mAuth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

        mAuth = FirebaseAuth.getInstance();

		Bundle extras = getIntent().getExtras();
		// The caller must supply extras; a missing "USER" entry is filled in asynchronously rather
		// than blocking onCreate.
		currentUser = (User) extras.getSerializable("USER");
		if (currentUser == null){
			reconfirmCurrentUser();
		}
		billingHandler = new BillingHandler(this);

	    final Switch dateFormat = findViewById(R.id.dateFormat);
	    settingViews.add(dateFormat);
	    
	    final Switch multiList = findViewById(R.id.multiList);
		settingViews.add(multiList);
		// Being in both lists means the switch is saved like any other and also gets the guard
		// from monitorPremiumViews.
		premiumViews.add(multiList); //This element is a premium feature
	    
	    Switch cawpileRating = findViewById(R.id.cawpileRating);
	    settingViews.add(cawpileRating);
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    //Obtain stored access token information, confirm if we have received an access token
		final String tokenText = prefs.getString("ACCESS_TOKEN", "empty");
		// Both preferences use the literal "empty" as their not-set marker; the disconnect handler
		// writes the same marker back to ACCESS_TOKEN.
		final String bookView = prefs.getString("BOOK_VIEW", "empty");
			
		//Display GoodReads views as appropriate
	    final LinearLayout goodreadsConnected = findViewById(R.id.goodreadsConnected);
	    final LinearLayout goodreadsConnectView = findViewById(R.id.goodreadsConnect);

	    // The synced row needs both a stored token and passive premium; losing premium falls back
	    // to the connect row even though the token stays stored.
	    if (tokenText.equals("empty") || !Premium.passivePremiumContentCheck(ReadingSettings.this)){
	    	goodreadsConnectView.setVisibility(View.VISIBLE);
			goodreadsConnected.setVisibility(View.GONE);
	    }
	    else{
	    	//If both Goodreads and premium are active show out synced view
	    	goodreadsConnected.setVisibility(View.VISIBLE);
			goodreadsConnectView.setVisibility(View.GONE);
	    }
	    
	    //Buttons for when connected or not connected
		goodreadsConnectView.setOnClickListener(new View.OnClickListener()
			{
			    @Override
			    public void onClick(View v)
			    {
			    	if (Premium.activePremiumContentCheck(ReadingSettings.this, billingHandler)) { //View only functions when premium is active
						GoodReads.connect(ReadingSettings.this, currentUser);
					}
			    }
		});
	
		//When synced mode allow disconnect
		
		goodreadsConnected.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		    	// disconnect returns a confirmation button at index 0 and its dialog at index 1;
		    	// the casts below rely on that order.
		    	final Object[] objects = GoodReads.disconnect(ReadingSettings.this, currentUser);

				((Button) objects[0]).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Clearing the sync flag and restoring the "empty" token makes the next
						// onCreate take the connect branch, matching the views swapped here.
						accessPreferences.save(ReadingSettings.this, "GOODREADS_SYNC", false);
						accessPreferences.save(ReadingSettings.this, "ACCESS_TOKEN", "empty");
						goodreadsConnectView.setVisibility(View.VISIBLE);
						goodreadsConnected.setVisibility(View.GONE);
						((Dialog)objects[1]).dismiss();
					}
				});	
		    }
	    });
		//launch email for translation volunteers
		LinearLayout translateHelp = findViewById(R.id.translateHelp);
		translateHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				String recipient = "translations@support.example";
				String subject = "Translation volunteer";
				String body = "Please provide information on how you can help.";
				// Uri.encode percent-encodes the subject and body so spaces survive in the mailto
				// query, e.g. "Translation volunteer" becomes "Translation%20volunteer".
				String uriText = "mailto:" + recipient + 
						"?subject=" + Uri.encode(subject) + 
						"&body=" + Uri.encode(body);
				Uri uri = Uri.parse(uriText);
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(uri);
				startActivity(intent);
			}
		});
			
		//Book view
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Spinner bookViewSelector = findViewById(R.id.bookViewSelector);
		final LinearLayout bookViewLayout = findViewById(R.id.bookViewLayout);
		
		//Create list to populate spinner
		List<String> list = new ArrayList<>();
		// The order here sets spinner positions 0 to 4; position 0 is the free layout that both
		// fallback paths select.
		list.add(getString(R.string.settingBookView1));
		list.add(getString(R.string.settingBookView2));
		list.add(getString(R.string.settingBookView3));
		list.add(getString(R.string.settingBookView4));
		list.add(getString(R.string.settingBookView5));
		
		//Set spinner adapter to the new list
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bookViewSelector.setAdapter(dataAdapter);
		
		bookViewSelector.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				//Mark that the spinner has been touched, do this before any active processing to prevent spinner being processed on item creation
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				    spinnerTouched = true;
				}
				// Returning false leaves the event unconsumed, so the spinner still opens its
				// dropdown.
				return false;
			}
		});
		
		bookViewSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
				int position, long id) {
				
				View bookViewValues;
				// Only a real touch counts as a user choice; the selection events raised by
				// setSelection at startup go to the restore branch.
				if(spinnerTouched){
					if (Premium.activePremiumContentCheck(ReadingSettings.this, billingHandler)){
						//Create book view for the selected layout
						String selection = bookViewSelector.getSelectedItem().toString();
						
						// The selected label is compared with the localized strings, so the stored
						// BOOK_VIEW value is the label text in the current language.
						if(selection.equals(getString(R.string.settingBookView2))){
							bookViewValues = inflater.inflate(R.layout.booklist_item2, null);
						}
						else if(selection.equals(getString(R.string.settingBookView3))){
							bookViewValues = inflater.inflate(R.layout.booklist_item3, null);
						}
						else if(selection.equals(getString(R.string.settingBookView4))){
							bookViewValues = inflater.inflate(R.layout.booklist_item4, null);
						}
						else if(selection.equals(getString(R.string.settingBookView5))){
							bookViewValues = inflater.inflate(R.layout.booklist_item5, null);
						}
						else{
							bookViewValues = inflater.inflate(R.layout.booklist_item1, null);
						}
						accessPreferences.save(ReadingSettings.this, "BOOK_VIEW", selection);
						bookViewLayout.removeAllViews();
						bookViewLayout.addView(populateBookViewValues(bookViewValues));
					}
					else{
						spinnerTouched = false; //Reset to false, block will be repeated again
						// Passing true raises another selection event; with the flag cleared, that
						// event goes through the restore branch instead of re-running the active
						// premium check.
						bookViewSelector.setSelection(0, true);
						accessPreferences.save(ReadingSettings.this, "BOOK_VIEW", bookViewSelector.getSelectedItem().toString());
						bookViewLayout.removeAllViews();
						bookViewValues = inflater.inflate(R.layout.booklist_item1, null);
						bookViewLayout.addView(populateBookViewValues(bookViewValues));
					}
				}
				
				else{
					// Set the spinner with previously selected value
					bookViewSelector.setSelection(dataAdapter.getPosition(bookView));
					// Stored non-default layouts are honoured only with passive premium;
					// otherwise, and when BOOK_VIEW is "empty" (getPosition gives -1), the free
					// layout is shown and position 0 selected.
					Boolean premium = Premium.passivePremiumContentCheck(ReadingSettings.this);
					if (bookView.equals(getString(R.string.settingBookView2)) && premium){
						bookViewValues = inflater.inflate(R.layout.booklist_item2, null);
					}
					else if(bookView.equals(getString(R.string.settingBookView3)) && premium){
						bookViewValues = inflater.inflate(R.layout.booklist_item3, null);
					}
					else if(bookView.equals(getString(R.string.settingBookView4)) && premium){
						bookViewValues = inflater.inflate(R.layout.booklist_item4, null);
					}
					else if(bookView.equals(getString(R.string.settingBookView5)) && premium){
						bookViewValues = inflater.inflate(R.layout.booklist_item5, null);
					}
					else{
						bookViewValues = inflater.inflate(R.layout.booklist_item1, null);
						bookViewSelector.setSelection(0);
					}
					bookViewLayout.removeAllViews();
					bookViewLayout.addView(populateBookViewValues(bookViewValues));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}

			
		});
		// Setting the saved position here fires the first onItemSelected while spinnerTouched is
		// still false, which draws the stored preview.
		bookViewSelector.setSelection(dataAdapter.getPosition(bookView));
		
		//Button will leave without saving, returning to the reading list
		ImageButton backButton = this.findViewById(R.id.back);
	    // Unlike saveSettings, this neither writes the switch states nor finishes this activity,
	    // so the activity stays on the back stack.
	    backButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick (View v) {
	            Intent intent = new Intent(ReadingSettings.this, ReadingList.class);
	    		intent.putExtra("USER", currentUser);
	    		startActivity(intent);
	        }
	    });
			
	    //Button will save settings
		final Button saveButton = this.findViewById(R.id.save);
		final ImageButton facebook = this.findViewById(R.id.facebook_community);
	
	    //Collect the each stored setting value
	    for (Switch settingView : settingViews){
	    	// Each switch's tag must be set in the layout; a null tag would throw here and in
	    	// saveSettings.
	    	String tag = settingView.getTag().toString(); //Tag holds the associated identifier
	    	Boolean state = prefs.getBoolean(tag, false);
	    	
	    	if (tag.equals("MULTI_LIST")){ //If the item is a premium setting but the user has no premium content activated, do not show as on
	    		if (!Premium.passivePremiumContentCheck(ReadingSettings.this)){
	    			state = false;
	    		}
	    	}
	    	// States are applied before monitorPremiumViews attaches its listeners, so loading a
	    	// stored true value does not run the active premium check.
	    	settingView.setChecked(state);
	    }
	    saveButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick (View v) {
	            saveSettings();
	        }
	    });
	    
	    facebook.setOnClickListener(new View.OnClickListener() {
	        public void onClick (View v) {
	        	saveSettings();
	            // saveSettings finishes this activity and opens ReadingList first, so the
	            // community group page opens on top of it.
	            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/000000000000000"));
				startActivity(facebookIntent);
	        }
	    });
	
	    //Display the current version of the application
		TextView version = findViewById(R.id.applicationVersion);
		version.setText(BuildConfig.VERSION_NAME);
		
		//Set the id for reference to the current user
		TextView userIdentification = findViewById(R.id.userIdentification);
		userIdentification.setEnabled(true);
		//The user may still be loading asynchronously
		userIdentification.setText("" + (currentUser != null ? currentUser.getFirebaseIdentifier() : ""));
		
		//Allow viewing and sharing of privacy policy
		Button privacy = findViewById(R.id.privacyPolicy);
		privacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
					Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/privacy-policy"));
					startActivity(privacyIntent);
			}
		});
		
		// Attached last, so only changes the user makes from here on are checked.
		monitorPremiumViews();
    }
		
	private void reconfirmCurrentUser(){
		FirebaseAuth mAuth = FirebaseAuth.getInstance();
    	Boolean userActive = false;
        // Without a signed-in Firebase user there is no uid to read, so the method shows a toast
        // and opens ReadingPlanner instead.
        if (mAuth.getCurrentUser() != null) { //Check to see if authentication exists
            userActive = true;
        }

        if (userActive) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            // User records are keyed by the auth uid under the Users node; the same uid is set as
            // the crash-report user id.
            DatabaseReference databaseReference = database.getReference().child("Users").child(mAuth.getCurrentUser().getUid());

            FirebaseCrashlytics.getInstance().setUserId(mAuth.getCurrentUser().getUid());

            // Attach a listener to read the data at the user reference
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    currentUser = dataSnapshot.getValue(User.class);
                    // An empty snapshot triggers another single read, repeated for as long as the
                    // node deserializes to null.
                    if (currentUser == null){
                        reconfirmCurrentUser();
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("ContentValues", "loadPost:onCancelled", databaseError.toException());
                    Log.d("firebase", "User detail error");
                }
            });
        }
        else{
            Toast.makeText(this, "Failed to authenticate", Toast.LENGTH_LONG).show();
            startActivity(new Intent(ReadingSettings.this, ReadingPlanner.class));
        }
	}

	/**
	 * Fills an inflated book-list layout with fixed sample data so the chosen layout can be
	 * previewed; every booklist_item layout must declare all ten ids looked up here, or setText
	 * would throw on null.
	 */
	private View populateBookViewValues(View bookViewValues){
		TextView title = bookViewValues.findViewById(R.id.title);
		TextView author = bookViewValues.findViewById(R.id.author);
		TextView series = bookViewValues.findViewById(R.id.series);
		TextView totalPages = bookViewValues.findViewById(R.id.totalPages);
		TextView planProgress = bookViewValues.findViewById(R.id.planProgress);
		TextView completePercent = bookViewValues.findViewById(R.id.completePercent);
		TextView finishBefore = bookViewValues.findViewById(R.id.finishBefore);
		TextView currentPage = bookViewValues.findViewById(R.id.currentPage);
		ImageView img = bookViewValues.findViewById(R.id.image);
		ImageView readingComplete = bookViewValues.findViewById(R.id.readingComplete);
		
		title.setText("Dracula");
		author.setText("Bram Stoker");
        series.setText("Classics");
        totalPages.setText("361");
        planProgress.setText("5 more page(s) today");
        completePercent.setText("14%");
        finishBefore.setText("Expected finish 29/02/2025");
        currentPage.setText("51");
        readingComplete.setImageResource(R.drawable.target_in_progress);
        // Ion loads the cover image asynchronously into img, so the method returns before the
        // image appears.
        Ion.with(img)
		.load("http://books.google.co.uk/books/content?id=9g8QCgAAQBAJ&printsec=frontcover&img=1&zoom=1&edge=curl&source=gbs_api");

		return bookViewValues;
	}
	
	/**
	 * Field initializers run at construction, so both lists exist before onCreate adds to them;
	 * premiumViews holds a subset of settingViews.
	 */
	final ArrayList<Switch> settingViews = new ArrayList<>();
	final ArrayList<Switch> premiumViews = new ArrayList<>();
	
	/**
	 * Set true on the first ACTION_DOWN on the spinner and cleared only in the non-premium
	 * fallback.
	 */
	boolean spinnerTouched = false;
	
	private void monitorPremiumViews(){
		for (Switch view : premiumViews){
			 view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					 // If premium item is toggled on & premium content is not active, return to off
					 if (isChecked){
						 // A failed active check flips the switch back off, which re-enters this
						 // listener with isChecked false and stops there.
						 if (!Premium.activePremiumContentCheck(ReadingSettings.this, billingHandler))
						 buttonView.setChecked(false);
					 }
				 }
			 });
		}
		
	}
	
	private void saveSettings(){
	    // Each switch is stored as a boolean under its tag key, including premium switches already
	    // forced off.
	    for (Switch settingView : settingViews){
	    	String tag = settingView.getTag().toString(); //Tag holds the associated identifier
	    	accessPreferences.save(ReadingSettings.this, tag, settingView.isChecked());
	    }
		//Return to reading list activity and pass user through
		finish();
		Intent intent = new Intent(ReadingSettings.this, ReadingList.class);
		intent.putExtra("USER", currentUser);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		//Go back and save settings back to reading list
		saveSettings();
	}

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
    }

    private void updateUI(FirebaseUser currentUser) { }

}
