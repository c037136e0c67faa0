/*
 * Callbacks for a swipe result, whose track arguments come in the order 3, 2, 1, and for reader
 * state changes.
 */
package zallenix.android.app.cardswipe;

public interface CardSwipeListener
{
		public void onCardData( Boolean aSuccess, String aCardNumber, String aAccountHolder, String aExpiry, String aTrack3, String aTrack2, String aTrack1 );
		
		public void onDeviceStateChanged( CardSwipeService.State aNewState ); 
}
