/*
 * Shows a compass needle that points from the phone toward the saved car position, with distance
 * and time beside it. Accelerometer and magnetometer events give the phone's own heading. A
 * background thread subtracts that heading from the GPS bearing `acimut` and posts the angle about
 * 15 times a second to a main-thread handler. The handler redraws the needle bitmap and the text.
 * Lifecycle order matters: `onResume` registers the sensors, reloads the bitmap and starts the
 * thread. `onPause` stops them, and on finishing it clears the shared search state. Two static
 * helpers format floats with a fixed number of decimals.
 */
package com.alvalix.wheresmycar;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CompassActivity extends CocheImperdibleActivity implements SensorEventListener {

    private static SensorManager mSensorManager;
    private static Handler agujaHandler;
    private static MyRunnable myRunnable;
    private static Thread myThread;
    private static long sRefFPS;
    private static long sDelayFPS;
    private static int sFramesPorSec;
    private static float[] mGravity;
    private static float[] mGeomagnetic;
    private static float phone_acimut;
    private static Sensor accelerometer;
    private static Sensor magnetometer;
    private static ImageView i_needle;
    private static TextView t_distancia, t_tiempo;
    private static Bitmap bm_needle, rotated;
    private static boolean views_cargadas, on_pause;
    private static float pivX, pivY;
    private static Matrix matrix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);

        // SensorManager instance
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        // Define sensors
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        t_distancia = findViewById(R.id.textView_distancia);
        t_tiempo = findViewById(R.id.textView_tiempo);
        i_needle = findViewById(R.id.imageView_needle);

        // medimos el tamaño de las view para rotación tras cargarse el layout
        views_cargadas = false;
        final RelativeLayout root = findViewById(R.id.relativeLayout_compass);
        // The needle's size is known only after layout, so its centre is measured once here and
        // used as the rotation pivot.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removing the listener first makes this run only once, although layout passes
                // repeat.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Rect bounds = new Rect();
                i_needle.getDrawingRect(bounds);
                pivX = bounds.centerX();
                pivY = bounds.centerY();
                views_cargadas = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registros para los sensores usados
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

        bm_needle = carga_bitmap_from_assets(this, "needle.png");
        matrix = new Matrix();

        // Created on the main thread, so messages from the worker thread are handled where views
        // may be touched.
        agujaHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Frames are dropped until the pivot is measured, and while paused.
                if (!views_cargadas || on_pause) return;
                t_distancia.setText(my_Float_toString(distancia, 0));
                t_tiempo.setText(my_Float_toString(tiempo, 0));
                // `arg1` carries the angle in degrees (0..359) from the worker thread.
                matrix.postRotate(msg.arg1, pivX, pivY);
                rotated = Bitmap.createBitmap(
                        bm_needle, 0, 0,
                        bm_needle.getWidth(), bm_needle.getHeight(), matrix, true);
                // Resetting after each frame keeps rotations from adding up. Each frame rotates
                // the unrotated needle by the absolute angle.
                matrix.reset();
                i_needle.setImageBitmap(rotated);
            }
        };

        sFramesPorSec = 15;
        // Integer division: 1000 / 15 = 66 ms between frames.
        sDelayFPS = 1000 / sFramesPorSec;
        sRefFPS = 0;
        myRunnable = new MyRunnable();
        myThread = new Thread(myRunnable);
        // The flag is set to true before starting, in case `para()` left it false on an earlier
        // pause.
        myRunnable.corre();
        myThread.start();

        on_pause = false;
        // Admobs
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
        on_pause = true;
        myRunnable.para();
        mSensorManager.unregisterListener(this);
        // The bitmap is recycled here and reloaded in `onResume`, so every resume decodes it
        // afresh.
        if(bm_needle != null) bm_needle.recycle();
        // Only when the screen is closing for good is the shared search state cleared, so a later
        // save or search starts from zero.
        if(isFinishing()) {
            views_cargadas = false;
            acimut = 0;
            distancia = 0;
            velocidad = 0;
            tiempo = 0;
            guarda = false;
            busca = false;
            buscando = false;
        }
    }

    private static Bitmap carga_bitmap_from_assets(Context context, String s_bm_needle) {
        Bitmap bm = null;
        InputStream istr = null;
        try {
            istr = context.getAssets().open(s_bm_needle);
            bm = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        if(mGravity != null && mGeomagnetic != null) {
            float[] Ri = new float[9];
            float[] I = new float[9];
            // When this reports failure, the previous `phone_acimut` is kept.
            boolean success = SensorManager.getRotationMatrix(Ri, I, mGravity, mGeomagnetic);
            if(success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(Ri, orientation);
                // `orientation[0]` is the azimuth in radians between -π and π; after conversion,
                // negatives are shifted into 0..360.
                phone_acimut = orientation[0] * 57.295776f;    // rad-to-deg
                if(phone_acimut<0) phone_acimut += 360;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {    }


    private class MyRunnable implements Runnable {
        /**
         * Volatile so that `para()`, called from the main thread, is seen by the loop.
         */
        private volatile boolean condicion = true;
        private Message msg;
        private int angulo;
        private long mseg;

        public void run() {
            while(condicion) {
                mseg = System.currentTimeMillis();
                // Polls the clock until at least `sDelayFPS` ms have passed since the last frame.
                if((mseg-sRefFPS)<sDelayFPS) continue;
                sRefFPS = mseg;
                // Bearing to the car relative to where the phone points. For example, a car at 30°
                // with the phone at 300° gives -270, which becomes 90.
                angulo = (int)(acimut-phone_acimut);
                if(angulo<0) angulo += 360;
                // `obtainMessage(what=1, arg1=angle, arg2=-1)` reuses pooled messages; only `arg1`
                // is read.
                msg = agujaHandler.obtainMessage(1, angulo, -1);
                agujaHandler.sendMessage(msg);
                try {
                    Thread.sleep(50);
                } catch(Exception ex) {}
            }
        }

        public void para() {
            condicion = false;
        }

        public void corre() {
            condicion = true;
        }
    }

    /**
     * Rounds to `decimales` places and pads the fraction with leading zeros. For example, 3.14159
     * with 2 gives "3.14", 0.05 with 2 gives "0.05", and -2.25 with 1 rounds to -2.2 and gives
     * "-2.2". When the fraction rounds to 0, or 0 decimals are asked for, the whole number is
     * printed without a point, so 2.0 gives "2".
     */
    public static String my_Float_toString(Float fl, int decimales) {
        if(fl==null) return "";
        if(decimales<0) decimales = 0;
        float fl_truncado = decimales_float(fl, decimales);   // fl_truncado está redondeado en 'decimales'
        boolean negativo = fl_truncado<0.0f;
        if(negativo) fl_truncado *= -1;
        int entero = (int)fl_truncado;
        int pow10 = (int)Math.pow(10, decimales);
        // The fraction scaled to an integer. For 3.14 with 2 decimals this is round(100 × 0.14) =
        // 14.
        int decim = Math.round(pow10*(fl_truncado-entero));
        String entero_s = String.valueOf(entero);
        String decim_s = String.valueOf(decim);
        int decim_s_len = decim_s.length();
        int dif = decimales-decim_s_len;
        // Without padding, 0.05 would give decim 5 and print "0.5".
        if(dif>0) {
            String str_zeros = "";
            for(int i=1; i<=dif; i++) str_zeros += "0";
            decim_s = str_zeros+decim_s;
        }
        String resultado = entero_s+"."+decim_s;
        if(decimales==0 || decim==0) resultado = String.valueOf(Math.round(fl_truncado));
        if(negativo) resultado = "-"+resultado;
        return(resultado);
    }

    public static float decimales_float(float f, int decimales) {
        // A negative count returns the value unchanged. Otherwise it rounds half up, so 1.26 with
        // 1 decimal gives round(12.6) = 13, that is 1.3.
        if(decimales<0) return f;
        double pot10_decimales = Math.pow(10, decimales);
        return (float)(Math.round(f*pot10_decimales)/pot10_decimales);
    }

}
