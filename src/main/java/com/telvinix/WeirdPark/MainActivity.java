/*
 * Launch activity that reads game.xml settings, chooses which store, billing, analytics and push
 * services to start, and makes sure downloaded game resources are in place before the base engine
 * starts. Init copies game.xml from assets to external storage and parses it into the flag fields.
 * It then either starts the game at once or compares the stored resource version with the bundled
 * one, launching ResourceDownloaderActivity when they differ. onActivityResult resumes startup
 * when the download finishes. Lifecycle callbacks and the static helpers read the same flags, so
 * they behave as configured only after parseGameXml has run.
 */
package com.telvinix.WeirdPark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.welberex.WelberexSubscriber.SubscriberActivity;
import com.telvinix.MoreGames;
import com.telvinix.QuabeLiaWrapper;
import com.telvinix.RateMyAppActivity;
import com.telvinix.ResourceDownloaderActivity;
import com.telvinix.SponsorPayWrapper;
import com.telvinix.Utils;
import com.telvinix.alawarpayment.WelberexPaymentService;
import com.telvinix.amazon.billing.AmazonBilling;
import com.telvinix.billing.InAppBilling;
import com.telvinix.facebook.ShareToFacebook;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.tstore.TStore;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends com.telvinix.sf.MainActivity {
    /**
     * Lite is chosen by demo, Billing by use_billing or android_market, and Full is kept when none
     * of these is set.
     */
    enum AppVersion {
        Lite,
        Billing,
        Full,
    }

    /**
     * Set at the end of onCreate; setTStoreStrings falls back to empty strings while it is still
     * null.
     */
    private static Activity sThis = null;

    protected final String GAME_XML = "game.xml";

    protected final String GAME_PACK = "game.pack";
    protected final String RESOURCES_PACK = "resources.pack";

    private String mDownloadLink;
    private String mDownloadLinkLite;

    private boolean mCheckWiFi;

    private boolean mAndroidMarketVersion;

    private boolean mOtherMarketsVersion;

    private boolean mKindleFire;

    private boolean mNook;

    private boolean mWelberexPayment;

    private boolean mTStore;

    private boolean mPartnersVersion;

    private boolean mQuabeLiaBilling;

    private boolean mUseOffers;

    private boolean mUseExpansionFiles;

    /**
     * Only the file name is used, as the version file name passed to the resource check and the
     * downloader.
     */
    private File mVersionFlag;

    private LinearLayout mLayout;
    
    /**
     * Stays Full unless parseGameXml finds billing, demo or android_market set.
     */
    private AppVersion mAppVersion = AppVersion.Full;

    private String mPurchaseId = "";

    /**
     * Identifies the downloader's result in onActivityResult, so it must match the code given to
     * downloadResources.
     */
    static final int REQUEST_CODE = 0;

    public void onCreate(final Bundle savedInstanceState) {        
    	super.onCreate(savedInstanceState);
        
    	// Only parseGameXml sets this flag, so MoreGames and PushWoosh start only if the settings
    	// were parsed before this point.
    	if(mAndroidMarketVersion) {
    		MoreGames.start(this);
    		post(new Runnable() {
    			public void run() {
    				try{
    					PushWooshWrapper.start(MainActivity.this, savedInstanceState, getPushWooshAppID(), getPushWooshSenderID());
    				}
    				catch(Exception e) {
    					// A PushWoosh failure is logged and swallowed so it cannot stop startup.
    					Log.e("PushWoosh", "can't start pushwoosh");
    				}
				}
    			
    		});
    	}
    	sThis = this;
    }

    @Override
    protected void Init() {
        mLayout = new LinearLayout(this);
        mLayout.setGravity(Gravity.CENTER);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(mLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        // The resource check only compares against this name under getExternalFilesDir().
        mVersionFlag = new File(getExternalFilesDir(), "version.txt");

        // A ".loadmain" marker skips unpacking game.xml and the resource check
        boolean forceStart = new File(getExternalFilesDir(), ".loadmain").exists();
        // game.xml is parsed from external storage, so with forceStart the copy left by an earlier
        // run is read; if it is missing, parsing fails and the error dialog is shown.
        try {
            if(!forceStart) {
                Utils.unpackAssetsFile(GAME_XML, this, getExternalFilesDir());
            }

            parseGameXml();
        }
        catch(Exception e) {
            // Startup stops here; cancelling the dialog closes the activity.
            onError(e.getMessage());
            return;
        }
        
        
        if(mAppVersion == AppVersion.Billing) {
		InAppBilling.self().onStart(this, this);
        	}
        // With Welberex payment the game starts without the resource version check or any
        // download.
        if(mWelberexPayment) {
            WelberexPaymentService.onStart(getApplicationContext(), new WelberexPaymentService.WelberexPaymentCallback() {
            public void postToMainThread(Runnable r) {
                com.telvinix.sf.MainActivity.post(r);
            }
            });
            startGame();
        }
        else {
        	if(mTStore) {
        		TStore.init( getString(getResources().getIdentifier("t_store_aid", "string", getPackageName())), null, this, this, "", "", "", "");
        	}
        	
            // If resources are missing or outdated, checkDownloadVersionResources has already
            // launched the downloader and startup continues in onActivityResult.
            if(forceStart || checkDownloadVersionResources()) {
                startGame();
            }
        }
    }

    @Override
    protected void onStart() {
    	// The Flurry session is opened here and closed in onStop under the same condition, so the
    	// two calls stay paired.
    	if (!mOtherMarketsVersion)
        {
    		if(mUseOffers) {
        		FlurryAgentWrapper.startSession(this);
        		FlurryAgentWrapper.initAd("Weird Park: Broken Tune Cluster");
        	}
    		else {
                FlurryAgentWrapper.startSession(this);
    		}
        }  
    	
        // On Kindle Fire builds the Amazon billing manager is set up and purchases are refreshed
        // each time the activity starts.
        if (mKindleFire)
        {
        	AmazonBilling.initManager(this);
        	AmazonBilling.updatePurchase();
        }
        super.onStart();
    }
    
    @Override
    protected void onStop() {
    	if(!mOtherMarketsVersion) {
    		FlurryAgentWrapper.endSession(this);
    	}
    	super.onStop();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // These services are resumed whatever the configuration.
        FlurryAgentWrapper.onResume();
        WelberexPaymentService.onResume();
        QuabeLiaWrapper.onResume(this);
        SponsorPayWrapper.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushWooshWrapper.checkMessage(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        QuabeLiaWrapper.onPause();
    }

    private boolean checkDownloadVersionResources() {
        return checkDownloadVersionResources(mVersionFlag.getName());
    }

    /**
     * The dialog is built inside mLayout.post, so it is created from the layout's message queue
     * even when the error arises elsewhere.
     */
    private void onError(final String message) {
        mLayout.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(message)
                       .setTitle("Error")
                       .setCancelable(true)
                       .setOnCancelListener(new AlertDialog.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    protected void startGame() {
        String manufacture = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;

        // A 24-bit back buffer is requested only when the build is flagged for Kindle Fire and the
        // device reports exactly "Amazon" and "Kindle Fire".
        if (mKindleFire && manufacture.equals("Amazon") && model.equals("Kindle Fire"))
            setBackBufferColorDepth(24);

        // The base class's Init starts the engine; this class's own Init override only prepares
        // the settings.
        super.Init();

        if(mQuabeLiaBilling) {
            QuabeLiaWrapper.init(this, true);
        }
    }

    /**
     * Returns true only when resources are current and game.pack exists; in every other case it
     * returns false, and any required download has already been started.
     */
    private boolean checkDownloadVersionResources(String versionFileName) {
    	boolean result = false;
    	
        long version = Utils.getAssetsFileValue("version.txt", this);

        // A -1 from Utils.getAssetsFileValue means no bundled version could be read; the error
        // dialog is shown and no download is attempted.
        if(version == -1) {
            onError("File version.txt is empty does not exists in assets");
            
        } else {
            // The version stored in external storage must pass Utils.checkFileValue against the
            // bundled version, and game.pack must be present. Otherwise the resource pack is
            // fetched again.
            if(Utils.checkFileValue(new File(getExternalFilesDir(), versionFileName), version) && new File(getExternalFilesDir(), GAME_PACK).exists()) {
        		result = true;
        		
            } else {
            	downloadResources();
        	}
        }
        
        return result;
    }

    private void downloadResources() {
    	if(!mUseExpansionFiles) {
            ResourceDownloaderActivity.downloadResources(this, mDownloadLink, RESOURCES_PACK, mVersionFlag.getName(), getExternalFilesDir(), mCheckWiFi, true, REQUEST_CODE);
    		
    	} else {
    		// Expansion-file mode passes an empty link and the extra flag, so the resources do not
    		// come from mDownloadLink.
    		ResourceDownloaderActivity.downloadResources(this, "", RESOURCES_PACK, mVersionFlag.getName(), getExternalFilesDir(), mCheckWiFi, true, REQUEST_CODE, mUseExpansionFiles);
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // After a successful download the game starts and the method returns before the
            // Facebook callback and the base handler run.
            if (resultCode == ResourceDownloaderActivity.RESULT_DOWNLOADED) {
                startGame();
                return;
            } else if (resultCode == ResourceDownloaderActivity.RESULT_CANCELLED) {
                // A cancelled download closes the activity, but the result is still passed on to
                // the code below.
                finish();
            }
        }
        if (ShareToFacebook.sIsAppInstalled) {
            ShareToFacebook.authorizeCallback(requestCode, resultCode, data);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void parseGameXml() throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);

        DocumentBuilder builder = factory.newDocumentBuilder();

        Document doc = builder.parse(new File(getExternalFilesDir(), GAME_XML));

        // Only the first top-level node named "settings" is read, because of the break at the end
        // of the loop; any other node is skipped.
        NodeList rootNodes = doc.getChildNodes();
        for(int i = 0; i < rootNodes.getLength(); i++) {
            Node rootNode = rootNodes.item(i);

            if(!rootNode.getNodeName().equals("settings")) {
                continue;
            }
            
            Node attr;            

            NamedNodeMap attrs = rootNode.getAttributes();

            boolean billing = false;
            boolean demo = false;
            
            // On HD devices download_link_hd replaces the link, but only when download_link is
            // also present.
            attr = attrs.getNamedItem("download_link");
            if(attr != null) {
            	mDownloadLink = attr.getNodeValue();
            	if (Utils.isHdDevice(this)) {
                    attr = attrs.getNamedItem("download_link_hd");
                    if (attr != null)
                    {
                    	mDownloadLink = attr.getNodeValue();                    	
                    }
                }                
            }
            
            attr = attrs.getNamedItem("download_link_lite");
            if(attr != null) {
                mDownloadLinkLite = attr.getNodeValue();
                if (Utils.isHdDevice(this)) {
                    attr = attrs.getNamedItem("download_link_lite_hd");
                    if (attr != null)
                    	mDownloadLinkLite = attr.getNodeValue();
                }                    
            }

            attr = attrs.getNamedItem("purchase_game_id");
            if(attr != null) {
            	mPurchaseId = attr.getNodeValue();
            }
            
            attr = attrs.getNamedItem("check_wifi");
            // A flag is on only for the exact, case-sensitive value "true". check_wifi and
            // other_markets are cleared otherwise; the later flags are only ever switched on.
            if (attr != null && attr.getNodeValue().equals("true"))
            {
            	mCheckWiFi = true;
            } else mCheckWiFi = false;
            
            attr = attrs.getNamedItem("other_markets");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	mOtherMarketsVersion = true;
            } else mOtherMarketsVersion = false;
            
            attr = attrs.getNamedItem("demo");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	demo = true;
            }
            
            attr = attrs.getNamedItem("use_billing");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	billing = true;
            }
            
            attr = attrs.getNamedItem("kindle_fire");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	mKindleFire = true;
            }

            attr = attrs.getNamedItem("nook_version");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	mNook = true;
            }
            
            attr = attrs.getNamedItem("welberex_payment");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	mWelberexPayment = true;
            }
            
            attr = attrs.getNamedItem("t_store");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	mTStore = true;
            }

            // This must come after download_link is read. For example, a link "base" on an HD
            // device becomes "base/resources-hd", and the lite link becomes
            // "base/resources-hd-lite", replacing any download_link_lite.
            attr = attrs.getNamedItem("play_phone_billing");
            if(attr != null && attr.getNodeValue().equals("true")) {
                mQuabeLiaBilling = true;
                mDownloadLink += "/resources";
                if(Utils.isHdDevice(this))mDownloadLink +="-hd";
                mDownloadLinkLite = mDownloadLink + "-lite";
            }
            
            attr = attrs.getNamedItem("use_offers");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	mUseOffers = true;
            }
            
            attr = attrs.getNamedItem("apk_expansion");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	mUseExpansionFiles = true;
            }
            
            attr = attrs.getNamedItem("android_market");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	// This may still be changed below. With android_market and demo set and
            	// use_billing unset, the result is Lite while mAndroidMarketVersion stays true.
            	mAppVersion = AppVersion.Billing;
            	mAndroidMarketVersion = true;
            }
            
            attr = attrs.getNamedItem("partners_version");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	mPartnersVersion = true;
            }
            
            // use_billing takes precedence over demo.
            if(billing) {
            	mAppVersion = AppVersion.Billing;
            }
            
            else if(demo) {
            	mAppVersion = AppVersion.Lite;
            }

            break;
        }
    }
    
    @Override
	protected void onDestroy() {
    	// The process is ended with System.exit(0) after MoreGames and in-app billing are
    	// released.
    	if (!mKindleFire && !mNook && !mPartnersVersion) MoreGames.stop();
           
        if(mAppVersion == AppVersion.Billing) {
        	InAppBilling.self().onStop();
        }
        System.exit(0);
    }   

    /**
     * Brings MainActivity to the top of its task with FLAG_ACTIVITY_CLEAR_TOP, then kills the
     * current process.
     */
    public static void restartGame() {
    	Intent mainIntent = new Intent(self(), MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        self().startActivity(mainIntent);
        System.exit(0);
	}

	public static void subscribe(final String gameName) {
		post(new Runnable() {
			public void run() {
				SubscriberActivity.subscribe(self(), gameName);
			}
		});
	}

	public static void rateMyApp(final String header, final String text, final String cancelText, final String rateText, final String remindText) {
        post(new Runnable() {
			public void run() {
				// The Play Store link is used unless the running activity is a Kindle Fire build,
				// in which case the Amazon app-store link is used. This relies on self() being
				// this MainActivity, since the cast reads its field.
				String rateLink = "market://details?id=" + self().getPackageName();
				if (((MainActivity)self()).mKindleFire)
					rateLink = "http://www.amazon.com/gp/mas/dl/android?p=" + self().getPackageName();
        		RateMyAppActivity.rateMyApp(self(),  header,  text,  cancelText,  rateText,  remindText, rateLink);
			}
		});
	}

	public static void tellAFriend(final String subject, final String body) {
        post(new Runnable() {
			public void run() {
				final Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("message/rfc822");
			    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			    MainActivity activity = (MainActivity) self();
			    String shareText = null;
			    // The body is a format string whose first %s receives the app page link and whose
			    // second receives the publisher's full listing link. The result is then parsed as
			    // HTML.
			    if (activity.mKindleFire)
			    	shareText = String.format(body, "http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName(), 
			    			"http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName() + "&showAll=1" );
			    else
			    	shareText =  String.format(body, "https://market.android.com/details?id=" + activity.getPackageName(), "https://market.android.com/developer?pub=Sample+Publisher");
			    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText));
			    // The chooser lets the user pick the email app; setting the type to message/rfc822
			    // limits the choices to apps that handle email.
			    self().startActivity(Intent.createChooser(intent, "Email:"));
			}
		});
	}
	
	/**
	 * Unlike the helpers above, this starts the browser at once rather than through post.
	 */
	public static void openURL(final String URL) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        self().startActivity(browserIntent);
	}
	
    private String getPushWooshAppID() {
		// The resource id is looked up by name at run time, so the string resource
		// PUSH_WOOSH_APP_ID must exist in the app's package.
		return getString(getResources().getIdentifier("PUSH_WOOSH_APP_ID", "string", getPackageName()));
	}
	
	private String getPushWooshSenderID() {
		return getString(getResources().getIdentifier("PUSH_WOOSH_SENDER_ID", "string", getPackageName()));
	}
	
	/**
	 * When full is true the _full purchase strings and product id are used, otherwise the _bonus
	 * ones. The cancel-dialog strings are shared by both.
	 */
	public static void setTStoreStrings(boolean full) {
	       String title = "";
	       String message = "";
	       String cancelTitle = "";
	       String cancelMessage = "";
	       String pid = "";
	       
	       if(sThis != null) {
	    	   cancelTitle = sThis.getString(sThis.getResources().getIdentifier("t_store_cancel_dialog_title", "string", sThis.getPackageName()));
	    	   cancelMessage = sThis.getString(sThis.getResources().getIdentifier("t_store_cancel_dialog_message", "string", sThis.getPackageName()));
	    	   
		       if(full) {
		    	   title = sThis.getString(sThis.getResources().getIdentifier("t_store_purchase_dialog_title_full", "string", sThis.getPackageName()));
		    	   message = sThis.getString(sThis.getResources().getIdentifier("t_store_purchase_dialog_message_full", "string", sThis.getPackageName()));
		    	   pid = sThis.getString(sThis.getResources().getIdentifier("t_store_pid_full", "string", sThis.getPackageName()));
		       } else {
		    	   title = sThis.getString(sThis.getResources().getIdentifier("t_store_purchase_dialog_title_bonus", "string", sThis.getPackageName()));
		    	   message = sThis.getString(sThis.getResources().getIdentifier("t_store_purchase_dialog_message_bonus", "string", sThis.getPackageName()));
		    	   pid = sThis.getString(sThis.getResources().getIdentifier("t_store_pid_bonus", "string", sThis.getPackageName()));
		       }
	       }
	       
	       TStore.setMessages(title, message, cancelTitle, cancelMessage);
	       TStore.setPid(pid);
	}
}
