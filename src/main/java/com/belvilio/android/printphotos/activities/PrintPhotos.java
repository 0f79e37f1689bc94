/*
 * Shows a three-tab screen (record, play, settings) that stores one album name and password in a
 * settings database, connects through a shared BelvilioAdapter, and shows the fetched pictures in
 * a grid. onCreate opens the settings store and registers a PrintPhotosHandler as the adapter's
 * callback. It then connects with the stored credentials and builds the views. Its handler, tab
 * listener and download thread receive this activity and can call its public methods to report
 * progress. mPictureLoadComplete is shared between loadPhotos, loadThumbnails, the refresh button
 * and the settings button, and it decides whether opening the play tab fetches again.
 */
package com.belvilio.android.printphotos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenderel.network.BitmapLoader;
import com.belvilio.android.printphotos.DownloadMedium;
import com.belvilio.android.printphotos.Picture;
import com.belvilio.android.printphotos.PrintPhotosHandler;
import com.belvilio.android.printphotos.PrintPhotosTabListener;
import com.belvilio.android.printphotos.ThumbGeneratorSafeThread;
import com.belvilio.android.printphotos.dbadapters.SettingDbAdapter;
import com.belvilio.android.printphotos.dbadapters.ThumbnailDbAdapter;
import com.belvilio.android.printphotos.serviceadapters.BelvilioAdapter;
import com.belvilio.android.printphotosfull.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text fields and the tab choice come from one of three places, in this order: in-memory state,
 * launch extras or the saved bundle, and then the settings database.
 */
public class PrintPhotos extends Activity{
	
	public static final String NEW_ACCOUNT_URL = "http://www.photoprints.example/pricing";
	
	/**
	 * Request code for the Record activity; onActivityResult acts only on results carrying this
	 * code.
	 */
	public static final int ACTIVITY_RECORD = 0;
	/**
	 * Bundle key for the selected grid position, used both in launch extras and in the saved
	 * instance state.
	 */
	public static final String KEY_SELECTED_PICTURE_INDEX ="selected_picture_index";
	/**
	 * When a Record result carries COMMAND_FINISH under this key, this activity finishes.
	 */
	public static final String KEY_COMMAND = "COMMAND";
	public static final int COMMAND_FINISH = 1;
	
	
	/**
	 * The three cached values below are used by populateFields only when all three are non-null;
	 * if any one is null, the fields are filled from the database instead.
	 */
	private String mAlbumTextState;
	private String mPasswordTextState;
	private String mTabState;
	
	private EditText mAlbumText;
	private EditText mPasswordText;
	private Button mSettingButton;	
	private Button mNewAccountButton;
	
	private ImageButton mRefreshPageButton;
	
	private TabHost mTabHost;	
	private PrintPhotosTabListener mTabListener;
	
	private SettingDbAdapter mDbHelper; 
	private ThumbnailDbAdapter mThumbnailDbAdapter; 
	private AlertDialog mNotConnectedDialog; 
	
	private BelvilioAdapter mBelvilioAdapter;
	
	private PrintPhotosHandler mPrintPhotosHandler;
	
	private GridView mImageGallery;
	private LayoutInflater mInflater;
	private AlertDialog mPictureDialog;
	private Picture mSelectedPicture;
	/**
	 * Created but never started in onCreate, so the isAlive() check in onPrepareDialog always has
	 * a thread to ask and is false on the first picture.
	 */
	private Thread mDownloadMediumThread;
	
	/**
	 * False until loadThumbnails runs; while true, loadPhotos skips the network fetch.
	 */
	private boolean mPictureLoadComplete = false;
	/**
	 * -1 means no grid position has been tapped yet; the value is saved across recreation.
	 */
	private int mSelectedPictureIndex = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
    	//no title bar
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        
        //open database
        mDbHelper = new SettingDbAdapter(this);
        // Opened here and closed in onDestroy, so fetchSettings works across every pause and
        // resume.
        mDbHelper.open();
        
        mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        //create handler
        mPrintPhotosHandler = new PrintPhotosHandler(this);
        //get thumbnail db adapter
        mThumbnailDbAdapter = ThumbnailDbAdapter.getInstance(this);
        //create tab listener
        mTabListener = new PrintPhotosTabListener(this);
        //placeholder download thread, not started
        mDownloadMediumThread = new DownloadMedium(this, mPrintPhotosHandler, null); 
        
        //create the singleton instance of picwingadapter
        mBelvilioAdapter = BelvilioAdapter.getInstance();        
        // Also repeated in onResume, so that the shared adapter reports to this activity's handler
        // again after resuming.
        mBelvilioAdapter.setCallbackHandler(mPrintPhotosHandler);
        
        //set layout
        setContentView(R.layout.main);
        
        // Runs after setContentView because connect shows the authenticate_progress view; when no
        // settings row exists, nothing connects.
        this.fetchSettingsAndConnect(); 
        
		//setup views
		this.setupViews();

        // A fresh launch reads album, password and tab from the intent extras, while a recreation
        // reads the same keys from the saved bundle.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();            
            if(extras == null) {
            	this.mAlbumTextState = null;
            	this.mPasswordTextState = null;
            	this.mTabState = null;
            } else {
                this.mAlbumTextState= extras.getString("album");
                this.mPasswordTextState= extras.getString("password");
                this.mTabState= extras.getString("tab");
        		// Only the play tab starts a picture fetch here; other tabs just restore text and
        		// tab in onResume.
        		if (this.mTabState.equals("PLAY_TAB")) {
                	this.mPictureLoadComplete = false;
                	// The index restored here is only remembered. The picture list is fetched
                	// again, so the selected picture is read from the adapter once the user taps
                	// an item; until then onPrepareDialog leaves the details dialog alone.
                	this.mSelectedPictureIndex = extras.getInt(KEY_SELECTED_PICTURE_INDEX);
                	this.initializePlayTabState();
                }
            }
        } else {
            this.mAlbumTextState= savedInstanceState.getString("album");
            this.mPasswordTextState= savedInstanceState.getString("password");
            this.mTabState= savedInstanceState.getString("tab");
    		if (this.mTabState.equals("PLAY_TAB")) {
            	this.mPictureLoadComplete = false;
            	this.mSelectedPictureIndex = savedInstanceState.getInt(KEY_SELECTED_PICTURE_INDEX);
            	this.initializePlayTabState();
            }
        }                
    }
    
    /**
     * Disables refresh and shows the spinner before fetching; loadThumbnails re-enables and hides
     * them when the pictures arrive.
     */
    private void initializePlayTabState() {
		this.findViewById(R.id.refresh_page_button).setEnabled(false);
		this.findViewById(R.id.fetch_pictures_progress).setVisibility(View.VISIBLE);
		//fetch pictures
		mBelvilioAdapter.fetchPictures();
    }

    @Override
    protected void onStart(){
    	super.onStart();                                  
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        //open database
        mThumbnailDbAdapter.open();        
        //update handler
        mBelvilioAdapter.setCallbackHandler(mPrintPhotosHandler);
        // Cleared first; setConnected below passes false for showDialog, so resuming only updates
        // the status labels and never pops this dialog.
        mNotConnectedDialog.dismiss();
        //set the connection status
        this.setConnected(mBelvilioAdapter.isConnected(), false);
              
        // Runs after setConnected so that restored text and tab are applied last, over the
        // setting-tab default from setupViews.
        this.populateFields();              
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	//close database
    	mThumbnailDbAdapter.close();
    	//save the state
		this.saveState();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();  
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	//release the database
    	mDbHelper.close();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
        // Keys match those read back in onCreate; the tab is stored as its tag string.
        outState.putString("album", mAlbumText.getText().toString());
        outState.putString("password", mPasswordText.getText().toString());
        outState.putString("tab", mTabHost.getCurrentTabTag());
        // Saved even when it is -1, and read back only when the restored tab is the play tab.
        outState.putInt(KEY_SELECTED_PICTURE_INDEX, this.mSelectedPictureIndex);
    }
    
    private void saveState() {
    	this.mAlbumTextState = mAlbumText.getText().toString();
		this.mPasswordTextState = mPasswordText.getText().toString();
		this.mTabState = mTabHost.getCurrentTabTag();
    }
    
    /**
     * Shows the authentication spinner and hands the credentials to the adapter; setConnected
     * hides the spinner again in both of its branches.
     */
    private void connect(String album, String password) {
		this.findViewById(R.id.authenticate_progress).setVisibility(View.VISIBLE);            				        								
		//pass the credentials to the belvilio adapter 
		this.mBelvilioAdapter.setAlbum(album);
		this.mBelvilioAdapter.setPassword(password);
		//try to connect
		this.mBelvilioAdapter.connect();
    }
        
    private void fetchSettingsAndConnect() { 
    	String album;
    	String password;
    	//fetch the album
		Cursor settings = this.mDbHelper.fetchSettings();
        // Ties the cursor's lifecycle to the activity, so it is not closed here.
        startManagingCursor(settings);

        //connect with the stored settings
        if(settings.getCount() > 0) {
    		album = settings.getString(settings.getColumnIndexOrThrow("album"));
    		password = settings.getString(settings.getColumnIndexOrThrow("password"));
    		this.connect(album, password);
        }
    }
    
    private void setupViews() {
    	this.findViewById(R.id.authenticate_progress).setVisibility(View.INVISIBLE);
    	
		this.mAlbumText = (EditText) this.findViewById(R.id.album_text);
		this.mPasswordText = (EditText) this.findViewById(R.id.password_text);
		
		this.mSettingButton = (Button) this.findViewById(R.id.setting_button);
		this.mNewAccountButton = (Button) this.findViewById(R.id.new_account_button);

		this.mRefreshPageButton = (ImageButton) this.findViewById(R.id.refresh_page_button);
        
  		this.mTabHost = (TabHost) this.findViewById(R.id.tab_host);
		// setup() must be called before addTab when the TabHost is found by id rather than hosted
		// by a TabActivity.
		this.mTabHost.setup();  			
  		
  		//setup record tab
        TabHost.TabSpec spec = mTabHost.newTabSpec("RECORD_TAB"); 
        spec.setContent(R.id.record);
        spec.setIndicator("", this.getResources().getDrawable(android.R.drawable.ic_menu_camera));               		
        mTabHost.addTab(spec); 
	  	
  		//setup the play tab
		spec = mTabHost.newTabSpec("PLAY_TAB");        	
		spec.setContent(R.id.play);
		spec.setIndicator("", this.getResources().getDrawable(android.R.drawable.ic_menu_gallery));               		
		mTabHost.addTab(spec); 
  		
  		//setup the setting tab
		spec = mTabHost.newTabSpec("SETTING_TAB");        	
		spec.setContent(R.id.setting);               
		spec.setIndicator("", this.getResources().getDrawable(android.R.drawable.ic_menu_preferences));               		
		mTabHost.addTab(spec); 
		
  		mTabHost.setOnTabChangedListener(mTabListener);
  		
  		//set the initial state
        mTabHost.setCurrentTabByTag("SETTING_TAB");
		
        //attach listener to the setting button
        mSettingButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view)
    		{        			
    			// Replaces the stored credentials and reconnects; clearing the flag makes the next
    			// loadPhotos fetch pictures for the new album.
    			saveSetting();
    			mPictureLoadComplete = false;
    		}
    	});
        
        this.mNewAccountButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view)
        	{   
        		Intent myIntent = null;
        		try {
              		myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(NEW_ACCOUNT_URL));
				} catch (Exception e) {
					e.printStackTrace();
				}   
        		startActivity(myIntent); 
        	}
        });
         
        // Refresh always fetches, whatever mPictureLoadComplete says, and locks itself until
        // loadThumbnails runs.
        this.mRefreshPageButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view)
    		{
    			mPictureLoadComplete = false;
    			findViewById(R.id.refresh_page_button).setEnabled(false);
    			findViewById(R.id.fetch_pictures_progress).setVisibility(View.VISIBLE);
    			//fetch pictures
    			mBelvilioAdapter.fetchPictures();    			
    		}
    	});
        
		//not connected dialog
        AlertDialog.Builder notConnectedAdb = new AlertDialog.Builder(this); 
        notConnectedAdb.setTitle(R.string.not_connected_title);
        notConnectedAdb.setMessage(R.string.not_connected_message);     
        notConnectedAdb.setIcon(android.R.drawable.ic_dialog_alert);
        // Dismissing the dialog also moves the user to the settings tab to fix the credentials.
        notConnectedAdb.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		//dismiss the dialog and set the tab to the settings page
        		mTabHost.setCurrentTabByTag("SETTING_TAB");
        	}
        });      
        // Built once and reused: loadPhotos and setConnected show it, while onResume and
        // populateFields dismiss it.
        this.mNotConnectedDialog = notConnectedAdb.create();

        
        this.mImageGallery = (GridView)this.findViewById(R.id.pictures);
        this.mImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Log.i("function", "onItemClick");
        		
        		// Stored so onSaveInstanceState can keep it; the Picture itself is read from the
        		// adapter at tap time for onPrepareDialog.
        		mSelectedPictureIndex = position;
        		mSelectedPicture = mBelvilioAdapter.getPictureAt(mSelectedPictureIndex);
        		// Uses the layout id as the dialog id; onCreateDialog builds the dialog on first
        		// use, and onPrepareDialog refills it on every show.
        		showDialog(R.layout.picture_details);
        	}
        });
        
        ProgressBar fetchProgress = (ProgressBar) this.findViewById(R.id.fetch_pictures_progress);
        // Both spinners are indeterminate because no progress amount is reported.
        fetchProgress.setIndeterminate(true);

        ProgressBar authProgress = (ProgressBar) this.findViewById(R.id.authenticate_progress);
        authProgress.setIndeterminate(true);
    }
    
    /**
     * After a pause all three cached values are set, so the screen is restored from memory. On a
     * first launch without extras the database decides: with no row it opens the settings tab and
     * a tutorial, otherwise it fills the fields and opens the record tab.
     */
    private void populateFields() {
    	if (this.mAlbumTextState != null && this.mPasswordTextState != null && this.mTabState != null) {
			this.mAlbumText.setText(this.mAlbumTextState);
			this.mPasswordText.setText(this.mPasswordTextState);
			this.mTabHost.setCurrentTabByTag(this.mTabState);
		} else {    	    
	        Cursor settings = this.mDbHelper.fetchSettings();
	        startManagingCursor(settings);
	
	        if(settings.getCount() == 0) { //no settings
	        	//set to setting tab
	        	this.mTabHost.setCurrentTabByTag("SETTING_TAB");
	        	//show tutorial dialog
	        	AlertDialog.Builder tutorialAlert = new AlertDialog.Builder(this); 
	        	tutorialAlert.setTitle("Welcome!");
	        	tutorialAlert.setMessage(R.string.tutorial_message);     
	        	tutorialAlert.setIcon(android.R.drawable.ic_menu_info_details);
	        	tutorialAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {   		
	        		}
	        	});      
	        	tutorialAlert.show();
	        	//dismiss the not connected dialog
	        	this.mNotConnectedDialog.dismiss();
	        } else { //has settings
	            this.mAlbumText.setText(settings.getString(settings.getColumnIndexOrThrow("album")));
	            this.mPasswordText.setText(settings.getString(settings.getColumnIndexOrThrow("password")));
	            this.mTabHost.setCurrentTabByTag("RECORD_TAB");
	        }    	
		}
    }
        
    private void saveSetting() {
    	String album = mAlbumText.getText().toString();
		String password = mPasswordText.getText().toString();

		// Deleting before creating keeps at most one settings row, which is the row that
		// fetchSettingsAndConnect and populateFields read.
		this.mDbHelper.deleteSettings();
		this.mDbHelper.createSetting(album, password);
		this.connect(album, password);
    }
    
    public void startCamera() {
		Intent i = new Intent(this, Record.class);
		// The result returns to onActivityResult with ACTIVITY_RECORD as its request code.
		this.startActivityForResult(i, ACTIVITY_RECORD);
    }
    
    @Override      
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
    	super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
        case ACTIVITY_RECORD:
        	// A result with no intent leaves the current tab unchanged.
        	if(intent != null) {
        		Bundle extras = intent.getExtras();
        		
        		// finish() only schedules the close, so the tab switch below still runs.
        		if(extras.getInt(KEY_COMMAND) == COMMAND_FINISH) {
        			this.finish();
        		}
        		// The result uses the key "TAB", which differs from the lowercase "tab" used in
        		// the state bundles.
        		this.mTabState = extras.getString("TAB");        		
        		this.mTabHost.setCurrentTabByTag(this.mTabState);
        	}
            break;
        }
    }
    
    /**
     * When connected, it fetches only if the last load has not completed. When not connected,
     * refresh stays disabled and the not-connected dialog is shown.
     */
    public void loadPhotos() {
    	if(this.mBelvilioAdapter.isConnected()) {
    		if(!this.mPictureLoadComplete) {
    			this.findViewById(R.id.refresh_page_button).setEnabled(false);
    			this.findViewById(R.id.fetch_pictures_progress).setVisibility(View.VISIBLE);
    			//fetch pictures
    			this.mBelvilioAdapter.fetchPictures();
    		}
    	} else {
    		this.findViewById(R.id.refresh_page_button).setEnabled(false);
    		this.mNotConnectedDialog.show();
    	}
    }
    
    /**
     * Builds a new alert on every call, with an OK button that only closes it.
     */
    public void connectivityError() {
        AlertDialog.Builder connectivityAd = new AlertDialog.Builder(this); 
        connectivityAd.setTitle(R.string.connectivity_error_title);
        connectivityAd.setMessage(R.string.connectivity_error_message);     
        connectivityAd.setIcon(android.R.drawable.ic_dialog_alert);
        connectivityAd.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {   		
        	}
        });      
        connectivityAd.show();
    }
    
    /**
     * Toggles the OK and not-OK label and icon pairs and hides the authentication spinner in both
     * cases. The dialog can only appear when not connected and showDialog is true.
     */
    public void setConnected(boolean connected, boolean showDialog) {
        if(connected) {
			this.findViewById(R.id.connection_status_ok_label).setVisibility(View.VISIBLE);
			this.findViewById(R.id.connection_status_ok_icon).setVisibility(View.VISIBLE);
			this.findViewById(R.id.connection_status_not_ok_label).setVisibility(View.GONE);
			this.findViewById(R.id.connection_status_not_ok_icon).setVisibility(View.GONE);
			this.findViewById(R.id.authenticate_progress).setVisibility(View.INVISIBLE);
        } else {
			this.findViewById(R.id.connection_status_ok_label).setVisibility(View.GONE);
			this.findViewById(R.id.connection_status_ok_icon).setVisibility(View.GONE);
			this.findViewById(R.id.connection_status_not_ok_label).setVisibility(View.VISIBLE);
			this.findViewById(R.id.connection_status_not_ok_icon).setVisibility(View.VISIBLE);
			this.findViewById(R.id.authenticate_progress).setVisibility(View.INVISIBLE);
			
			if(showDialog) {
				this.mNotConnectedDialog.show();
			}		
        }
    }
    
    /**
     * Runs once pictures are fetched: it fills the print-count and ship-date labels, unlocks
     * refresh, marks the load complete and rebinds the grid to a new adapter.
     */
    public void loadThumbnails() {
		//show prints
		((TextView) this.findViewById(R.id.prints_label)).setText("Prints used this month: " + Integer.toString(this.mBelvilioAdapter.getUsedPrints()));
		// An empty ship date is shown as "Never" rather than as a blank.
		if(this.mBelvilioAdapter.getShipDate().equals("")) {
			((TextView) this.findViewById(R.id.ship_date_label)).setText("Next shipment date: Never");
		} else {
			((TextView) this.findViewById(R.id.ship_date_label)).setText("Next shipment date: " + this.mBelvilioAdapter.getShipDate());
		}
        
        //hide progress
        this.findViewById(R.id.fetch_pictures_progress).setVisibility(View.GONE);
        this.findViewById(R.id.refresh_page_button).setEnabled(true);
        
        // Stays true until refresh or a settings save clears it, so switching tabs does not fetch
        // again.
        this.mPictureLoadComplete  = true;
        
        //update display
		ImagesArrayAdapter imagesArrayAdapter = new ImagesArrayAdapter(PrintPhotos.this);
		mImageGallery.setAdapter(imagesArrayAdapter);
    }
      
    /**
     * Built over the list from getPictures, while getView reads each item through
     * getPictureAt(position), so both must follow the same order.
     */
    class ImagesArrayAdapter extends ArrayAdapter<Picture> {
		Activity mContext;
		
    	ImagesArrayAdapter(Activity context) {
			super(context, R.layout.image_elem, mBelvilioAdapter.getPictures());
			this.mContext = context;
		}

		@Override
    	public View getView(int position, View view, ViewGroup parent) {			
    		View row = view;    		
    		FrameLayout frame;
    		ImageView image;
    		ImageView imageOverlay;
    		ImageViewHolder holder; 
    		
    		// A recycled row reuses its holder and thumbnail thread; only newly inflated rows
    		// create a ThumbGeneratorSafeThread, so there is one thread per row view.
    		if(row != null) {  
    			frame = (FrameLayout) view;    			
    			//get objects
    			holder = (ImageViewHolder) frame.getTag();
    			image = holder.image;
    			imageOverlay = holder.imageOverlay;
    		} else {    			
    			frame = (FrameLayout) mInflater.inflate(R.layout.image_elem, null);
        		
        		//get objects
        		image = (ImageView) frame.getChildAt(0);
        		imageOverlay = (ImageView) frame.getChildAt(1);
        		
        		//set values
        		holder = new ImageViewHolder();
        		holder.image = image;
        		holder.imageOverlay = imageOverlay;
        		holder.thread = new ThumbGeneratorSafeThread(PrintPhotos.this, image, mThumbnailDbAdapter);
        		frame.setTag(holder);
    		}
        	//show placeholder until the thumbnail is loaded
        	image.setImageResource(R.drawable.nobody);
        	
        	Picture picture = mBelvilioAdapter.getPictureAt(position);
            // The row's own thread loads the thumbnail URL into this row's image view.
            holder.thread.fetchDrawableOnThread(picture.mThumbnail);
            
        	// Only SUBMITTED and QUEUED show an overlay icon; an empty or any other status hides
        	// it, which also clears an overlay left on a recycled row.
        	if(picture.mPrintStatus.equals("")) {
        		imageOverlay.setVisibility(ImageView.INVISIBLE);
        	} else if(picture.mPrintStatus.equals("SUBMITTED")) {
        		imageOverlay.setImageDrawable(getResources().getDrawable(R.drawable.submitted_status));
        		imageOverlay.setVisibility(ImageView.VISIBLE);
        	} else if(picture.mPrintStatus.equals("QUEUED")) {
        		imageOverlay.setImageDrawable(getResources().getDrawable(R.drawable.queued_status));
        		imageOverlay.setVisibility(ImageView.VISIBLE);
        	} else { 
        		imageOverlay.setVisibility(ImageView.INVISIBLE);
        	}
        	
			return frame;
    	}
    }
    
    /**
     * Attached to each row frame as its tag, so getView avoids repeated child lookups.
     */
    class ImageViewHolder {
    	ImageView image;
    	ImageView imageOverlay;
    	ThumbGeneratorSafeThread thread;
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		// The dialog is created once and cached in mPictureDialog, which setMediumBitmap later
		// needs in order to find its views.
		case R.layout.picture_details:
			View pictureDetails = this.mInflater.inflate(R.layout.picture_details, null);
			AlertDialog.Builder pictureDialogBuilder = new AlertDialog.Builder(this);
			pictureDialogBuilder.setView(pictureDetails);
			this.mPictureDialog = pictureDialogBuilder.create();
			dialog = this.mPictureDialog;			
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Loads the selected picture's medium image through BitmapLoader, then shows it and hides the
	 * progress, which reverses the state that onPrepareDialog set up. It needs mPictureDialog and
	 * mSelectedPicture to be set.
	 */
	public void setMediumBitmap() {
		ImageView iv = (ImageView) this.mPictureDialog.findViewById(R.id.picture);
		iv.setImageBitmap(BitmapLoader.getImageBitmap(this.mSelectedPicture.mMedium));
		iv.setVisibility(View.VISIBLE);
		this.mPictureDialog.findViewById(R.id.picture_details_progress).setVisibility(View.GONE);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case R.layout.picture_details:
			// A recreate prepares the restored dialog before any picture is tapped in this activity.
			if(this.mSelectedPicture == null) {
				break;
			}
			// Formats as two-digit month, two-digit day and four-digit year, separated by slashes.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			final Date pictureDate = this.mSelectedPicture.getDate();
			final String date = sdf.format(pictureDate);
			String title;
			String printStatusText;
			// An empty title is shown as "[None]", and an empty print status below as "[Not
			// Printed]".
			if(this.mSelectedPicture.mTitle.equals("")) {
				title = "[None]";
			} else {
				title = this.mSelectedPicture.mTitle;
			}
			if(this.mSelectedPicture.mPrintStatus.equals("")) {
				printStatusText = "[Not Printed]";
			} else {
				printStatusText = this.mSelectedPicture.mPrintStatus;
			}
			
			final AlertDialog pictureDialog = (AlertDialog) dialog;
			// The image stays hidden behind the progress spinner until setMediumBitmap fills it
			// in.
			pictureDialog.findViewById(R.id.picture).setVisibility(View.GONE);
			pictureDialog.findViewById(R.id.picture_details_progress).setVisibility(View.VISIBLE);
			
			
			// Only one medium download runs at a time; if an earlier download is still alive, no
			// new one starts for this picture.
			if(!mDownloadMediumThread.isAlive()) {
				mDownloadMediumThread = new DownloadMedium(PrintPhotos.this, mPrintPhotosHandler, mSelectedPicture); 
				mDownloadMediumThread.start();                        
			}
						
			TextView dateView = (TextView) pictureDialog.findViewById(R.id.picture_date);
			dateView.setText(date);
			
			TextView titleView = (TextView) pictureDialog.findViewById(R.id.picture_title);
			titleView.setText(title);
			
			TextView statusView = (TextView) pictureDialog.findViewById(R.id.picture_print_status);
			statusView.setText(printStatusText);
			break;
		}    	
    }

	/**
	 * Lets the handler and tab listener reach the same adapter this activity registered as
	 * callback owner.
	 */
	public BelvilioAdapter getBelvilioAdapter() {
		return mBelvilioAdapter;
	}
}
