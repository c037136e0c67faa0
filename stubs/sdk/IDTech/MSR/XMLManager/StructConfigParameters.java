/*
 * Stand-in: a plain replacement for the uniMag SDK class of the same name. The app only names the
 * type (in uniMagReaderMsg.onReceiveMsgAutoConfigCompleted), so it is empty; the stand-in reader
 * never runs auto-configuration and never creates one.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
