/*
 * Tracks the device position through LocationManager, writes the coordinates, speed and a geocoded
 * address into four TextViews, and sends the current speed to the LED service as a text animation.
 * currentLocation() must run first because it sets m_lm, which runGps, stopGPS and updateSats all
 * use. The TextView fields must be assigned before runGps, since updateWithNewLocation writes to
 * them without null checks. runGps shows the last known positions, then registers this object for
 * updates and adds a GPS status listener. Every position goes through updateWithNewLocation, and
 * mServiceEvent holds the single animation event that is active.
 */
package kr.co.draledor.pops;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.font.LEDFont;
import kr.co.draledor.pops.service.POPSServiceEvent;

public class gps implements LocationListener {

    LocationManager m_lm;
    public Context m_Context;
    public double preTime, prelat, prelng ;

    /**
     * These counters are only incremented in this class and cleared by resetGPS; updateCnt counts
     * every updateWithNewLocation call, including calls with a null location.
     */
    public int updateCnt 		= 0;
    public int LocationChangedCnt 	= 0;
    public int ProviderDisabled 	= 0;
    public int ProviderEnabled 	= 0;
    public int StatusChanged 	= 0;


    public int gpsSatsAvailable 	= 0;
    /**
     * True only between a first fix and the next started or stopped GPS event.
     */
    public boolean isGpsStart       = false;

    public double speed = 0;
    public double prevspeed = 0;

    public TextView m_StatusText;
    public TextView myLocationText;
    public TextView myAddressText;
    public TextView mySpeedText;

    private Context context;

    /**
     * Static, so the toggle in gpsStatusListener is shared by every gps instance.
     */
    static boolean updateFlag = false;

    public String m_provider;


    private SoundPool SndPool;
    private int[] SndBuff = new int[8];
    private Iterable<GpsSatellite> itGpsStatellites;

    int brightness;
    private POPSServiceEvent mServiceEvent;
    /**
     * When set, a template whose settings are cloned for each speed display; otherwise
     * playTextAnimationDisplay builds a default animation.
     */
    private LEDTextAnimation mTextAnimation;

    public gps(Context context)
    {
        m_StatusText 	= null;
        myLocationText 	= null;
        myAddressText 	= null;
        mySpeedText		= null;

        m_Context 	 	= context;
        m_provider 		= "gps";

        SndPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        preTime = 0;
        prelat = 0 ;
        prelng = 0;
        isGpsStart = false;
    }

    /**
     * num indexes SndBuff, so it must be 0 to 7 or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void PlaySound(int num){
        SndPool.play(SndBuff[num], 1, 1, 1, 0, 1f);
    }

    public void runGps(){
        m_provider = configGPS();

        // This runs before the provider check, so on the gps provider up to two last known
        // positions are shown: the network one first, then the gps one, which falls back to
        // network when gps has none.
        getAddressFromNetwork(m_lm);

        if(m_provider.compareTo("gps") == 0){
            Location location = m_lm.getLastKnownLocation(m_provider);
            if(location == null){
                location = m_lm.getLastKnownLocation("network");
            }
            updateWithNewLocation(location);
        }
        m_lm.addGpsStatusListener(gpsStatusListener);
        // Asks for updates every 1000 ms with no minimum distance; the status listener is added
        // whichever provider was chosen.
        m_lm.requestLocationUpdates(m_provider, 1000, 0, this);
    }

    public void stopGPS(){
        m_lm.removeUpdates(this);
    }

    public void resetGPS(){
        updateCnt 		= 0;
        LocationChangedCnt 	= 0;
        ProviderDisabled 	= 0;
        ProviderEnabled 	= 0;
        StatusChanged 	= 0;
    }

    private String configGPS(){
        Criteria       criteria;
        LocationProvider       lProvider;
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setSpeedRequired(true);
        criteria.setPowerRequirement(3);//3:high

        // With true, only enabled providers are considered, and the result is null when none fits
        // the criteria; otherwise the name is read again from the provider object.
        String bestProvider = m_lm.getBestProvider(criteria, true);
        if(bestProvider != null){
            lProvider = m_lm.getProvider(bestProvider);

            bestProvider = lProvider.getName();
        }


        // With no matching provider the user gets a toast, and "network" is used as the fallback.
        if(bestProvider == null){
            Toast toast = Toast.makeText(m_Context, "nothing GPS provider", 2000);
            toast.show();
            bestProvider = "network";
        }
        return bestProvider;
    }

    /**
     * Must be called before runGps, since it creates m_lm; m_lm is set even when the method
     * returns false because the gps provider is disabled.
     */
    public boolean currentLocation()
    {
        m_lm		= null;
        m_lm		= (LocationManager)m_Context.getSystemService(Context.LOCATION_SERVICE);



        if (!m_lm.isProviderEnabled("gps"))
        {
            Toast.makeText(m_Context, "isProviderEnabled", Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }


    /**
     * Returns the first geocoder match for the text as a Location. It returns null, after a toast,
     * when the lookup fails, including when there is no match and get(0) throws.
     */
    private Location findAddress(String inputAddress)
    {
        Location location;
        try
        {
            location = new Location("location");
            Geocoder geocoder    = new Geocoder(m_Context, Locale.getDefault() );
            Address address		= geocoder.getFromLocationName(inputAddress, 1).get(0);
            location.setLatitude( address.getLatitude() );
            location.setLongitude( address.getLongitude() );
        }
        catch(Exception e)
        {
            Toast toast = Toast.makeText(m_Context, e.toString(), Toast.LENGTH_SHORT);
            toast.show();

            location = null;
        }

        return location;
    }

    private String getAddressFromNetwork(LocationManager lm)
    {
        Location location = lm.getLastKnownLocation("network");
        String returnString = updateWithNewLocation(location);

        return returnString;
    }

    /**
     * Takes a location from any source, updates the coordinate and speed text, starts or stops the
     * LED speed display, then reverse-geocodes the point. It returns the joined address lines, or
     * null when location is null or the lookup throws IOException.
     */
    private String updateWithNewLocation(Location location)
    {
        updateCnt++;
        String returnString = null;

        if (location != null)
        {
            double lat 	= location.getLatitude();
            double lng 	= location.getLongitude();

            // The zero checks seed the previous values on the first call, so the first gap is 0. A
            // real coordinate of exactly 0 is also treated as unset.
            if(prelat == 0){
                prelat = lat;
            }

            if(prelng == 0){
                prelng = lng;
            }

            long nowTime = location.getTime();
            if(preTime == 0){
                preTime = nowTime;
            }
            double oGap = nowTime - preTime;

            String latlongString =	" Latitude : " + lat + " ,Longitude : "+ lng + "\n";


            myLocationText.setText(latlongString);

            // m/s to km/h
            speed =  ( location.getSpeed() * 3.6F);

            // Speed is truncated for display: 10 m/s gives 36.0 km/h and "36Km", and 0.25 m/s
            // gives 0.9 and "0Km".
            String speedString = (int) speed  + "Km";
            mySpeedText.setText(speedString);

            // Below 1 km/h the display is stopped. Otherwise a new animation is sent whenever the
            // raw double differs from the last one sent, so 36.0 followed by 36.4 sends "36Km"
            // twice. Brightness is read from GpsActivity.brightness at that moment.
            if ((int) speed == 0)
            {
                stopTextAnimationDisplay();
            }
            else if(prevspeed != speed)
            {
                prevspeed = speed;
                brightness = GpsActivity.brightness;

                playTextAnimationDisplay(speedString, brightness);
            }

            // Saved after the speed handling, so the next call compares against this fix.
            preTime = nowTime;
            prelat = lat;
            prelng = lng;

            Geocoder gc=new Geocoder(m_Context, Locale.getDefault());
            try
            {
                StringBuilder sb = new StringBuilder();
                List<Address> addresses = gc.getFromLocation(lat, lng, 1);
                String contryName = "";

                for (Address addr : addresses)
                {
                    // Address lines from index 0 up to getMaxAddressLineIndex are joined with
                    // spaces, and the country name kept is the one from the last address read.
                    for (int i = 0, index = addr.getMaxAddressLineIndex(); i <= index; i++)
                    {
                        sb.append(addr.getAddressLine(i));
                        sb.append(" ");
                        contryName = addr.getCountryName();
                    }
                }

                String gpsAddress = sb.toString();

                gpsAddress =  sb.toString();
                // The country name is used as a regex pattern, and every occurrence is removed
                // from the displayed text. An address may have no country name (e.g. at sea).
                if (contryName != null) gpsAddress = gpsAddress.replaceAll(contryName, "");


                myAddressText.setText(" " + gpsAddress + "\n");
                returnString = sb.toString();

            }
            catch (IOException e)
            {
                // A failed lookup leaves the address text as it was, and the method returns null;
                // the coordinate and speed text have already been updated by then.
                e.printStackTrace();
            }
        }

        return returnString;
    }
    public void onLocationChanged(Location location) {
        LocationChangedCnt++;
        updateWithNewLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        ProviderDisabled++;
        // Passing null only increments updateCnt; no text or display changes.
        updateWithNewLocation(null);
    }

    @Override
    public void onProviderEnabled(String provider) {
        ProviderEnabled++;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        StatusChanged++;
        switch (status) {
        }
    }

    /**
     * Asks the user to enable GPS: Yes opens the system location settings through moveConfigGPS
     * with m_Context, and No just cancels the dialog.
     */
    public void alertCheckGPS(Context context){
        Toast.makeText(m_Context, "alertCheckGPS", Toast.LENGTH_SHORT).show();
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(context);
        ad.setTitle("S-Holder-GPS");
        ad.setMessage("Your GPS is disabled! Would you like to enable it?");

        ad.setNeutralButton("Yes",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveConfigGPS(m_Context);
            }
        });

        ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        ad.show();
    }

    public void moveConfigGPS(Context context){
        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(gpsOptionsIntent);
    }

    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        public void onGpsStatusChanged(int event) {
            // updateFlag flips on every status event. The text is therefore cleared on every other
            // event, and "- SATELLITE STATUS" is written only when the flag was false. The other
            // labels are written on every event.
            if(updateFlag) {
                m_StatusText.setText("");
            }
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    m_StatusText.setText("- STARTED");
                    isGpsStart = false;
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    m_StatusText.setText("- STOPPED");
                    isGpsStart = false;
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    m_StatusText.setText("- FIRST FIX");
                    isGpsStart = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    updateSats(); // this will call getGpsStatus()
                    if(!updateFlag) {
                        m_StatusText.setText("- SATELLITE STATUS");
                    }
                    break;
            }

            if(updateFlag) {
                updateFlag = false;
            }else{
                updateFlag = true;
            }
        }
    };

    public void updateSats() {
        int iPos 		= 0;
        // Passing null makes getGpsStatus create a new status object; the satellites are only
        // counted here, and the total goes into gpsSatsAvailable.
        GpsStatus gs	= m_lm.getGpsStatus(null);		// Refresh Status
        itGpsStatellites= gs.getSatellites();	// Refresh iterator
        Iterator<GpsSatellite> it= itGpsStatellites.iterator();
        while (it.hasNext()) {
            GpsSatellite satellite = it.next();
            iPos++;
        }
        gpsSatsAvailable = iPos;		// Save for further use
    }


    /**
     * Builds the text animation for the speed string from a clone of mTextAnimation when it is set
     * and can be cloned, otherwise from a new default LEDTextAnimation. The text, playback pattern
     * and brightness are then set before it is sent in the wait state.
     */
    private void playTextAnimationDisplay(String text,int textBrightness) {

        LEDTextAnimation textAnimation = null;

        if(mTextAnimation != null) {
            try {
                textAnimation = (LEDTextAnimation) mTextAnimation.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        if(textAnimation == null) {
            textAnimation = new LEDTextAnimation();
        }


        textAnimation.setText(text);
        LEDFont font = LEDFont.getFont(LEDFont.FONT_TYPE_DEFAULT);
        // scroll the text when it does not fit, otherwise show it static
        if(font.getMeasureTextWidth(textAnimation.getText()) > textAnimation.getWidth()){
            textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT);
        }else{
            textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_TRANSITION);
        }
        textAnimation.setPlaybackTextBrightness(textBrightness);

        sendStartAnimationServiceEvent(textAnimation, POPSServiceEvent.EVENT_STATE_WAIT);

        }

    private void stopTextAnimationDisplay() {
        sendStopAnimationServiceEvent();
    }

    /**
     * Resends the same event object with its state changed to stop, then clears the field, so
     * repeated calls send the stop only once until the next start.
     */
    private void sendStopAnimationServiceEvent() {
        if(mServiceEvent != null) {
            mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
            mServiceEvent.sendEvent(m_Context);
        }
        mServiceEvent = null;
    }



    /**
     * Any running event is stopped first, so mServiceEvent holds at most one play event; the
     * animation is packed with buildDeviceMessageRawDataList before it is sent.
     */
    private void sendStartAnimationServiceEvent(LEDAnimation animation, int eventState) {
        if(mServiceEvent != null) {
            sendStopAnimationServiceEvent();
        }

        mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, eventState);

        mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, animation));

        mServiceEvent.sendEvent(m_Context);
    }


}//end class
