/*
 * Keeps one shared link to the print service: connect and fetchPictures send HTTP GETs on new
 * threads through HTTPRequestHelper, which posts each result to mHandler. mHandler parses the XML
 * reply into shared state (connected flag, print counts, picture list) and forwards the outcome as
 * Bundle messages to the callback handler. savePicture hands an upload to the service connection,
 * but only once a reply has set the connected flag. The album and password must be set before
 * connect, and a callback handler must be registered before replies arrive, or their messages are
 * dropped.
 */
package com.belvilio.android.printphotos.serviceadapters;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvevel.manning.network.data.HTTPRequestHelper;
import com.belvilio.android.printphotos.Picture;
import com.belvilio.android.printphotos.services.BelvilioUploaderServiceConnection;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BelvilioAdapter {
	
	// Public Members
	public static final int PICTURES_PER_PAGE = 9;
	public static final String ADAPTER_KEY = "ADAPTER_KEY";
	
	public static final String QUEUED_STATUS = "QUEUED";
	public static final String SUBMITTED_STATUS = "SUBMITTED";	
	
	// Private Members
	private boolean mConnected;
	/**
	 * Filled from the matching album element's attributes on each parse; mUsedPrints is also
	 * raised locally for each successful upload on a printing plan.
	 */
	private boolean mPrintingPlan;
	private int mTotalPrints;
	private int mUsedPrints;
	private int mRemainingPrints;
	
	private String mShipDate;
	
	/**
	 * Set to the count of the last reply that held picture elements; clearing the list in
	 * fetchPictures does not reset it.
	 */
	private int mNumPictures;
	
	private String mAlbum;
	private String mUser;
	private String mUsername;
	private String mPassword;
	
	private ArrayList<Picture> mPictures;
	
	/**
	 * Receives Bundle messages keyed CONNECTED, CONNECTIVITY_ERROR, LOAD_PICTURES, UPLOADED or
	 * PROGRESS; while it is null, every message is dropped.
	 */
	private Handler mCallbackHandler;
	/**
	 * Receives the raw RESPONSE and PROGRESS results that HTTPRequestHelper posts from the request
	 * threads.
	 */
	private Handler mHandler;
	
	/**
	 * The print service's address; the system property printphotos.host points it elsewhere.
	 */
	public static final String HOST = System.getProperty("printphotos.host", "https://api.photoprint.example");
	public static final String CONNECT_URL = HOST + "/login_test";
	public static final String GET_PICTURES = HOST + "/albums/show_album_pictures";
	public static final String SAVE_URL = HOST + "/pictures/create";
	
	/**
	 * Created eagerly, and the constructors are private, so every caller shares this one set of
	 * fields.
	 */
	private static final BelvilioAdapter INSTANCE = new BelvilioAdapter();
	
	private BelvilioAdapter() {
		this(null, "", "");
	}
	
	/**
	 * Starts with a null callback and empty album and password, so nothing is dispatched until
	 * setCallbackHandler is called.
	 */
	private BelvilioAdapter(Handler callbackHandler, String album, String password) {
		// initialize
		mConnected = false;
		mPrintingPlan = false;
		mNumPictures = 0;
		mPictures = new ArrayList<Picture>();
				
		mCallbackHandler = callbackHandler;
		mAlbum = album;
		mPassword = password;
		mConnected = false;
		mShipDate = "";
		
		// Create adapter handler to deal with response from parsing
		mHandler = new Handler(){
			public void handleMessage(Message msg){
	       		if (msg.getData().containsKey("RESPONSE")) {
	       			String bundleResult = msg.getData().getString("RESPONSE");
	       			if (bundleResult == "ERROR") {
	       				// connect error network
	           			dispatchBooleanMessage("CONNECTIVITY_ERROR", true);
	           		} else {
	           			// CONNECTED is sent after every parsed reply, with whatever mConnected
	           			// holds afterwards, so a pictures or upload reply also produces it.
	           			parseXMLResult(bundleResult);
	           			dispatchBooleanMessage("CONNECTED", mConnected);
	           		}
	       		}
	       		// Progress values are forwarded unchanged, and one message may carry both RESPONSE
	       		// and PROGRESS.
	       		if (msg.getData().containsKey("PROGRESS")) {
	       			dispatchIntegerMessage("PROGRESS", msg.getData().getInt("PROGRESS"));
	       		}
			}
		};
	}
	
	public static BelvilioAdapter getInstance(){
		return INSTANCE;
	}
	
	public boolean isConnected() {
		return mConnected;
	}
	
	public void setCallbackHandler(Handler callbackHandler){
		mCallbackHandler = callbackHandler;
	}
	
	public void setAlbum(String album_key) {
		mAlbum = album_key;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public String getAlbum(){
		return mAlbum;
	}
	
	public String getUser(){
		return mUser;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public boolean isPrintingPlan(){
		return mPrintingPlan;
	}
	
	public ArrayList<Picture> getPictures(){
		return mPictures;
	}
	
	public Picture getPictureAt(int i){
		return mPictures.get(i);
	}
	
	public int getNumPictures(){
		return mNumPictures;
	}
	
	public int getTotalPrints(){
		return mTotalPrints;
	}
	
	public int getUsedPrints(){
		return mUsedPrints;
	}
	
	public int getRemainingPrints(){
		return mRemainingPrints;
	}
	
	public String getShipDate(){
		return mShipDate;
	}
	
	/**
	 * The thread reads mAlbum and mPassword when it runs, not when connect is called, so a
	 * setAlbum made just afterwards can still change the request.
	 */
	public void connect() {

		// Create ResponseHandler
        final ResponseHandler<String> responseHandler = 
        	HTTPRequestHelper.getResponseHandlerInstance(mHandler);
        
        // Send request to authenticate
        new Thread() {
        	public void run() {
        		// The album also serves as the Basic auth user name below.
        		String url = CONNECT_URL + "?submission_email_address=" + Uri.encode(mAlbum);
        		HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
        		helper.performGet(url, mAlbum, mPassword, null);
            }
        }.start();
    }
	
	public void fetchPictures() {
		
		// The list is emptied at once, so getPictures returns an empty list until the reply is
		// parsed on the handler's thread.
		mPictures.clear();
				
		// Create ResponseHandler
        final ResponseHandler<String> responseHandler = 
        	HTTPRequestHelper.getResponseHandlerInstance(mHandler);
        
        // Send request for the album pictures
        new Thread() {
        	public void run() {
        		String url = GET_PICTURES + "?submission_email_address=" + Uri.encode(mAlbum);
        		HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
        		helper.performGet(url, mAlbum, mPassword, null);
            }
        }.start();
	}
	
	/**
	 * When not connected the call does nothing and sends no message. An empty or null caption
	 * becomes "Mobile Upload", and a location is turned into text with Double.toString, for
	 * example 51.5 becomes "51.5".
	 */
	public void savePicture(BelvilioUploaderServiceConnection sc, Uri imageUri, Location loc, String caption){
		if (mConnected){
			if (caption == null || caption.equals("")) {
				caption = "Mobile Upload";
			}
			
			String latitude = null;
			String longitude = null;
			if (loc != null) {
				latitude = Double.toString(loc.getLatitude());
            	longitude = Double.toString(loc.getLongitude());
			}
			sc.uploadPicture(mAlbum, mPassword, caption, latitude, longitude, imageUri);
		}
		
	}
	
	
	/**
	 * Parses one reply in order: the access-denied check, then album elements (login and
	 * pictures), then pictureCreate elements (upload results).
	 */
	private void parseXMLResult(String xmlString){
		System.out.println(xmlString);
		
		// Access-denied text leaves mConnected false without parsing, so the handler then
		// dispatches CONNECTED false.
		if (xmlString.contains("HTTP Basic: Access denied.")) {
			mConnected = false;
			return;
		}
		
		//Get the XML
        try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// Refuse DTDs and entity expansion; not every parser supports the feature
        	try {
        		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	} catch (ParserConfigurationException pce) {
        		// feature unsupported by this parser
        	}
        	dbf.setExpandEntityReferences(false);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	Document doc = db.parse(new InputSource(new StringReader(xmlString)));
        	Element elem = doc.getDocumentElement();
        	
        	// make sure the xml is for the configured album
        	NodeList nl = elem.getElementsByTagName("album");
        	// An album that doesn't match sets mConnected false and the loop goes on; the first
        	// match sets it from "authorized" and ends the loop. With no album elements at all, as
        	// in an upload reply, mConnected keeps its previous value.
        	if (nl != null && nl.getLength() > 0) {
        		for (int b = 0; b < nl.getLength(); b++) {
        			Element albumElement = (Element)nl.item(b);
        			if (albumElement.getAttribute("submission_email_address").equals(mAlbum)) {
        				if (albumElement.getAttribute("authorized").equalsIgnoreCase("1")) {
    						mConnected = true;
        				} else {
        					mConnected = false;
        				}
        				
        				// Other Parameters
        				mUser = albumElement.getAttribute("user");
        				mUsername = albumElement.getAttribute("username");
        				mPrintingPlan = albumElement.getAttribute("printing_plan").equals("1");
        				// getAttribute returns "" for a missing attribute, so parseInt throws; the
        				// outer catch then skips the pictures and upload results, while mConnected
        				// and mUser stay as already set.
        				mTotalPrints = Integer.parseInt(albumElement.getAttribute("total_prints"));
        				mUsedPrints = Integer.parseInt(albumElement.getAttribute("used_prints"));
        				mRemainingPrints = Integer.parseInt(albumElement.getAttribute("remaining_prints"));
        				mShipDate = albumElement.getAttribute("ship_date");
        				
        				// Get the pictures
        				NodeList pictureNL = albumElement.getElementsByTagName("picture");
        				// A reply with no picture elements leaves the list and mNumPictures
        				// unchanged and sends no LOAD_PICTURES.
        				if (pictureNL != null && pictureNL.getLength() > 0) {
        					// Each pictures response replaces the list, so two fetches under way at
        					// once do not add each picture twice.
        					mPictures.clear();
        					for (int c = 0; c < pictureNL.getLength(); c++) {
        						Element pictureElement = (Element)pictureNL.item(c);
        						mPictures.add(new Picture(
        								pictureElement.getAttribute("filename"),
        								pictureElement.getAttribute("thumbnail"),
        								pictureElement.getAttribute("medium"),
        								pictureElement.getAttribute("picture_id"),
        								pictureElement.getAttribute("created_at"),
        								pictureElement.getAttribute("created_at_date"),
        								pictureElement.getAttribute("original"),
        								pictureElement.getAttribute("title"),
        								pictureElement.getAttribute("full_name"),
        								pictureElement.getAttribute("print_status")));
        					}
        					mNumPictures = pictureNL.getLength();
        					dispatchBooleanMessage("LOAD_PICTURES", mConnected);
        				}
        				break;
        			} else {
        				mConnected = false;
        			}
        		}
        	}
        	
        	// Get upload results
        	nl = elem.getElementsByTagName("pictureCreate");
            // Each pictureCreate element sends its own UPLOADED message. For example, three
            // successes out of four on a printing plan raise mUsedPrints by three, while
            // mRemainingPrints stays as last parsed.
            if (nl != null && nl.getLength()>0) {
            	for (int a = 0; a < nl.getLength(); a++) {
                	Element pictureElement = (Element) nl.item(a);
    						
    						if (pictureElement.getAttribute("success").equalsIgnoreCase("1")) {
    							if (mPrintingPlan) {
    								mUsedPrints++;
    							}
    							dispatchBooleanMessage("UPLOADED", true);
    						} else {
    							dispatchBooleanMessage("UPLOADED", false);
    						}
    					}
               }
		    
        }catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * A new Bundle is built for each message, so the receiver sees only this one key.
	 */
	private void dispatchBooleanMessage(String key, Boolean value){
		if (mCallbackHandler != null){
			Message message = mCallbackHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putBoolean(key, value);
			message.setData(bundle);
			mCallbackHandler.sendMessage(message);
		}
	}
	
	private void dispatchIntegerMessage(String key, int value){
		if (mCallbackHandler != null){
			Message message = mCallbackHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt(key, value);
			message.setData(bundle);
			mCallbackHandler.sendMessage(message);
		}
	}
}
