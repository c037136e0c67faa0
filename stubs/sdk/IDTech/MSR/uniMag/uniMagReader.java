/*
 * Stand-in: a plain replacement for the uniMag card reader SDK class of the same name, with only
 * the members this app calls. There is no reader on the headset jack here; this is a device
 * stand-in that keeps the reader's state and is driven by the static test entry points below.
 * All callbacks are made synchronously on the thread calling the entry point, and only to the
 * listener of a reader that is registered (registerListen() called, unregisterListen() not since).
 * The entry points act on the most recently constructed reader.
 *
 * Configuration: loadingConfigurationXMLFile(...) reads the file given to setXMLFileNameWithPath
 * and returns true only if it exists and is a well-formed XML document whose root element is
 * <unimag_config> with a non-empty version attribute, e.g. <unimag_config version="5.0.10"/>.
 * Its boolean argument (download the file when missing) is ignored: nothing is downloaded.
 *
 * Test entry points (each returns whether anything was delivered):
 *   attachReader(ReaderType)  plugging a reader in: getUserGrant(GRANT_POWER_UP, ...), then
 *                             onReceiveMsgToConnect(); if a configuration is loaded the reader
 *                             powers up, becomes the attached type and onReceiveMsgConnected()
 *                             follows (true); without one power-up fails and
 *                             onReceiveMsgTimeout(...) follows instead (false). A refused grant
 *                             stops the sequence (false).
 *   detachReader()            unplugging: stops any swipe wait, onReceiveMsgDisconnected().
 *   deliverSwipe(byte[])      one card swipe, only while waiting for a swipe (startSwipeCard called,
 *                             no swipe, stop or timeout since): ends the wait, then
 *                             onReceiveMsgProcessingCardData() and onReceiveMsgCardData(0, data),
 *                             flag 0 meaning clear (unencrypted) track data. data is the raw ASCII
 *                             track text, e.g. "%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?".
 *   swipeTimeout()            the reader gives up waiting for a swipe: ends the wait, then
 *                             onReceiveMsgTimeout(...).
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Build;

import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class uniMagReader {

    public enum ReaderType { UM, UM_PRO, UM_II, SHUTTLE, UM_OR_PRO, UNKNOWN }

    private static final String SDK_VERSION = "uniMag SDK stand-in 1.0";
    private static final String CONFIG_ROOT = "unimag_config";
    private static final int GRANT_POWER_UP = 1;

    private static volatile uniMagReader sLatest;

    private final uniMagReaderMsg mListener;

    private volatile boolean mVerboseLogging;
    private volatile boolean mRegistered;
    private volatile String mXmlPath;
    private volatile boolean mConfigLoaded;
    private volatile boolean mWaitingForSwipe;
    private volatile ReaderType mAttached;   // null while no reader is powered up

    public uniMagReader(Context context, uniMagReaderMsg listener) {
        mListener = listener;
        sLatest = this;
    }

    public String getInfoManufacture() {
        return Build.MANUFACTURER;
    }

    public String getInfoModel() {
        return Build.MODEL;
    }

    public String getSDKVersionInfo() {
        return SDK_VERSION;
    }

    public void setVerboseLoggingEnable(boolean enable) {
        mVerboseLogging = enable;
    }

    public void registerListen() {
        mRegistered = true;
    }

    public void unregisterListen() {
        mRegistered = false;
    }

    public void setXMLFileNameWithPath(String path) {
        mXmlPath = path;
    }

    public boolean loadingConfigurationXMLFile(boolean downloadIfMissing) {
        mConfigLoaded = isValidConfiguration(mXmlPath);
        return mConfigLoaded;
    }

    public void startSwipeCard() {
        mWaitingForSwipe = true;
        if (mRegistered) {
            mListener.onReceiveMsgToSwipeCard();
        }
    }

    public void stopSwipeCard() {
        mWaitingForSwipe = false;
    }

    /** The type of the powered-up reader, UNKNOWN while none is attached. */
    public ReaderType getAttachedReaderType() {
        ReaderType type = mAttached;
        return type != null ? type : ReaderType.UNKNOWN;
    }

    // ---- state, for tests ----

    public static uniMagReader getLatest() {
        return sLatest;
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    public boolean isConfigurationLoaded() {
        return mConfigLoaded;
    }

    public boolean isWaitingForSwipe() {
        return mWaitingForSwipe;
    }

    // ---- test entry points ----

    public static boolean attachReader(ReaderType type) {
        uniMagReader r = registeredLatest();
        if (r == null) {
            return false;
        }
        if (!r.mListener.getUserGrant(GRANT_POWER_UP, "Power up the attached card reader?")) {
            return false;
        }
        r.mListener.onReceiveMsgToConnect();
        if (!r.mConfigLoaded) {
            r.mListener.onReceiveMsgTimeout("Power up failed: no reader configuration loaded.");
            return false;
        }
        r.mAttached = type != null ? type : ReaderType.UNKNOWN;
        r.mListener.onReceiveMsgConnected();
        return true;
    }

    public static boolean detachReader() {
        uniMagReader r = registeredLatest();
        if (r == null) {
            return false;
        }
        r.mAttached = null;
        r.mWaitingForSwipe = false;
        r.mListener.onReceiveMsgDisconnected();
        return true;
    }

    public static boolean deliverSwipe(byte[] cardData) {
        uniMagReader r = registeredLatest();
        if (r == null || !r.mWaitingForSwipe) {
            return false;
        }
        r.mWaitingForSwipe = false;
        r.mListener.onReceiveMsgProcessingCardData();
        r.mListener.onReceiveMsgCardData((byte) 0, cardData.clone());
        return true;
    }

    public static boolean swipeTimeout() {
        uniMagReader r = registeredLatest();
        if (r == null || !r.mWaitingForSwipe) {
            return false;
        }
        r.mWaitingForSwipe = false;
        r.mListener.onReceiveMsgTimeout("Timeout waiting for a card swipe.");
        return true;
    }

    private static uniMagReader registeredLatest() {
        uniMagReader r = sLatest;
        return (r != null && r.mRegistered) ? r : null;
    }

    private static boolean isValidConfiguration(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getDocumentElement();
            return CONFIG_ROOT.equals(root.getTagName())
                    && !root.getAttribute("version").trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
