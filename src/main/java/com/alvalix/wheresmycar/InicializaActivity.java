package com.alvalix.wheresmycar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Entry screen: resets shared state, opens preferences and the SoundPool, then opens the menu once
 * location permission is held.
 */
public class InicializaActivity extends CocheImperdibleActivity {

    public static final int MY_PERMISSIONS_REQUEST_ACCES_FINE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static fields outlive the activity while the process lives, so each start resets them.
        requestLocationUpdates_iniciado = false;
        acimut = 0;
        distancia = 0;
        velocidad = 0;
        tiempo = 0;
        gps_on = false;
        guarda = false;
        busca = false;
        buscando = false;

        prefs = getSharedPreferences(PREF_DEFAULT_FILENAME, Context.MODE_PRIVATE);
        // Lanzamos SoundPool
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
            audioAttrBuilder.setUsage(AudioAttributes.USAGE_GAME);
            audioAttrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            AudioAttributes audioAttr = audioAttrBuilder.build();
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttr);
            soundPool = builder.build();
        } else {
            int maxStreams = 20;  // tal vez lo suyo sea sobredimensionarlo con algún número grande
            int streamType = AudioManager.STREAM_MUSIC;
            int srcQuality = 0;
            soundPool = new SoundPool(maxStreams, streamType, srcQuality);
        }

        // If permission is missing, the menu is opened from onRequestPermissionsResult instead.
        if(checkGPSPermission(this, this, MY_PERMISSIONS_REQUEST_ACCES_FINE_LOCATION)) iniciaMenu();
    }

    private void iniciaMenu() {
        startActivity(new Intent(InicializaActivity.this, MenuActivity.class));
        // Finished so Back from the menu does not return here.
        finish();   // no más Activities hasta el fin de la app.
    }

    /**
     * True only when fine location is already granted or the API is below 23. Otherwise the request
     * is sent, also when a rationale is suggested.
     */
    public static boolean checkGPSPermission(Context context, Activity activity, int requestCode) {
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
                // Se solicita el permiso también cuando el sistema sugiere mostrar una explicación.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                // False even after requesting; the result arrives later through
                // onRequestPermissionsResult.
                return false;
            } else return true;
        } else {
            // El sistema no requiere de esta verificación:
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCES_FINE_LOCATION: {
                // The menu opens whatever grantResults contains.
                iniciaMenu();
            }
        }
    }
}
