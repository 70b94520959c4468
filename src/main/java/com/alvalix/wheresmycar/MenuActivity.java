/*
 * Runs the main menu screen, where the user can either save the car's position or start searching
 * for it; both actions need a GPS fix first. onResume starts the location manager again whenever
 * no fix is held. In its non-searching branch it also builds a Handler that swaps a button to its
 * "on" image when a click handler posts a message. The GPS status listener sets gps_on on the
 * first fix, and mata_locationManager clears it while removing the listeners. Inherited fields and
 * static fields carry this state between the screen's callbacks.
 */
package com.alvalix.wheresmycar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MenuActivity extends CocheImperdibleActivity {

	private static Message msg;
	private static Handler botonHandler;
	/**
	 * These codes travel in a message's arg1, and botonHandler uses them to choose which button
	 * gets its "on" image.
	 */
	private static final int GUARDAR_ON = 1;
	private static final int LUPA_ON = 2;
	private static int click_snd;
	private static ImageButton ib_guarda;
	private static ImageButton ib_lupa;
	private static MyGPSStatusListener mGPSStatusListener;
	private TextView t_gps;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		t_gps = findViewById(R.id.textView_gps);

		// setButtonBackground resolves drawables through context_menu, so it must be assigned
		// before the first call in onResume.
		context_menu = this;

		ib_lupa = findViewById(R.id.imageButton1);
		ib_guarda = findViewById(R.id.imageButton2);

		AdView adView = this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);

	}


	@Override
	protected void onResume() {
		super.onResume();

		// Both buttons go back to their idle images on every resume, which undoes any "on" image
		// set earlier by botonHandler.
		setButtonBackground(ib_lupa,R.drawable.lupa);
		setButtonBackground(ib_guarda,R.drawable.guardar);

		// While buscando is set, this branch only restarts GPS when there is no fix. It leaves
		// botonHandler and click_snd as they were.
		if (buscando) {
			if (!gps_on) {
				// The old listeners are removed before iniciaGPS registers new ones, so they do
				// not pile up across resumes.
				mata_locationManager(locationManager);
				String texto = getResources().getString(R.string.desactivado);
				t_gps.setText(texto);
				iniciaGPS(Criteria.ACCURACY_FINE);
			}
		} else {
			String texto;
			if (gps_on) {
				texto = getResources().getString(R.string.activado);
			} else {
				texto = getResources().getString(R.string.desactivado);
				mata_locationManager(locationManager);
				iniciaGPS(Criteria.ACCURACY_FINE);
			}
			t_gps.setText(texto);

			click_snd = carga_sonido(this, "click.ogg");

			// The no-argument Handler binds to the looper of the thread running onResume, so
			// background changes are made on that thread.
			botonHandler = new Handler(){
				@Override
				public void handleMessage(Message m){
					switch(m.arg1){
						case GUARDAR_ON:
							setButtonBackground(ib_guarda,R.drawable.guardar_on);
							break;
						case LUPA_ON:
							setButtonBackground(ib_lupa,R.drawable.lupa_on);
							break;
					}
				}
			};

		}

	}




	@Override
	protected void onPause() {
			super.onPause();

			// Location updates are released only when the activity is finishing. A pause without
			// finishing keeps the GPS session and its fix.
			if (isFinishing()) {
				String texto = getResources().getString(R.string.desactivado);
				if(mata_locationManager(locationManager)){
					Toast.makeText(this, texto, Toast.LENGTH_SHORT).show();
				}
			}

			if (soundPool != null) {
				soundPool.unload(click_snd);
			}

	}


	public  void onPick_guarda_Click(View v) {

		if (!gps_on) {
			Toast.makeText(this, getResources().getString(R.string.gps_debe_estar_fijado_guardar), Toast.LENGTH_LONG).show();
		} else {
			if(!guarda) {

				sndpool(click_snd);

				// The precision and timing reference are reset before saving begins. The guarda
				// flag stops repeat taps from starting another save.
				precision = 5;
				mseg_ref = 0;

				// The handler reads arg1; the what value is not read.
				msg = botonHandler.obtainMessage(GUARDAR_ON, GUARDAR_ON, -1);
				botonHandler.sendMessage(msg);

				guarda = true;
			}
		}
	}


	public  void onPick_busca_Click(View v) {

		if (!gps_on) {
			Toast.makeText(this, getResources().getString(R.string.gps_debe_estar_fijado_buscar), Toast.LENGTH_LONG).show();
		} else {

			// Searching requires both saved coordinates; if either key is absent, it counts as no
			// saved car.
			if ((!prefs.contains(P_LONGITUD))
					|| (!prefs.contains(P_LATITUD))) {
					Toast.makeText(this, getResources().getString(R.string.no_hay_coche_guardado), Toast.LENGTH_LONG).show();
			} else {
				// A save in progress blocks searching until guarda is cleared.
				if (guarda) {
					Toast.makeText(this, getResources().getString(R.string.guardando), Toast.LENGTH_LONG).show();
				} else {
					if (!busca) {

							sndpool(click_snd);

							// The handler switches on arg1; the what value (1) is ignored.
							msg = botonHandler.obtainMessage(1, LUPA_ON, -1);
							botonHandler.sendMessage(msg);

							busca = true;
					}


				}
			}
		}
	}


	/**
	 * Any accuracy other than FINE or COARSE, for example 0, becomes ACCURACY_FINE.
	 * getBestProvider with enabledOnly set to true may leave provider null.
	 */
	private void selecciona_proveedor(int accuracy) {
		int acc;
		if ((accuracy != Criteria.ACCURACY_FINE) && (accuracy != Criteria.ACCURACY_COARSE)) {
			acc = Criteria.ACCURACY_FINE;
		} else {
			acc = accuracy;
		}
		criteria = new Criteria();
		criteria.setAccuracy(acc);
		criteria.setCostAllowed(false);

		provider = locationManager.getBestProvider(criteria, true);
	}


	/**
	 * Returns false only when there is no manager. With a manager it always clears gps_on, but it
	 * removes listeners only when a provider was chosen.
	 */
	private boolean mata_locationManager(LocationManager locationManager) {

		if (locationManager == null) {
			return false;
		} else {
			if (provider != null) {
				locationManager.removeGpsStatusListener(mGPSStatusListener);
				if (requestLocationUpdates_iniciado) {
					locationManager.removeUpdates(myLocationListener);
					requestLocationUpdates_iniciado = false;
				}
			}

			gps_on = false;

			return true;

		}
	}

	/**
	 * Gets the system location manager and picks a provider. It then creates fresh Location
	 * objects and listeners, and registers them only if that provider is enabled.
	 */
	private void iniciaGPS(int accuracy) {
		locationManager =
			    (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Obtenemos el "criterio" para el proveedor
			// y nos devuelve el nombre del mejor proveedor
			// de los que tenemos disponibles.

		selecciona_proveedor(accuracy);


		if ((provider != null) && (locationManager.isProviderEnabled(provider))
			&& (locationManager != null)
			) {
			actual = new Location(provider);
			anterior = new Location(provider);
			coche = new Location(provider);

			mGPSStatusListener = new MyGPSStatusListener();

			myLocationListener = new MyLocationListener();
			try{
				locationManager.addGpsStatusListener(mGPSStatusListener);
				// Updates are requested only for the GPS provider. Any other provider gets just
				// the status listener, and the started flag keeps its previous value.
				if (provider.equals(LocationManager.GPS_PROVIDER)) {
					locationManager.requestLocationUpdates(provider, MILISEG_RATIO_ACTUALIZACION_GPS, M_RATIO_ACTUALIZACION_GPS, myLocationListener);
					requestLocationUpdates_iniciado = true;
				}
			} catch (Exception ex) {
				// Any registration error, such as a missing location permission, is shown to the
				// user instead of being thrown.
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}

		} else {
			requestLocationUpdates_iniciado = false;
			Toast.makeText(this, getResources().getString(R.string.no_gps), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * gps_on becomes true only on the first fix, and STARTED or STOPPED set it back to false. Both
	 * click handlers rely on this value to decide whether they may act.
	 */
	private class MyGPSStatusListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			switch(event)
			{
				case GpsStatus.GPS_EVENT_STARTED:
					String texto = getResources().getString(R.string.buscando_satelites);
					Toast.makeText(MenuActivity.this, texto, Toast.LENGTH_LONG).show();
					t_gps.setText(R.string.buscando);
					gps_on = false;
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					texto = getResources().getString(R.string.gps_detenido);
					Toast.makeText(MenuActivity.this, texto, Toast.LENGTH_LONG).show();
					t_gps.setText(R.string.detenido);
					gps_on = false;
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					gps_on = true;
					texto = getResources().getString(R.string.gps_fijado);
					Toast.makeText(MenuActivity.this, texto, Toast.LENGTH_LONG).show();
					t_gps.setText(R.string.fijado);
					break;
			}
		}
	}

	/**
	 * Uses the themed getDrawable and setBackground where the API level allows them. Older devices
	 * fall back to the deprecated calls.
	 */
	private void setButtonBackground(ImageButton ib, int id) {
		Drawable d = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			d = context_menu.getResources().getDrawable (id, null);
		} else {
			d = context_menu.getResources().getDrawable (id);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ib.setBackground (d);
		} else {
			ib.setBackgroundDrawable(d);
		}
	}
}
