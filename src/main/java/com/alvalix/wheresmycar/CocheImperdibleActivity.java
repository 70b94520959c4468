/*
 * Shared state for the app's activities and the GPS logic that saves and then finds the car's
 * position. The location listener runs in two modes set by the static flags: while `guarda` is set
 * it waits for the fix to settle, then stores latitude and longitude in the shared preferences.
 * While searching it loads those coordinates into `coche`, opens the compass screen, and on every
 * fix updates bearing, distance, speed and time. `CompassActivity` reads those values from its
 * worker thread. The static `SoundPool` helpers load assets into the pool and play them by id.
 */
package com.alvalix.wheresmycar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;

public class CocheImperdibleActivity extends Activity {

    public static Context context_menu;
    public static SoundPool soundPool;
    public static MyLocationListener myLocationListener;
    /**
     * How long the first fixes of a save are ignored while the GPS settles, in milliseconds.
     */
    private static final long MS_ESPERA_AFINE_GPS = 10000;
    /**
     * Interval after which the save tolerance `precision` is widened by `PRECISION_INCREMENTO`
     * metres if two consecutive fixes still disagree.
     */
    private static final long MS_PARA_INCREMENTAR_PRECISION = 30000;

    public static final float M_RATIO_ACTUALIZACION_GPS = 0.0f;
    public static final long MILISEG_RATIO_ACTUALIZACION_GPS = 0;

    // las preferencias definidas más abajo son globales a todas las Activities
    public static LocationManager locationManager;
    public static Criteria criteria;
    public static String provider;
    public static boolean requestLocationUpdates_iniciado;
    public static Location actual;
    public static Location anterior;
    public static Location coche;
    /**
     * Volatile because the compass worker thread reads `acimut` while the location callback writes
     * it.
     */
    public static volatile float acimut;
    public static float distancia, velocidad, tiempo;
    public static volatile boolean gps_on, guarda, busca, buscando;
    public static int precision;
    /**
     * Zero means no save is in progress yet. The first fix of a save stamps it, and it is then
     * reused as the reference time for settling and for widening precision.
     */
    public static long mseg_ref;
    public static final int PRECISION_INCREMENTO = 5;

    public static SharedPreferences prefs;
    public static final String PREF_DEFAULT_FILENAME = "prefs_default";
    public static final String P_LATITUD = "Latitud";
    public static final String P_LONGITUD = "Longitud";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    // Carga y reproducción de sonidos en segundo plano mediante SoundPool.
    public static void sndpool(int id_sound) {
        float volFloat = 1;
        // Ids of 0 or below are skipped, which covers the -1 and 0 that `carga_sonido` returns on
        // failure.
        if(soundPool!=null && id_sound>0) {
            synchronized (soundPool) {
                soundPool.play(id_sound, volFloat, volFloat, 0, 0, 1);
            }
        }
    }

    /**
     * Returns -1 when no pool exists and 0 when the asset cannot be opened. Otherwise it returns
     * the sound id that `SoundPool.load` assigns.
     */
    public static int carga_sonido(Context context, String s_sound_file) {
        int nr_sound = -1;
        if(soundPool==null) return nr_sound;
        synchronized(soundPool) {
            nr_sound = 0;
            AssetFileDescriptor afd = null;
            try {
                afd = context.getAssets().openFd(s_sound_file);
                nr_sound = soundPool.load(afd, 1);
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return nr_sound;
    }

    // Clase MyLocationListener para la canalización de eventos de movimiento GPS:
    public class MyLocationListener implements LocationListener {
        private float latitud;
        private float longitud;
        private String mensaje;
        private boolean afino_gps;
        private long mseg;

        @Override
        public void onLocationChanged(Location location) {
            // `actual` and `coche` must already exist: they are filled in place with `set`, never
            // replaced.
            if(location==null || coche==null || actual==null) return;
            actual.set(location);
            actual.setAltitude(0);
            if(guarda) {
                buscando = false;
                mseg = System.currentTimeMillis();
                // The first fix after a save request starts the settling period and announces it.
                if(mseg_ref==0) {
                    mseg_ref = mseg;
                    mensaje = getResources().getString(R.string.guardando);
                    Toast.makeText(context_menu, mensaje, Toast.LENGTH_SHORT).show();
                    afino_gps = true;
                }
                if(afino_gps) {
                    // Returning here also skips the search part below, so no search state changes
                    // during the first ten seconds.
                    if(mseg-mseg_ref<=MS_ESPERA_AFINE_GPS) return;
                    else {
                        afino_gps = false;
                        mseg_ref = mseg;
                        Toast.makeText(context_menu, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }
                // The position is accepted once two consecutive fixes lie within `precision`
                // metres. For example, with precision 10, fixes 8 m apart are saved, while fixes
                // 15 m apart move `anterior` forward and keep waiting.
                if(actual.distanceTo(anterior)<=precision) {
                    guarda = false;
                    longitud = (float)actual.getLongitude();
                    latitud = (float)actual.getLatitude();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat(P_LONGITUD, longitud);
                    editor.putFloat(P_LATITUD, latitud);
                    editor.commit();
                    mensaje = getResources().getString(R.string.localizacion_guardada);
                    mensaje += " (" + getResources().getString(R.string.precision) +
                            ": " + Integer.toString(precision) + " m)";
                    Toast.makeText(context_menu, mensaje, Toast.LENGTH_LONG).show();
                } else {
                    anterior.set(actual);
                    // After 30 s without agreement the tolerance grows. For example, 10 m becomes
                    // 15 m, then 20 m after another 30 s.
                    if((mseg-mseg_ref)>=MS_PARA_INCREMENTAR_PRECISION) {
                        mseg_ref = mseg;
                        precision += PRECISION_INCREMENTO;
                        Toast.makeText(context_menu, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Both keys must exist, and `buscando` must be false, so the compass is launched once
            // per search request.
            if(busca && prefs.contains(P_LONGITUD) && prefs.contains(P_LATITUD) && !buscando) {
                buscando = true;
                busca = false;
                // Copying `actual` gives `coche` a full `Location`; only its coordinates are then
                // replaced with the saved ones.
                coche.set(actual);
                latitud = (float)actual.getLatitude();
                longitud = (float)actual.getLongitude();
                longitud = prefs.getFloat(P_LONGITUD, longitud);
                latitud = prefs.getFloat(P_LATITUD, latitud);
                coche.setLongitude(longitud);
                coche.setLatitude(latitud);
                mensaje = getResources().getString(R.string.buscando);
                Toast.makeText(context_menu, mensaje, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(context_menu, CompassActivity.class));
            }
            if(buscando) {
                acimut = actual.bearingTo(coche);
                // `bearingTo` returns -180..180 degrees; adding 360 maps it to 0..360, so -90
                // becomes 270.
                if(acimut<0) acimut += 360.0f;
                distancia = actual.distanceTo(coche);
                velocidad = actual.getSpeed();
                // Metres divided by metres per second times 60 gives minutes. For example, 600 m
                // at 2 m/s gives 600 / 120 = 5 minutes. A speed of zero yields 0 rather than a
                // division by zero.
                if(velocidad!=0) tiempo = distancia/(velocidad*60.0f);
                else tiempo = 0.0f;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            String mensaje_activado = getResources().getString(R.string.activado);
            Toast.makeText(context_menu, provider+" "+mensaje_activado, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderDisabled(String provider) {
            String mensaje_desactivado = getResources().getString(R.string.desactivado);
            Toast.makeText(context_menu, provider+" "+mensaje_desactivado, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
}
