package zallenix.android.app.inactivity;

import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;

import java.util.TimerTask;

public class ActivityTimerTask extends TimerTask {

    int mCnt = 1;
    
    @Override
    public void run() {
	if (AppSettings.getUserActivity()) {
	    // Activity restarts the count at 1, so eight idle ticks then reach 9: 8 × 15 s = 120 s at
	    // HeartBeat's period.
	    mCnt = 1;
	    AppSettings.setUserActivity(false);
	} else {
	    mCnt++;
	}

	// logout after enough consecutive ticks without user activity
	if (mCnt == 9) {
		
		ZallenixDEBUG.log(" ------  NEXT : LOGOUT USER FROM APPLICATION !!!! ------");
		mCnt = 0;
		
	    HeartBeat.invokeLogout();
	}
    }

}
