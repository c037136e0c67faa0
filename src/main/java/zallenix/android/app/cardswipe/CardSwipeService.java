/*
 * Runs a bound Android service that drives a UniMag magnetic-stripe reader through the
 * uniMagReader SDK and turns card swipes into card fields for a listener. onCreate starts a worker
 * thread that creates the reader, copies its XML configuration out of the raw resources and loads
 * it, then opens a latch that startSwipe waits on. The SDK calls back into the uniMagReaderMsg
 * methods, which move the shared State between POWER_UP, CONNECTED, SWIPE_CARD, DISCONNECTED and
 * NOT_SUPPORTED, post a status notification and pass events to a single static CardSwipeListener.
 * Unencrypted track data is split by parseCardInfo into number, holder, expiry and card type
 * before onCardData is called.
 */
package zallenix.android.app.cardswipe;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import zallenix.android.R;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.ui.wallet.Card;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class CardSwipeService extends Service implements uniMagReaderMsg {

    /**
     * Lifecycle of the reader as the SDK callbacks report it: onReceiveMsgToConnect sets POWER_UP,
     * a timeout while powering up turns it into NOT_SUPPORTED, and startSwipe and stopSwipe move
     * between SWIPE_CARD and CONNECTED.
     */
    public enum State {DISCONNECTED, POWER_UP, CONNECTED, SWIPE_CARD, NOT_SUPPORTED};

    /**
     * Returned from onBind so that a bound client can reach this service instance directly and
     * call startSwipe, stopSwipe and the listener methods.
     */
    public class CardSwipeServiceBinder extends Binder {
        public CardSwipeService getService() {
            return CardSwipeService.this;
        }
    }

    private final IBinder mBinder = new CardSwipeServiceBinder();

    // UniMag SDK stuff
    private static uniMagReader mCardReader=null;
    /**
     * Static, so the state and the reader above are shared by every instance of the service and
     * survive a new onCreate; initializeReader reuses an existing reader rather than building a
     * second one.
     */
    private static State mDeviceState = State.DISCONNECTED;
    /**
     * Only one listener is held at a time; setListener, removeListener and startSwipe all
     * overwrite it, and the callbacks read it without locking.
     */
    static CardSwipeListener mListener =null;
    String mManufacturer = null;
    String mModel = null;
    String mSDKVerInfo =null;

    private static final int CARDSWIPE_NOTIF_ID=1;
    NotificationManager mNotificationManager=null;

    /**
     * The card fields below are filled in by parseCardInfo and keep their previous values when a
     * later parse fails early, so they are only meaningful when the status passed to onCardData is
     * true.
     */
    private String  mCardNum       = null;
    private String  mCardHolder    = null;
    private String  mExpYear       = null;
    private String  mExpMonth      = null;
    private String  mCardType      = "Unknown";

    /**
     * Count of one, opened by the worker thread in onCreate once initializeReader returns or
     * throws; startSwipe blocks on it so the reader is never told to swipe before it has been set
     * up.
     */
    private final CountDownLatch mReaderReady = new CountDownLatch(1);


    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();

        // Setup runs off the main thread, so onCreate returns at once and the reader fields are
        // filled in later.
        Thread swipethread = new Thread( new Runnable(){
            public void run() {
                try {
                    initializeReader();
                } finally {
                    // Opened in finally so a failing initializeReader cannot leave startSwipe
                    // blocked forever; on an exception the lines after this block are skipped,
                    // leaving mNotificationManager and the info strings null.
                    mReaderReady.countDown();
                }
                // Assigned only after the latch opens, so a connect callback that arrives before
                // this line finds the manager null and showNotification2 posts nothing.
                mNotificationManager = (NotificationManager) CardSwipeService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                mManufacturer = mCardReader.getInfoManufacture();
                mModel = mCardReader.getInfoModel();
                mSDKVerInfo = mCardReader.getSDKVersionInfo();
                ZallenixDEBUG.log("------ Phone manufacturer: "+ mManufacturer + " ,Phone Model: "+ mModel +
                        " , Unimag SDK Version: "+ mSDKVerInfo + " -----");
            }
        });
        swipethread.start();
    }

    /**
     * Runs once on the worker thread; the listener must be registered before the configuration is
     * loaded so the SDK can deliver its messages to this service.
     */
    private void initializeReader() {
        // create uniMagReader class
        if ( mCardReader==null ) {
            mCardReader = new uniMagReader(this, this);
        }
        // disabled debug logging
        mCardReader.setVerboseLoggingEnable(false);
        // registers listener to receive Intents from the uniMagReader class
        mCardReader.registerListen();
        // copies the configuration file out of the raw resources
        String cfgPathName = getFileFromRaw();
        // Either a failed copy (null path) or a file that is not on disk ends up as a null path
        // for the SDK.
        if ( !fileExist(cfgPathName) ) {
            cfgPathName = null;
        }

        // a null path is passed on when the configuration file is missing
        mCardReader.setXMLFileNameWithPath(cfgPathName);
        // loads configuration from the XML file
        boolean ret = mCardReader.loadingConfigurationXMLFile(false);
        // The load result is only logged; setup continues and the latch still opens when it is
        // false.
        ZallenixDEBUG.log("------ loading Unimag ConfigurationXMLFile() status = "+ ret + " --------");

    }

    // get parameter configuration file for the UniMag reader
    private String getFileFromRaw() {
        String cfgFilePath=null;
        String cfgFileName="unimag_cfg_5_0_10.xml";
        int cfgFile=R.raw.unimag_cfg_5_0_10;
        cfgFilePath = new String(cfgFileName);
        try {
            InputStream inputStream = getResources().openRawResource(cfgFile);
            // The whole resource is read in one call into a buffer sized from available().
            int len = inputStream.available();
            byte[] cfgBuffer = new byte[len];
            inputStream.read(cfgBuffer);
            inputStream.close();
            // The old copy is deleted first so the write below starts from an empty file.
            this.deleteFile(cfgFilePath);
            FileOutputStream fout = this.openFileOutput(cfgFilePath, Context.MODE_PRIVATE);
            fout.write(cfgBuffer);
            fout.close();
            File cfgDir = getFilesDir();
            // Rebuilds the absolute directory path from the parent and name of getFilesDir, then
            // appends the file name so the SDK gets a full path rather than a bare name.
            cfgFilePath = cfgDir.getParent() + File.separator + cfgDir.getName();
            cfgFilePath += File.separator + cfgFileName;
        } catch( Exception e ) {
            e.printStackTrace();
            ZallenixDEBUG.log( e.toString() );
            cfgFilePath = null;
        }
        ZallenixDEBUG.log("------- UNIMAG CFG filepath = "+ cfgFilePath + " --------");

        return cfgFilePath;
    }

    /**
     * Returns false for a null path as well as for a file that is not there, so callers need no
     * separate null check.
     */
    private boolean fileExist(String filePathName) {
        boolean bExist = false;

        if (filePathName != null) {
            File file = new File(filePathName);
            if (!file.exists()) {
                ZallenixDEBUG.log("----- WARNING : CFG -file DOESN'T exists !!!! ------");
            }else{
                ZallenixDEBUG.log("----- OK : CFG -file exists !!!! ------");
                bExist = true;
            }
        }

        return bExist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Stops any swipe in progress and unregisters the SDK listener before the service goes away,
     * then removes the status notification; clean does the same steps without ending the service.
     */
    @Override
    public void onDestroy() {

        if (mCardReader != null) {
            mCardReader.stopSwipeCard();
            mCardReader.unregisterListen();
        }

        if( mNotificationManager != null ){
            mNotificationManager.cancel(CARDSWIPE_NOTIF_ID);
        }

        super.onDestroy();
    }

    // interface with uniMagReader API
    //

    @Override
    public boolean getUserGrant(int aMsg, String aContent) {
        return true; // just allow everything
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue, double doneValue, String message) {
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int step) {
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
    }

    @Override
    public void onReceiveMsgCardData(byte flagOfCardData, byte[] aBuffer) {
        ZallenixDEBUG.log("------ CardSwipeService : CARD DATA RECEIVED  -------   ");

        AppSettings.setUserActivity(true);

        // Keeps only bit 2 of the flag, so the value is either 0 or 4; for example a flag of 0x05
        // becomes 4 and goes to the second branch, while 0x03 becomes 0 and is parsed as plain
        // track data.
        flagOfCardData = (byte)(flagOfCardData & 4);
        ZallenixDEBUG.log("------ FLAG: " + flagOfCardData + " -----");

        if( flagOfCardData == 0 )
        {
            ZallenixDEBUG.log("------ this is card data -----");

            // The raw bytes are turned into text with the platform default charset before parsing.
            String _strMSRData = new String(aBuffer);
            boolean status = parseCardInfo( _strMSRData );

            ZallenixDEBUG.log("------ parsed card data, status: " + status + " ----");

            // Read once into a local so a removeListener on another thread between the null check
            // and the call cannot cause a null dereference.
            CardSwipeListener listener = mListener;
            if( listener != null )
                listener.onCardData(status, mCardNum, mCardHolder, mExpYear, mExpMonth, mCardType, _strMSRData);
        }

        // Masked data with bit 2 set is only logged here; no listener call is made for it.
        if( flagOfCardData == 4 ) {

            ZallenixDEBUG.log("------ this is needs to be decrypted first -----");

            String _strMSRData = new String(aBuffer);

        }
    }


    /**
     * Walks the track text field by field: start sentinel at index 0, format code B, card number
     * up to the first separator, holder name up to the second, then two characters of year and two
     * of month; any step that fails logs why and returns false. Example: "%B123456^NAME^1234"
     * gives separator indexes 8 and 13, number "123456", holder "NAME", year "12" and month "34".
     */
    private Boolean parseCardInfo( String CCInfo )
    {
        Boolean ret;

        String startSentinel = "%";
        String chFS = "^";

        int indexStartSentinel = CCInfo.indexOf(startSentinel);  // must be 0, otherwise encryption needed
        if( indexStartSentinel == 0 )
        {
            char formatCode = CCInfo.charAt(indexStartSentinel+1);
            if( formatCode == 'B' )
            {
                int indexCustomerName = CCInfo.indexOf(chFS);
                // Index 5 or more means the number between index 2 and the separator has at least
                // three characters, which the two- and three-character prefix checks below rely
                // on.
                if ( indexCustomerName >=5 )
                {
                    mCardNum = CCInfo.substring(indexStartSentinel+2, indexCustomerName);
                    int nLen = mCardNum.length();
                    if( nLen <= 19 )
                    {
                        ZallenixDEBUG.log("------ CARD NUM = " + (nLen > 4 ? "****" + mCardNum.substring(nLen - 4) : "****") + " -------");
                        int indexExpirationDate = CCInfo.indexOf(chFS, indexCustomerName+1);
                        // Both the second separator and four characters after it must be present,
                        // so the year and month substrings below cannot run past the end of the
                        // text.
                        if( indexExpirationDate != -1 && CCInfo.length() >= indexExpirationDate + 5 )
                        {
                            String strTemp = CCInfo.substring(indexCustomerName+1, indexExpirationDate);
                            // The holder name is trimmed of surrounding spaces.
                            mCardHolder = strTemp.trim();
                            ZallenixDEBUG.log("------ CARD HOLDER NAME LENGTH : " + mCardHolder.length() + " -------");

                            mExpYear = CCInfo.substring(indexExpirationDate + 1, indexExpirationDate + 3);
                            ZallenixDEBUG.log("------ EXPIRATION YEAR : ** -------");

                            mExpMonth = CCInfo.substring(indexExpirationDate + 3, indexExpirationDate + 5);
                            ZallenixDEBUG.log("------ EXPIRATION MONTH : ** -------");

                            //extract card type
                            char firstChar = mCardNum.charAt(0);
                            // Prefixes are tried from one character up to four, and the first
                            // match wins; for "6011…" the first digit is not 4, "60" and "601"
                            // match nothing, and "6011" gives Discover, while anything left over
                            // is "Unknown".
                            if (firstChar == '4') //VISA
                                mCardType = "Visa";
                            else {
                                String firstTwoChar = mCardNum.substring(0, 2);
                                if (firstTwoChar.equals("51") ||
                                        firstTwoChar.equals("52") ||
                                        firstTwoChar.equals("53") ||
                                        firstTwoChar.equals("54") ||
                                        firstTwoChar.equals("55")) //MasterCard
                                    mCardType = Card.MASTERCARD.type;
                                else if (firstTwoChar.equals("65")) //Discover
                                    mCardType = Card.DISCOVER.type;
                                else if (firstTwoChar.equals("34") ||
                                        firstTwoChar.equals("37")) //AMEX
                                    mCardType = Card.AMEX.type;
                                else {
                                    String firstThreeDigits = mCardNum.substring(0, 3);
                                    if (firstThreeDigits.equals("644")) //Discover
                                        mCardType = Card.DISCOVER.type;
                                    else {
                                        // Math.min keeps the four-character prefix within a
                                        // three-character number, so a short number simply fails
                                        // the comparison.
                                        String firstFourDigits = mCardNum.substring(0, Math.min(4, nLen));
                                        if (firstFourDigits.equals("6011")) //Discover
                                            mCardType = Card.DISCOVER.type;
                                        else
                                            mCardType = "Unknown";
                                    }
                                }
                            }

                            //ok
                            ret = true;
                        }
                        else
                        {
                            ZallenixDEBUG.log("------ ERROR : COULDN'T FIND 2nd FIELD SEPARATOR -------");
                            ret = false;
                        }
                    }
                    else
                    {
                        ZallenixDEBUG.log("------ ERROR :  CARD NUM length = " + nLen + " ,SHOULD BE MAX 19  -------   ");
                        ret = false;
                    }
                }
                else
                {
                    ZallenixDEBUG.log("------ ERROR : FIRST FIELD SEPARATOR AT INDEX = "+
                            indexCustomerName + " ,SHOULD BE MORE  -------   ");
                    ret = false;
                }
            }
            else
            {
                ZallenixDEBUG.log("------ ERROR : FORMAT CODE = "+formatCode+" , SHOULD BE B  ------- ");
                ret = false;
            }
        }
        else
        {
            ZallenixDEBUG.log("------ ERROR : START SENTINEL AT INDEX = "+
                    indexStartSentinel + " ,SHOULD BE 0  -------   ");
            ret = false;
        }

        return ret;
    }


    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {
        // The reply is logged as hex so bytes that are not printable still show.
        ZallenixDEBUG.log("------ CardSwipeService::onReceiveMsgCommandResult() : commandID= "+commandID, ", cmdReturn="+getHexStringFromBytes(cmdReturn));
        String retString = new String();
        // A reply starting 0x06 0x56 is treated as the boot loader answer and ends the handler
        // before any command is decoded.
        if( cmdReturn.length > 1 && 0x06 == cmdReturn[0] && 0x56 == cmdReturn[1] ){
            retString = new String("Failed to send command. Attached reader is in boot loader mode. Format:<"+getHexStringFromBytes(cmdReturn)+">");
            ZallenixDEBUG.log(retString);
            return;
        }
        // Each case below reads a first byte of 0 as a timeout and 0x06 as success; a command ID
        // with no case leaves retString empty and an empty line is logged.
        switch(commandID){
            case 1: // turn on TDES
                if( cmdReturn[0] == 0 ){
                    retString = new String("Turn on TDES timeout.");
                }
                else if( 0x06 == cmdReturn[0] ){
                    retString = new String("Turn on TDES Succeed.");
                }
                else{
                    retString = new String("Turn on TDES failed.");
                }
                break;
            case 2: // turn on AES
                if( cmdReturn[0] == 0 ){
                    retString = new String("Turn on AES timeout.");
                }
                else if( 0x06 == cmdReturn[0] ){
                    retString = new String("Turn on AES Succeed.");
                }
                else{
                    retString = new String("Turn on AES failed.");
                }
                break;
            case 3: // get version
                if(cmdReturn[0] == 0){
                    retString = new String("Get Version timeout.");
                }
                else if(0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length-2]){
                    byte[] cmdDataX = new byte[cmdReturn.length-4];
                    System.arraycopy(cmdReturn, 2, cmdDataX, 0, cmdReturn.length-4);
                    retString = new String("Get Version:" + new String(cmdDataX));
                }
                else{
                    retString = new String("Get Version failed, Error Format:<"+getHexStringFromBytes(cmdReturn)+">");
                }
                break;
            case 4: // get setting
                if(cmdReturn[0] == 0){
                    retString = new String("Get Setting timeout.");
                }
                else if(0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length-2]){
                    byte cmdDataX[] = new byte[cmdReturn.length-4];
                    System.arraycopy(cmdReturn, 2, cmdDataX, 0, cmdReturn.length-4);
                    retString = new String("Get Setting: "+ getHexStringFromBytes(cmdDataX));
                }
                else{
                    retString = new String("Get Setting failed, Error Format:<"+getHexStringFromBytes(cmdReturn)+">");
                }
                break;
            case 8: // get next KSN
                if( cmdReturn[0] == 0 ){
                    retString = new String("Get Next KSN timeout.");
                }
                else if( 0x06 == cmdReturn[0] ){
                    retString = new String("Get Next KSN Succeed.");
                }
                else{
                    retString = new String("Get Next KSN failed.");
                }
                break;
            case 7: // get serial number
                if(cmdReturn[0] == 0){
                    retString = new String("Get Serial Number timeout.");
                }
                else if(0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length-2]){
                    byte cmdDataX[] = new byte[cmdReturn.length-4];
                    System.arraycopy(cmdReturn, 2, cmdDataX, 0, cmdReturn.length-4);
                    retString = new String("Get Serial Number: "+ new String(cmdDataX));
                }
                else{
                    retString = new String("Get Serial Number failed, Error Format:<"+getHexStringFromBytes(cmdReturn)+">");
                }
                break;
            case 16: // clear buffer
                if(cmdReturn[0] == 0){
                    retString = new String("Clear Buffer timeout.");
                }
                else if( 0x06 == cmdReturn[0] ){
                    retString = new String("Clear Buffer Succeed.");
                }
                else if( 0x15 == cmdReturn[0] ){
                    retString = new String("Clear Buffer failed.");
                }
                else{
                    retString = new String("Clear Buffer, Error Format:<"+getHexStringFromBytes(cmdReturn)+">");
                }
                break;
            case 17: // get attached reader
                // Only the first byte of the reply identifies the reader, mapped by
                // getAttachedReaderType.
                uniMagReader.ReaderType attachedReader = getAttachedReaderType(cmdReturn[0]);
                retString = new String("Attached Reader: "+ getReaderName( attachedReader ));
                break;
        }
        ZallenixDEBUG.log(retString);
    }

    @Override
    public void onReceiveMsgConnected() {
        ZallenixDEBUG.log("------ CardSwipeService : DEVICE IS CONNECTED  -------   ");

        // Each connect and disconnect callback follows the same order: update the shared state,
        // tell the listener, post the notification and record user activity.
        mDeviceState = State.CONNECTED;
        if( this.mListener != null )
            this.mListener.onDeviceStateChanged(mDeviceState);

        showNotification2(getString(R.string.Connected),getString(R.string.Card_Reader_is_Connected));

        AppSettings.setUserActivity(true);
        // Asks the reader itself for its type, which getReaderName turns into a display name.
        ZallenixDEBUG.log("------ Device is : " + getReaderName(mCardReader.getAttachedReaderType()));
    }

    @Override
    public void onReceiveMsgDisconnected() {
        ZallenixDEBUG.log("------ CardSwipeService : DEVICE IS DISCONNECTED  -------   ");

        mDeviceState = State.DISCONNECTED;
        if( this.mListener != null )
            this.mListener.onDeviceStateChanged(mDeviceState);

        showNotification2(getString(R.string.Disconnected),getString(R.string.Card_Reader_is_Disconnected));

        // Disconnects count as user activity just as connects and swipes do.
        AppSettings.setUserActivity(true);
    }

    @Override
    public void onReceiveMsgFailureInfo(int arg0, String arg1) {
        // Both arguments from the SDK are ignored; only a fixed warning is logged.
        ZallenixDEBUG.log("------ CardSwipeService WARNING : XML CONFIG FILE DOWNLOAD FAILURE WARNING -------   ");
    }

    @Override
    public void onReceiveMsgSDCardDFailed(String s) {
        ZallenixDEBUG.log("------ CardSwipeService WARNING : INVALID SD CARD -------   ");
    }

    @Override
    public void onReceiveMsgTimeout(String arg0) {
        ZallenixDEBUG.log( "------ CardSwipeService WARNING : TIME OUT -------   ");

        // A timeout during power-up is taken to mean this phone cannot drive the reader; a timeout
        // in any state other than these two is only logged.
        if ( mDeviceState == State.POWER_UP) {
            mDeviceState = State.NOT_SUPPORTED;
            if( mListener != null )
                mListener.onDeviceStateChanged(mDeviceState);

            showNotification2(getString(R.string.Not_Supported),getString(R.string.This_Phone_Doesnt_Support_Unimag));
        }
        else if( mDeviceState == State.SWIPE_CARD ) {

            // the reader timed out while waiting for a card, so put it back into swipe mode
            startSwipe(mListener);
        }
    }

    @Override
    public void onReceiveMsgToConnect() {
        ZallenixDEBUG.log("------ CardSwipeService : POWERING UP THE READER ... -------   ");

        // Only the state and the listener are updated here; no notification is posted until the
        // connect or timeout that follows.
        mDeviceState = State.POWER_UP;
        if( this.mListener != null )
            this.mListener.onDeviceStateChanged(mDeviceState);
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        ZallenixDEBUG.log("------ CardSwipeService : YOU CAN SWIPE THE CARD NOW ...  -------   ");
    }

    /**
     * Every call posts under the same ID, so each new status replaces the previous notification
     * instead of stacking; the empty intent gives a tap target that opens nothing.
     */
    public void showNotification2( String aShort, String aMsg ) {

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(getApplicationContext() );
        notificationbuilder.setAutoCancel(true);
        notificationbuilder.setContentTitle( aShort );
        notificationbuilder.setContentText( aMsg );
        notificationbuilder.setSmallIcon(R.drawable.ic_menu_myplaces);
        notificationbuilder.setContentIntent(pendingIntent);
        // Ongoing means the user cannot swipe the notification away; it stays until replaced or
        // cancelled in onDestroy or clean.
        notificationbuilder.setOngoing(true);
        Notification notification1 = notificationbuilder.build();
        notification1 = notificationbuilder.getNotification();
        final int notificationId = CARDSWIPE_NOTIF_ID;
        // Nothing is shown until the worker thread has set the manager, so early status changes
        // reach only the listener.
        if( mNotificationManager != null ) {
            mNotificationManager.notify(notificationId, notification1);
        }
    }



    // interface to the rest of the world
    //

    public State readerState(){
        return mDeviceState;
    }

    /**
     * A reader waiting for a swipe still counts as connected, so callers can check this before or
     * during a swipe.
     */
    public boolean isConnected() {
        return   ( mDeviceState == State.CONNECTED ||
                mDeviceState == State.SWIPE_CARD );
    }
    /**
     * Blocks the calling thread until setup in onCreate has finished, so it should not be called
     * before the reader thread has had a chance to run.
     */
    public void startSwipe(CardSwipeListener aListener){
        ZallenixDEBUG.log("---- startSwipe() IN : ----- ");
        try {
            mReaderReady.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method carries on to start the swipe rather
            // than returning.
            Thread.currentThread().interrupt();
        }
        // State is set before the reader starts so a timeout arriving during the swipe finds
        // SWIPE_CARD and restarts it with this listener.
        mDeviceState = State.SWIPE_CARD;
        this.mListener = aListener;
        mCardReader.startSwipeCard();
        ZallenixDEBUG.log("---- startSwipe() OUT. ----- ");
    }
    public void stopSwipe(){
        ZallenixDEBUG.log("---- stopSwipe() IN : ----- ");
        // Does nothing unless a swipe is in progress, so calling it twice or while disconnected
        // leaves the state unchanged.
        if( mDeviceState == State.SWIPE_CARD ) {
            mCardReader.stopSwipeCard();
            mDeviceState = State.CONNECTED;
        }
        ZallenixDEBUG.log("---- stopSwipe() OUT. ----- ");
    }

    /**
     * Replaces the single listener shared by all instances; startSwipe also replaces it.
     */
    public void setListener(CardSwipeListener aListener ) {
        mListener = aListener;
    }
    public void removeListener() {
        mListener = null;
    }

    /**
     * Null until the worker thread in onCreate has finished.
     */
    public String getReaderInfo() {
        return mSDKVerInfo;
    }

    /**
     * Stops the reader and removes the notification while leaving the service and its state in
     * place; the reader object itself is kept for reuse.
     */
    public void clean() {

        if (mCardReader != null) {
            mCardReader.stopSwipeCard();
            mCardReader.unregisterListen();
        }

        if( mNotificationManager != null ){
            mNotificationManager.cancel(CARDSWIPE_NOTIF_ID);
        }

        ZallenixDEBUG.log("---- CardSwipeService::clean(). ----- ");
    }


    /**
     * Turns each byte into two lowercase hex digits, so 0x06 becomes "06" and -1 becomes "ff"; an
     * empty array gives null rather than an empty string.
     */
    private String getHexStringFromBytes(byte[] hexBytes)
    {
        String hexString = null;

        if(hexBytes.length > 0)
        {
            StringBuffer stringBuffer = new StringBuffer();

            for(int byteIndex = 0; byteIndex < hexBytes.length; byteIndex++)
            {
                // Masking with 0xFF turns negative bytes into 0 to 255 before conversion, which
                // avoids an eight-digit result such as "ffffffff".
                String hexDigit = Integer.toHexString(hexBytes[byteIndex] & 0xFF);

                if(hexDigit.length() == 1)
                    hexDigit = "0" + hexDigit;

                stringBuffer.append(hexDigit);
            }

            hexString = stringBuffer.toString();
        }

        return hexString;
    }

    /**
     * Maps the reader code from a command reply to a reader type; only 1, 2 and 4 are known, and
     * every other code gives UNKNOWN.
     */
    private uniMagReader.ReaderType getAttachedReaderType(int uniMagUnit){
        uniMagReader.ReaderType  ret;
        switch(uniMagUnit){
            case 1:
                ret = uniMagReader.ReaderType.UM_OR_PRO;
                break;
            case 2:
                ret = uniMagReader.ReaderType.UM_II;
                break;
            case 4:
                ret = uniMagReader.ReaderType.SHUTTLE;
                break;
            default:
                ret = uniMagReader.ReaderType.UNKNOWN;
                break;
        }
        return ret;
    }

    /**
     * Returns a display name for the reader type; null and any type without a case here, such as
     * UNKNOWN, give "Unknown".
     */
    private String getReaderName(uniMagReader.ReaderType rt) {

        String retStr = "Unknown";
        if( rt == null )
            return retStr;

        switch( rt ) {
            case UM:
                retStr = "UniMag";
                break;
            case UM_PRO:
                retStr = "UniMag Pro";
                break;
            case UM_II:
                retStr = "UniMag II";
                break;
            case SHUTTLE:
                retStr = "Shuttle";
                break;
            case UM_OR_PRO:
                retStr = "UniMag or UniMag Pro";
                break;
        }

        return retStr;
    }

}
