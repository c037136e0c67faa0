/*
 * Stand-in: a plain replacement for the uniMag SDK callback interface of the same name, with
 * exactly the 14 methods this app implements. The stand-in uniMagReader calls them synchronously
 * on the thread that drives it (see uniMagReader for which ones it uses).
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {

    boolean getUserGrant(int type, String message);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    void onReceiveMsgAutoConfigProgress(int progressValue, double doneValue, String message);

    void onReceiveMsgAutoConfigProgress(int step);

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToConnect();

    void onReceiveMsgToSwipeCard();
}
