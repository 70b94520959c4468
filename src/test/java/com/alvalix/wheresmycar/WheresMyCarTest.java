/*
 * Exercises the app end to end under Robolectric. Each test reaches the menu through StartApp's
 * launch-and-grant path. It then injects GPS status events and location fixes through the shadow
 * LocationManager and presses buttons. It checks the resulting texts, toasts, button backgrounds,
 * stored preferences and static fields of CocheImperdibleActivity. Rules that depend on elapsed
 * time are driven by lowering CocheImperdibleActivity.mseg_ref rather than by waiting. The menu
 * field is set by openMenu and must be set before press, assertBackground or saved are used.
 */
package com.alvalix.wheresmycar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 30)
public class WheresMyCarTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Activity menu;

    private ActivityController<? extends Activity> openMenu() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.grantAndOpen(StartApp.launcher());
        menu = controller.get();
        return controller;
    }

    /**
     * Through this shadow the tests inspect the listeners the app registered and inject fixes and
     * provider changes.
     */
    private ShadowLocationManager gps() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The GPS device reports a status event to the listeners that the app added. */
    private void status(int event) {
        // The listeners are called synchronously on the test thread, so no looper idling is needed
        // afterwards.
        for (GpsStatus.Listener listener : gps().getGpsStatusListeners()) listener.onGpsStatusChanged(event);
    }

    private void fix(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // The shadow delivers the location through the listener's looper, so the main looper must
        // be idled before the app has reacted.
        gps().simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int button) {
        // The click handler runs at once; idling then runs whatever it posted, such as toasts or
        // started activities.
        menu.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBackground(int button, int drawable) {
        ImageButton imageButton = menu.findViewById(button);
        // Two getDrawable calls give distinct objects, so the shared ConstantState is compared to
        // tell which resource is shown.
        assertEquals(menu.getResources().getDrawable(drawable, null).getConstantState(),
                imageButton.getBackground().getConstantState());
    }

    private void assertToast(String text) {
        // Only the most recent toast is checked, so each assertion must follow the step that
        // should have shown it.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences prefs() {
        // Opens the same preferences file the app writes, where the car is kept under the keys
        // Latitud and Longitud.
        return app.getSharedPreferences(CocheImperdibleActivity.PREF_DEFAULT_FILENAME, Context.MODE_PRIVATE);
    }

    @Test
    public void launcherOpensMenuAtOnceWhenGrantedElseAfterTheAnswer() throws Exception {
        Activity asking = StartApp.launcher();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        // Without permission the launcher waits for the answer instead of closing.
        assertFalse(asking.isFinishing());
        assertTrue(StartApp.grantAndOpen(asking).get() instanceof MenuActivity);
        assertTrue(asking.isFinishing());

        // The grant from the first launch persists, so this launch starts the menu directly and
        // closes.
        Activity granted = StartApp.launcher();
        assertEquals(MenuActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(granted.isFinishing());

        // Denied once: the system suggests a rationale, and the request is still made.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission denied and a rationale suggested, the launcher must still issue the
        // request, with request code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Activity again = StartApp.launcher();
        assertEquals(1, shadowOf(again).getLastRequestedPermission().requestCode);
    }

    @Test
    public void menuFollowsTheGpsAndStopsItWhenLeft() throws Exception {
        ActivityController<? extends Activity> controller = openMenu();
        TextView state = menu.findViewById(R.id.textView_gps);
        assertEquals(menu.getString(R.string.desactivado), state.getText().toString());
        controller.pause().resume();   // e.g. the home key before the first fix: the listeners are not doubled
        // One listener of each kind shows the resume did not register them a second time.
        assertEquals(1, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, gps().getGpsStatusListeners().size());

        status(GpsStatus.GPS_EVENT_STARTED);
        assertEquals(menu.getString(R.string.buscando), state.getText().toString());
        assertToast(menu.getString(R.string.buscando_satelites));
        status(GpsStatus.GPS_EVENT_FIRST_FIX);
        assertEquals(menu.getString(R.string.fijado), state.getText().toString());
        assertToast(menu.getString(R.string.gps_fijado));
        status(GpsStatus.GPS_EVENT_STOPPED);
        assertEquals(menu.getString(R.string.detenido), state.getText().toString());
        assertToast(menu.getString(R.string.gps_detenido));

        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Provider changes reach the app through the main looper, so it is idled before the toast
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertToast("gps " + menu.getString(R.string.desactivado));
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertToast("gps " + menu.getString(R.string.activado));

        // Finishing before the pause lets the test check that leaving the menu, not just pausing
        // it, turns the GPS off and removes both listeners.
        menu.finish();
        controller.pause();
        assertToast(menu.getString(R.string.desactivado));
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
        assertTrue(gps().getGpsStatusListeners().isEmpty());
    }

    /** The menu after the first fix, a press of Guardar and its 10 s of settling, ending on a fix at 40 N 3 W. */
    private void saveAndSettle() throws Exception {
        openMenu();
        status(GpsStatus.GPS_EVENT_FIRST_FIX);
        press(R.id.imageButton2);
        fix(40.0, -3.0, 0);
        // Shifting the reference back by 11 s rather than 10 s keeps the elapsed time above the
        // limit despite the real time between calls.
        CocheImperdibleActivity.mseg_ref -= 11000;   // the 10 s of settling have passed
        fix(40.0, -3.0, 0);
    }

    private String saved(int metres) {
        // For example saved(5) gives the saved-location text followed by " (" + precision label +
        // ": 5 m)".
        return menu.getString(R.string.localizacion_guardada) + " (" + menu.getString(R.string.precision) + ": " + metres + " m)";
    }

    @Test
    public void saveStoresTheFirstCloseFixAfterSettling() throws Exception {
        saveAndSettle();
        assertBackground(R.id.imageButton2, R.drawable.guardar_on);
        assertTrue(ShadowToast.showedToast(menu.getString(R.string.guardando)));
        assertFalse(prefs().contains("Latitud"));
        // 0.00002 degrees of latitude is about 2.22 m and 0.00001 degrees of longitude at 40 N
        // about 0.85 m, so the fix lies within the initial 5 m and is stored with precision 5.
        fix(40.00002, -3.00001, 0);   // 2.4 m away
        // A delta of 0 works because the same float literal is stored and read back.
        assertEquals(40.00002f, prefs().getFloat("Latitud", 0), 0);
        assertEquals(-3.00001f, prefs().getFloat("Longitud", 0), 0);
        assertToast(saved(5));
    }

    @Test
    public void toleranceGrowsBy5MetresAfter30SecondsOfUnsteadyFixes() throws Exception {
        saveAndSettle();
        fix(40.00007, -3.0, 0);   // 7.8 m from the last fix: too far for 5 m
        CocheImperdibleActivity.mseg_ref -= 30000;
        // Another 0.00007 degree step is again about 7.8 m, beyond 5 m, but with 30 s gone the
        // tolerance becomes 10 m.
        fix(40.00014, -3.0, 0);   // too far again, and 30 s have passed: 10 m
        assertFalse(prefs().contains("Latitud"));
        // This step is once more about 7.8 m, now under 10 m, so the fix is stored and reported
        // with 10 m.
        fix(40.00021, -3.0, 0);
        assertEquals(40.00021f, prefs().getFloat("Latitud", 0), 0);
        assertToast(saved(10));
    }

    @Test
    public void findOpensTheCompassWithBearingDistanceAndTime() throws Exception {
        // The stored car lies 0.001 degrees of longitude east of the fix given below.
        prefs().edit().putFloat("Latitud", 40.0f).putFloat("Longitud", -2.999f).commit();
        openMenu();
        status(GpsStatus.GPS_EVENT_FIRST_FIX);
        press(R.id.imageButton1);
        assertBackground(R.id.imageButton1, R.drawable.lupa_on);

        fix(40.0, -3.0, 1.5f);
        // A fix while searching, with a car stored, makes the menu start the compass screen.
        assertEquals(CompassActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(90.0, CocheImperdibleActivity.acimut, 0.1);   // the car lies due east
        assertEquals(85.3, CocheImperdibleActivity.distancia, 0.3);   // 0.001 degrees of longitude at 40 N
        assertEquals(85.3 / 90, CocheImperdibleActivity.tiempo, 0.01);   // at 1.5 m/s = 90 m/min
    }

    @Test
    public void buttonsAreRefusedBeforeTheFirstFixWithoutACarAndWhileSaving() throws Exception {
        openMenu();
        // Before the first fix both buttons are refused with their own toasts and the save button
        // stays off.
        press(R.id.imageButton2);
        assertToast(menu.getString(R.string.gps_debe_estar_fijado_guardar));
        assertBackground(R.id.imageButton2, R.drawable.guardar);
        press(R.id.imageButton1);
        assertToast(menu.getString(R.string.gps_debe_estar_fijado_buscar));

        status(GpsStatus.GPS_EVENT_FIRST_FIX);
        press(R.id.imageButton1);
        assertToast(menu.getString(R.string.no_hay_coche_guardado));
        assertBackground(R.id.imageButton1, R.drawable.lupa);

        // With a car stored, pressing Guardar starts saving, and Buscar is then refused with the
        // saving toast and does not set busca.
        prefs().edit().putFloat("Latitud", 40.0f).putFloat("Longitud", -3.0f).commit();
        press(R.id.imageButton2);
        press(R.id.imageButton1);
        assertToast(menu.getString(R.string.guardando));
        assertBackground(R.id.imageButton1, R.drawable.lupa);
        assertFalse(CocheImperdibleActivity.busca);
    }

    /**
     * Native graphics gives real bitmap pixels, which the needle checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compassShowsDistanceTimeAndTurnsTheNeedleByBearingLessHeading() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are registered before the compass is built so that it finds both and listens
        // to them.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // The compass reads these static values for its bearing, distance and time.
        CocheImperdibleActivity.acimut = 180;
        CocheImperdibleActivity.distancia = 123.4f;
        CocheImperdibleActivity.tiempo = 2.6f;
        CocheImperdibleActivity.buscando = true;

        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity compass = controller.get();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).setTimestamp(1).build());
        // North lies to the phone's left: it heads east, 90 degrees, so the needle turns by 180 - 90.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {-30, 0, -40}).setTimestamp(1).build());
        Thread.sleep(500);   // the frame thread sends 15 frames a second
        shadowOf(Looper.getMainLooper()).idle();

        // 123.4 is shown as "123" and 2.6 minutes as "3", with no decimals.
        assertEquals("123", ((TextView) compass.findViewById(R.id.textView_distancia)).getText().toString());
        assertEquals("3", ((TextView) compass.findViewById(R.id.textView_tiempo)).getText().toString());
        Bitmap needle = ((BitmapDrawable) ((ImageView) compass.findViewById(R.id.imageView_needle)).getDrawable()).getBitmap();
        // The needle points up in needle.png; turned 90 degrees clockwise it points right.
        assertTrue(Color.alpha(needle.getPixel(needle.getWidth() * 85 / 100, needle.getHeight() / 2)) > 0);
        // The top-centre pixel is transparent, so the needle no longer points up.
        assertEquals(0, Color.alpha(needle.getPixel(needle.getWidth() / 2, needle.getHeight() / 10)));

        compass.finish();
        controller.pause();
        // Leaving the compass clears the searching flag and resets the distance to 0.
        assertFalse(CocheImperdibleActivity.buscando);
        assertEquals(0, CocheImperdibleActivity.distancia, 0);
    }

    @Test
    public void floatsAreFormattedWithTheGivenDecimals() {
        assertEquals("3.14", CompassActivity.my_Float_toString(3.14159f, 2));
        // 2.05f is held just below 2.05 as a float, yet two decimals must still give "2.05".
        assertEquals("2.05", CompassActivity.my_Float_toString(2.05f, 2));
        // Trailing zeros are dropped, so 7.0 with two decimals gives "7".
        assertEquals("7", CompassActivity.my_Float_toString(7.0f, 2));
        // With 0 decimals the value rounds to the nearest whole number, so 12.6 gives "13".
        assertEquals("13", CompassActivity.my_Float_toString(12.6f, 0));
        assertEquals("-3.14", CompassActivity.my_Float_toString(-3.14159f, 2));
    }
}
