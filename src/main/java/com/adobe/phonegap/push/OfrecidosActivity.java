/*
 * Shows a full-screen, lock-screen offer of one trip to a driver and posts the driver's accept or
 * reject choice. onCreate reads the token and base URL from the "NativeStorage" preferences,
 * renders the launching intent's trip JSON through cargarViaje, plays a sound and schedules a poll
 * 10 s later. Each OfrecidosTask fetches the offered list and reschedules itself, remembers
 * another listed trip in proximoViaje, and swaps to that trip or closes the screen once the shown
 * trip drops out of the list. A button press starts a PostTask whose result shows a coloured
 * banner and toast, records AppLog entries, and then opens MainActivity, loads proximoViaje or
 * finishes. Polling stops once alreadyOpenApp is set, when no trip is left, or in onDestroy.
 */
package com.adobe.phonegap.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.movilizame.shetaxi.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfrecidosActivity extends Activity implements PushConstants {

	/**
	 * Fields from here to calificacion_comportamiento describe the trip on screen; cargarViaje
	 * overwrites them for each trip it loads, and the click handlers and PostTask read viaje_id
	 * from them.
	 */
	private Integer viaje_id, viaje_cancelados, viaje_totales, altura;
	private String direccion, barrio, nombre;
	private String lat, lng;
	private String token, baseUrl, con_cuanto_paga, distancia;
    private String comentario;
    private String es_web;
    private String coincide_gps;
    private String quien_paga;
    private String concuerda_ciudad;
	/**
	 * Receives each response line in PostTask, so after a post it holds the last line of the reply
	 * body; onPostExecute uses it as the stored timestamp on acceptance and as the banner text on
	 * refusal.
	 */
	private String response_api;
	/**
	 * Set to false in onCreate and to true only when an acceptance post succeeds; while true,
	 * OfrecidosTask stops rescheduling the poll.
	 */
	private Boolean alreadyOpenApp;
    private Double calificacion_abordaje;
    private Double calificacion_comportamiento;

	/**
	 * Vertical pixel offset applied to toasts placed at the top or bottom; centred toasts use no
	 * offset.
	 */
	private static final int BASE_TOP_BOTTOM_OFFSET = 20;

	/**
	 * Shows a long toast again on each one-second tick until duration milliseconds have passed,
	 * then cancels it. With 5000, that is a show about every second and a cancel near 5 s. The
	 * status argument changes nothing shown here. An unrecognised position keeps the system's
	 * default toast placement.
	 */
	public static void ShowToast(String message, int duration, Context mContext, String status, String position){

		if(status.equals("success")){
		}

		if(status.equals("error")){
		}

		if(status.equals("higlight")){
		}

		if(status.equals("warning")){
		}

		if(status.equals("atenti")){
		}

		// mToastToShow is static and replaced on each call, so the countdown still running from an
		// earlier call is cancelled first; it would show and cancel the newest toast.
		if (toastCountDown != null) {
			toastCountDown.cancel();
		}
		mToastToShow = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		if ("top".equals(position)) {
			mToastToShow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, BASE_TOP_BOTTOM_OFFSET);
		} else if ("bottom".equals(position)) {
			mToastToShow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, BASE_TOP_BOTTOM_OFFSET);
		} else if ("center".equals(position)) {
			mToastToShow.setGravity(Gravity.CENTER, 0, 0);
		}

		// Set the countdown to display the toast
		toastCountDown = new CountDownTimer(duration, 1000 /*Tick duration*/) {
			public void onTick(long millisUntilFinished) {
				mToastToShow.show();
			}

			public void onFinish() {
				mToastToShow.cancel();
			}
		};

		// Show the toast and starts the countdown
		mToastToShow.show();
		toastCountDown.start();
	}

	/**
	 * One poll of the offered-trips endpoint: doInBackground reads the body into resultado, and
	 * onPostExecute on the UI thread compares the list with viaje_id, then decides whether to
	 * switch trips, close, or poll again.
	 */
	public class OfrecidosTask extends AsyncTask<String, Integer, Integer> {
		public String resultado;

		/**
		 * Returns the HTTP status, or 0 when any step throws, so onPostExecute skips list parsing
		 * for anything outside 200–299.
		 */
		@Override
		protected Integer doInBackground(String... args) {
			Integer status;
			String turl = args[0];
			resultado = "";
			try {
				URL url = new URL(turl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				status = conn.getResponseCode();
				InputStream inputStream;
				// get stream
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					Log.d(LOG_TAG, "Error de ofrecidos" + status);
					// Error replies are read from the error stream so the body is still logged.
					inputStream = conn.getErrorStream();
				} else {
					inputStream = conn.getInputStream();
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = "";
				while ((line = reader.readLine()) != null) {
					resultado += line;
				}
				reader.close();
				Log.d(LOG_TAG, "RESULTADO Ofrecidos Task: " + resultado);
				// Holds the worker for one more second, so onPostExecute runs at least a second
				// after the body was read.
				SystemClock.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
				status = 0;
			}
			return status;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Worked case: with shown trip 9 and a list of ids [7, 9], estaViaje becomes true and
		 * proximoViaje becomes trip 7, so the screen stays as it is. With [7], the next trip is
		 * loaded. With [], the screen closes.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (result > 199 && result < 300) {
				try {
					Integer _id;
					Boolean estaViaje = false;
					Integer nuevoViaje = -1;
					JSONArray viajes = new JSONArray(resultado);
					// nuevoViaje keeps only the first listed id that differs from the shown trip;
					// later ones are ignored.
					for (Integer i = 0; i < viajes.length(); i ++) {
						_id = viajes.getJSONObject(i).getInt("id");
						Log.d(LOG_TAG, "Ids encontrados " + _id + " " + viaje_id);
						// Both values are Integer objects, so equals compares the numbers rather
						// than the references.
						if (_id.equals(viaje_id)) {
							estaViaje = true;
						} else {
							if (nuevoViaje < 0) {
								Log.d(LOG_TAG, "nuevoViaje: " + i);
								nuevoViaje = i;
							}
						}
					}

					// proximoViaje follows the list: a trip stored earlier, by onNewIntent or an
					// earlier poll, is dropped once no other trip is listed.
					if (nuevoViaje > -1) {
						proximoViaje = viajes.getJSONObject(nuevoViaje);
					} else {
						proximoViaje = null;
					}

					Log.d(LOG_TAG, "proximoViaje: " + (proximoViaje != null));
					// Only a shown trip that has left the list triggers a change; while it is
					// still listed, the code just reschedules the poll below.
					if (!estaViaje) {
						if (proximoViaje == null) {
							proximoViaje = null;
							Log.d(LOG_TAG, "Already open? " + alreadyOpenApp);
							// With no trip left and the app not already opened, the screen closes
							// after 5 s. The early return means no further poll is posted.
							if (!alreadyOpenApp) {
								Log.d(LOG_TAG, "Open SheTai App: " + alreadyOpenApp);
								Runnable finishScreen = new Runnable() {
									@Override
									public void run () {
										try {
											OfrecidosActivity.this.finishAffinity();
										} catch (NullPointerException nullEx) {}
									}
								};
								Handler delayHandler = new Handler();
								delayHandler.postDelayed(finishScreen, 5000);
								handler.removeCallbacks(runnable);
								return;
							}
							Log.d(LOG_TAG, "App already in foreground");
							return;
						} else {
							cargarProximoViaje();
						}
					}
				} catch (JSONException e) {
					Log.d(LOG_TAG, "no locale found for key = calle, error " + e.getMessage());
				}
			}

			// Reached after a switch, a still-listed trip, a failed request or a JSON error; each
			// of these posts the next poll 10 s later unless acceptance has already succeeded.
			if (!alreadyOpenApp) {
				handler.postDelayed(runnable, 10000);
			} else {
				Log.d(LOG_TAG, "Ya abrí la aplicación, cancelo la ofrecidos task in background");
				handler.removeCallbacks(runnable);
			}
		}
	}

	/**
	 * Sends the accept or reject form for the shown trip. The constructor flag chooses the success
	 * path in onPostExecute: only an accepting post that gets a 2xx reply opens the main app.
	 */
	public class PostTask extends AsyncTask<String, Integer, Integer> {
		private Boolean _aceptando;

		public PostTask(Boolean aceptando) {
			_aceptando = aceptando;
		}

		@Override
		protected Integer doInBackground(String... args) {
			Integer status;
			String turl = args[0];
			try {
				Log.d(LOG_TAG, "Running things");
				URL url = new URL(turl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(40000);
				conn.setConnectTimeout(40000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Form-encoded body with the trip id and two fixed fields, written as UTF-8; the
				// same body is used for both accept and reject.
				String params = "viaje_id=" + viaje_id.toString();
        		params += "&comentario=PANTALLA POSESION";
        		params +="&pantalla=1";

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(params);
				writer.flush();
				// Reading the status completes the request; it is 0 if anything in the block
				// throws, for example a connection timeout after 40 s.
				status = conn.getResponseCode();

				InputStream inputStream;
				// get stream
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					Log.d(LOG_TAG, "Error de la API");
					inputStream = conn.getErrorStream();
					// A refusal without a body has no error stream; it is read as empty.
					if (inputStream == null) {
						inputStream = new ByteArrayInputStream(new byte[0]);
					}
				} else {
					inputStream = conn.getInputStream();
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;

				while ((line = reader.readLine()) != null) {
					Log.d(LOG_TAG, "Response API: " + line);
					response_api = line;
				}
				writer.close();
				reader.close();

			} catch (Exception e) {
				e.printStackTrace();
				status = 0;
			}
			return status;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Integer result) {

			Log.d(LOG_TAG, "Termina la cosa: " + result + " " + _aceptando);

			// Every other outcome goes to the else branch, including a successful reject, a failed
			// accept (status 0) and any status of 300 or more.
			if (result > 199 && result < 300 && _aceptando) {
				alreadyOpenApp = true;

				Context context = getApplicationContext();
				String toast_m;

				if (response_api != null) {
					Log.d(LOG_TAG, "Saving to NativeStorage: " + response_api);
					// Three keys are saved for the main app: the last reply line under
					// state_timestamp, the accepted trip id, and the accepted trip's JSON. They
					// are skipped when the reply had no body.
					NativeStorageSave("state_timestamp", response_api, context);
					NativeStorageSave("viaje_aceptado", viaje_id.toString(), context);
					NativeStorageSave("viaje_aceptado_json", viajeAceptadoJSON, context);
				}

				toast_m = "El viaje le fue asignado, espere ...";
				ShowToast(toast_m, 10000, context, "success", "bottom");
				showMessage(toast_m, "success");

				AppLog("Pantalla: Vi el cartel verde", viaje_id.toString(), context);
				
				Log.d(LOG_TAG, "Open SheTai App Aceptado: " + alreadyOpenApp);

				// After 5 s, MainActivity starts in a new task with CLEAR_TOP, and this screen and
				// its task affinity are finished.
				Runnable openMainActivity = new Runnable() {
					@Override
					public void run () {
						Intent intent = new Intent(OfrecidosActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						OfrecidosActivity.this.finish();
						OfrecidosActivity.this.finishAffinity();
						OfrecidosActivity.this.startActivity(intent);
					}
				};

				Handler delayHandler = new Handler();
				delayHandler.postDelayed(openMainActivity, 5000);
			} else {
				Context context = getApplicationContext();
				String toast_m; 

				// Only statuses above 300 get a server-text banner. The reply line replaces the
				// default text, and its lower-cased content picks the colour: "usted no ha sido
				// tomado en cuenta" gives light blue, "retirada" gives yellow, anything else gives
				// red.
				if (result > 300) {
					toast_m = "El viaje ya no se encuentra disponible.";
					if (response_api != null) {
						toast_m = response_api;
					}

					if (toast_m.toLowerCase().contains("usted no ha sido tomado en cuenta")) {
						ShowToast(toast_m, 5000, context, "higlight", "bottom");
						showMessage(toast_m, "higlight");
						AppLog("Pantalla: Vi el cartel celeste: " + toast_m, viaje_id.toString(), context);
					} else if (toast_m.toLowerCase().contains("retirada")) {
						ShowToast(toast_m, 5000, context, "warning", "bottom");
						showMessage(toast_m, "warning");
						AppLog("Pantalla: Vi el cartel amarillo: " + toast_m, viaje_id.toString(), context);
					} else {
						ShowToast(toast_m, 5000, context, "error", "bottom");
						showMessage(toast_m, "error");
						AppLog("Pantalla: Vi el cartel rojo: " + toast_m, viaje_id.toString(), context);
					}
				} else {

					// An accept that failed with status 0, or got exactly 300, gets the brown
					// "check the main screen" banner. A successful reject shows no banner.
					if (_aceptando) {
						toast_m = "Ir a pantalla principal y ver si el viaje se asignó.";
						ShowToast(toast_m, 5000, context, "atenti", "bottom");
						showMessage(toast_m, "atenti");
						AppLog("Pantalla: Vi el cartel marron: No se ...", viaje_id.toString(), context);
					}
				}

				Log.d(LOG_TAG, "proximoViaje: " + (proximoViaje != null));
				// After any non-accepted outcome, a trip stored by onNewIntent or by a poll is
				// shown next. Otherwise polling stops and the screen closes: 5 s later after an
				// accept attempt, so the banner stays readable, or at once after a reject.
				if (proximoViaje != null) {
					cargarProximoViaje();
				} else {
					handler.removeCallbacks(runnable);

					if (_aceptando) {
						Runnable finishScreen = new Runnable() {
							@Override
							public void run () {
								try {
									OfrecidosActivity.this.finishAffinity();
								} catch (NullPointerException nullEx) {}
							}
						};
						Handler delayHandler = new Handler();
						delayHandler.postDelayed(finishScreen, 5000);
					} else {
						try {
							OfrecidosActivity.this.finishAffinity();
						} catch (NullPointerException nullEx) {}
					}
				}
			}
		}
	}

	/**
	 * Next trip to show, set by onNewIntent and by each poll. It is cleared by cargarViaje and
	 * whenever a poll lists no other trip.
	 */
	private JSONObject proximoViaje = null;
	private static String LOG_TAG = "PushPlugin_OfrecidosActivity";
	/**
	 * Static, so the toast and its countdown are shared by every call to ShowToast, including
	 * calls from other instances.
	 */
	private static Toast mToastToShow;
	private static CountDownTimer toastCountDown;
	private String viaje, viajeAceptadoJSON;    

    /**
     * Turns the offer layout into a result banner: it hides the comment, barrio and paga_con texts
     * and shows toast_layout_root coloured by status. cargarProximoViaje undoes these changes.
     */
    public void showMessage(String message, String status){

    	TextView txtText = (TextView) findViewById( getAppResource( "text", "id" ) );

		LinearLayout layout = (LinearLayout) findViewById(getAppResource("toast_layout_root", "id"));

		// Colours used when status matches none of the five names: grey background with purple
		// text.
		String backgroundColor = "#CDCDCD";
		String color = "#8339A4";

		if (status.equals("success")) {
			backgroundColor = "#00AA00";
			color = "#FFFFFF";
		}

		if (status.equals("error")) {
			backgroundColor = "#FF0000";
			color = "#FFFFFF";
		}

		if (status.equals("higlight")) {
			backgroundColor = "#19BDF0";
			color = "#FFFFFF";
		}

		if (status.equals("warning")) {
			backgroundColor = "#FFFB17";
			color = "#222222";
		}

		if (status.equals("atenti")) {
			backgroundColor = "#993300";
			color = "#FFFFFF";
		}

		TextView txtComentario = (TextView) findViewById( getAppResource( "comentario", "id" ) );
		TextView txtBarrio = (TextView) findViewById( getAppResource( "barrio", "id" ) );
		txtComentario.setVisibility(View.GONE);
		txtBarrio.setVisibility(View.GONE);

		TextView txtPagaCon = (TextView) findViewById( getAppResource( "paga_con", "id" ) );
		txtPagaCon.setVisibility(View.GONE);

 		layout.setBackgroundColor(Color.parseColor(backgroundColor));
 		layout.setVisibility(View.VISIBLE);
		txtText.setTextColor(Color.parseColor(color));
		txtText.setText(message);
    }

    /**
     * apply() queues the write, then commit() writes synchronously on the calling thread.
     */
    public static void NativeStorageSave(
    	String key, String value, Context mContext
    ){
    	SharedPreferences nativePref = mContext.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = nativePref.edit();
    	editor.putString(key, value);
    	editor.apply();
    	editor.commit();
    }

    /**
     * Saves one log entry as a JSON string under "applog_" plus the current Unix second. Two
     * entries written in the same second share a key, so the later one replaces the earlier. The
     * message is escaped through JSONObject.quote, while viaje_id is inserted between quotes as it
     * is.
     */
    public static void AppLog(
    	String message, 
    	String viaje_id,
    	Context mContext
    ){
    	Long tsLong = System.currentTimeMillis()/1000;
    	String ts = tsLong.toString();
    	String key = "applog_" + ts;

    	String value = "{";
		value += " \"log\": " + JSONObject.quote(message) + ",";
		value += " \"timestamp\": \"" + ts + "\",";
		value += " \"viaje_id\": \"" + viaje_id + "\"";
    	value += "}";

		NativeStorageSave(key, value, mContext);
    }
    
    /**
     * Builds the ofrecidos URL from baseUrl and token as they are when it runs, and starts a fresh
     * task, because an AsyncTask instance can be executed only once.
     */
    final Runnable runnable = new Runnable () {
		@Override
		public void run () {
			
			String url = baseUrl + "/api/conductor/ofrecidos?token=" + token;
			Log.i(LOG_TAG, baseUrl + "/api/conductor/ofrecidos");
			new OfrecidosTask().execute(url);
		}
	};
  
    /**
     * Created while the activity is constructed on the UI thread, so the poll runnable and the
     * tasks it starts run and finish there.
     */
    Handler handler = new Handler();
    
    /**
     * Views are looked up through getAppResource. A name missing from the layout gives id 0 and a
     * null view, which the NullPointerException catches around each view block absorb.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {

			Button btAceptar = (Button) findViewById(getAppResource("bt1", "id"));
			Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));
			btAceptar.setEnabled(true);
			btRechazar.setEnabled(true);
			btAceptar.setVisibility(View.VISIBLE);
			btRechazar.setVisibility(View.VISIBLE);

			LinearLayout layout = (LinearLayout) findViewById(getAppResource("toast_layout_root", "id"));
			layout.setVisibility(View.GONE);

			TextView txtComentario = (TextView) findViewById( getAppResource( "comentario", "id" ) );
			TextView txtBarrio = (TextView) findViewById( getAppResource( "barrio", "id" ) );

			txtComentario.setVisibility(View.VISIBLE);
			txtBarrio.setVisibility(View.VISIBLE);

		} catch (NullPointerException nullEx) {
			
		}	

		Context mContext = getApplicationContext();
		SharedPreferences nativePref = mContext.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
		// A non-empty stored token and base URL each lose their first and last character; for
		// example, a 6-character stored value becomes its inner 4.
		token = nativePref.getString("token", "");
		if (token.length() > 0) {
			token = token.substring(1);
			token = token.substring(0, token.length() - 1);
		}

		baseUrl = nativePref.getString("baseUrl", "");
		if (baseUrl.length() > 0) {
			baseUrl = baseUrl.substring(1);
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}

		lat = nativePref.getString("last_lat", "0");
		lng = nativePref.getString("last_lng", "0");

		alreadyOpenApp = false;

		Log.d(LOG_TAG, "token: token length=" + token.length());
		Log.d(LOG_TAG, "baseUrl: baseUrl=" + baseUrl);
		Log.d(LOG_TAG, "token: last_lat=" + lat);
		Log.d(LOG_TAG, "baseUrl: last_lng=" + lng);


  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
		}
		// These window flags let the offer show over the lock screen, turn the display on and keep
		// it on while the screen is open.
		Window w = this.getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        // Inflate en xml
		this.setContentView(getAppResource("ofrecidos_layout", "layout"));

		// If the trip extra does not parse, nothing is loaded, viajeAceptadoJSON stays unset and
		// the fields stay null.
		Intent intent = getIntent();
		String viaje =  intent.getStringExtra("viaje");
		try {
			JSONObject oViaje = new JSONObject(viaje);

			cargarViaje(oViaje);

			// viajeAceptadoJSON keeps the shown trip's JSON for saving on acceptance, and it is
			// set only when that JSON parses. cargarProximoViaje replaces it with the next trip's.
			viajeAceptadoJSON = viaje;

		} catch(JSONException e) {
			Log.d(LOG_TAG, "no locale found for key = calle, error " + e.getMessage());
		}				
		
		Button btAceptar = (Button) findViewById(getAppResource("bt1", "id"));
		Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));
		// Accept hides both buttons at once so a second press cannot send another post. It then
		// starts PostTask(true) and logs the press while the post runs in the background.
		btAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				try {

					Button btAceptar = (Button) findViewById(getAppResource("bt1", "id"));
					Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));
					btAceptar.setEnabled(false);
					btAceptar.setVisibility(View.GONE);
					btRechazar.setVisibility(View.GONE);

					ShowToast(
						"Espere mientras confirmamos el viaje.", 
						2000, 
						getApplicationContext(), 
						"default", 
						"bottom"
					);

				} catch (NullPointerException nullEx) {
					
				}	

	        	Log.d(LOG_TAG, "bt1 click");
	        	String url = baseUrl + "/api/conductor/aceptar?token=" + token;
				new PostTask(true).execute(url);

				AppLog("Pantalla: Apreté aceptar", viaje_id.toString(), getApplicationContext());
			};

		});

		// Reject follows the same steps as accept but posts to ignorar with PostTask(false), which
		// never opens the main app.
		btRechazar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				try {

					Button btAceptar = (Button) findViewById(getAppResource("bt1", "id"));
					Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));
					btAceptar.setEnabled(false);
					btAceptar.setVisibility(View.GONE);
					btRechazar.setVisibility(View.GONE);

					ShowToast(
						"Rechazando el viaje, espere.", 
						2000, 
						getApplicationContext(), 
						"default", 
						"bottom"
					);

				} catch (NullPointerException nullEx) {
					
				}	

	        	String url = baseUrl + "/api/conductor/ignorar?token=" + token;
				new PostTask(false).execute(url);

				AppLog("Pantalla: Apreté rechazar", viaje_id.toString(), getApplicationContext());

			};

		});

		// The sound extra names a raw resource; when it is absent or empty, "taxi" is used. The
		// player releases itself when playback completes.
		String _sound = intent.getStringExtra("sound");

		String sound = "taxi";

		if (_sound != null && !_sound.equals("")) {
			sound = _sound;
		}

		Log.d(LOG_TAG, "SOUND 1: " + sound + " _ _ _ " + _sound);
		MediaPlayer mp = MediaPlayer.create(this, getAppResource(sound, "raw"));
		mp.setOnCompletionListener(MediaPlayer::release);
		mp.start();

		
		// First poll, 10 s after the offer appears; each later poll is posted by the previous
		// OfrecidosTask.
		handler.postDelayed(runnable, 10000);
	}

	/**
	 * Removes a poll still waiting in the handler. A task that is already running still reaches
	 * its onPostExecute.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(runnable);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		Log.d(LOG_TAG, "onNewIntent()");
		super.onNewIntent(intent);
		String viaje = intent.getStringExtra("viaje");
		try {

			// A trip pushed while this screen is open is only stored here. It appears once the
			// shown trip is resolved, and a poll replaces it with another listed trip, or drops it
			// when none is listed.
			proximoViaje = new JSONObject(viaje);

		} catch(JSONException e) {
			Log.d(LOG_TAG, "no locale found for key = calle, error " + e.getMessage());
		}
	}

	/**
	 * Copies the trip JSON into the fields, then fills each view. id, calle, altura, barrio,
	 * comentario, distancia and pasajero with nombre and apellido are required: a missing one
	 * throws and skips the rest of the first block, leaving the earlier trip's values in the
	 * remaining fields. The view blocks still run.
	 */
	public void cargarViaje(JSONObject oViaje) {

		try {

			viaje_id = oViaje.getInt( "id");
			direccion = oViaje.getString( "calle");
			altura = oViaje.getInt( "altura");
			barrio = oViaje.getString( "barrio");
			comentario = oViaje.getString( "comentario");
			distancia = oViaje.getString( "distancia");
			// Optional flags default as shown. A JSON null comes back from optString as the text
			// "null", which the later checks on con_cuanto_paga and quien_paga test for.
			es_web = oViaje.optString( "es_web" , "0");
			coincide_gps = oViaje.optString( "coincide_gps", "0" );
            con_cuanto_paga = oViaje.optString( "con_cuanto_paga", "0" );
            quien_paga = oViaje.optString( "quien_paga_delivery", "" );
            concuerda_ciudad = oViaje.optString( "concuerda_ciudad", "1" );

			JSONObject pasajero = oViaje.getJSONObject("pasajero");

            nombre = pasajero.getString("nombre") + " " + pasajero.getString("apellido");

            Log.d(LOG_TAG, "tag web: web=" + es_web);

			// A passenger with a null calificacion gets 0 total and 0 cancelled trips, which the
			// percentage block shows as "(nuevx)".
			if (!pasajero.isNull("calificacion")) {
				JSONObject calificacion = pasajero.getJSONObject("calificacion");
				
				viaje_totales = calificacion.getInt("total");
				viaje_cancelados = calificacion.getInt("cancelados");
            } else {
				viaje_totales = 0;
				viaje_cancelados = 0;
            }
            // Both ratings fall back to 0.0 together if either one is missing or not an integer;
            // 0.0 keeps both warning icons hidden.
            try {
                calificacion_abordaje = (double)pasajero.getInt("calificacion_abordaje");
                calificacion_comportamiento = (double)pasajero.getInt("calificacion_comportamiento");
            } catch (JSONException e) {
                calificacion_abordaje = 0.0;
                calificacion_comportamiento = 0.0;
                Log.d(LOG_TAG, "no parsing for calification =  " + e.getMessage());
            }
			

			Log.d(LOG_TAG, "token: direccion=" + direccion);
			Log.d(LOG_TAG, "token: distancia=" + distancia);
			Log.d(LOG_TAG, "token: barrio=" + barrio);
			Log.d(LOG_TAG, "token: nombre=" + nombre);
			Log.d(LOG_TAG, "token: viaje_id=" + viaje_id);
			Log.d(LOG_TAG, "token: viaje_totales=" + viaje_totales);
			Log.d(LOG_TAG, "token: viaje_cancelados=" + viaje_cancelados);
			Log.d(LOG_TAG, "token: comentario=" + comentario);
			Log.d(LOG_TAG, "token: coincide_gps=" + coincide_gps);
            Log.d(LOG_TAG, "token: calificacion_abordaje=" + calificacion_abordaje.toString());
        	Log.d(LOG_TAG, "token: calificacion_comportamiento=" + calificacion_comportamiento.toString());			

		} catch(JSONException e) {
			Log.d(LOG_TAG, "no locale found for key = calle, error " + e.getMessage());
		}

		// A concuerda_ciudad of "0" switches this screen to an orange background and purple text
		// across the trip fields below.
		try {

            if (concuerda_ciudad.equals("0")) {
				LinearLayout layout = (LinearLayout) findViewById(getAppResource("mainLayout", "id") );
                layout.setBackgroundColor(Color.parseColor("#ffa23d"));				
            }

        } catch (NullPointerException nullEx) {
			
		}

		try {

			TextView txtDireccion = (TextView) findViewById( getAppResource( "direccion", "id" ) );
			txtDireccion.setText(direccion + " " + altura.toString());

            if (concuerda_ciudad.equals("0")) {
                txtDireccion.setTextColor(Color.parseColor("#61269e"));				
            }					

		} catch (NullPointerException nullEx) {
			
		}

		if ("1".equals(es_web)) {


			try {

				TextView txtEsWeb = (TextView) findViewById( getAppResource( "web", "id" ) );

				txtEsWeb.setText("[WEB]");

			} catch (NullPointerException nullEx) {
				
			}
		}

		try {

			TextView txtNombre = (TextView) findViewById( getAppResource( "nombre", "id" ) );
			txtNombre.setText(nombre);

            if (concuerda_ciudad.equals("0")) {
                txtNombre.setTextColor(Color.parseColor("#61269e"));				
			}
			
		} catch (NullPointerException nullEx) {
			
		}

        try {

            TextView txtPagaCon = (TextView) findViewById( getAppResource( "paga_con", "id" ) );

            // "1" shows "Paga con CAMBIO" in green and "1000" shows the amount in gold; any other
            // value shows the amount in white. A JSON null leaves the label's text as it was.
            if (!con_cuanto_paga.equals("null")) {

                if (concuerda_ciudad.equals("0")) {
                    txtPagaCon.setTextColor(Color.parseColor("#61269e"));				
                }   

                if (con_cuanto_paga.equals("1") ){
                    txtPagaCon.setText("Paga con CAMBIO");
                    txtPagaCon.setTextColor(Color.parseColor("#26ff26"));					
                } else if (con_cuanto_paga.equals("1000")) {
                    txtPagaCon.setTextColor(Color.parseColor("#DEBA1B"));
                    txtPagaCon.setText("Paga con: $ " + con_cuanto_paga);
                } else {
                    txtPagaCon.setTextColor(Color.parseColor("#FFFFFF"));
                    txtPagaCon.setText("Paga con: $ " + con_cuanto_paga);
                }
            }

        } catch (NullPointerException nullEx) {

        }


		// The distance line is built only when distancia is non-empty. The barrio is appended to
		// it, for example "Distancia: 3.2 km / Barrio: Centro".
		if (distancia != null && !distancia.equals("")) {

			try {

				String distanciaStr = "Distancia: " + distancia + " km";

				if (barrio != null && !barrio.equals("")) {
					distanciaStr += " / Barrio: " + barrio;
				}

				Log.d(LOG_TAG, "token: distanciaStr=" + distanciaStr);

				TextView txtBarrio = (TextView) findViewById( getAppResource( "barrio", "id" ) );
				txtBarrio.setText(distanciaStr);

                if (concuerda_ciudad.equals("0")) {
                    txtBarrio.setTextColor(Color.parseColor("#61269e"));				
                }

			} catch (NullPointerException nullEx) {
				
			}


		}

		try {

			TextView txtComentario = (TextView) findViewById( getAppResource( "comentario", "id" ) );

            String strComentario = "";

            // Any value other than "1" or "null" reads as "Paga: Comercio", including the empty
            // default when the key is absent. The trip comment follows after " - ", or stands
            // alone.
            if (!quien_paga.equals("null")) {
                if (quien_paga.equals("1") ){
                    strComentario += "Paga: Cliente";
                } else {
                    strComentario += "Paga: Comercio";
                }
            }

            if (!TextUtils.isEmpty(comentario)) {
                if (!TextUtils.isEmpty(strComentario)) {
                    strComentario += " - " + comentario;
                } else {
                    strComentario = comentario;
                }
            }

            txtComentario.setText(strComentario);

                if (concuerda_ciudad.equals("0")) {
                    txtComentario.setTextColor(Color.parseColor("#61269e"));				
                }

		} catch (NullPointerException nullEx) {

		}

		// Porcentaje de viajes no cancelados
		try {

			TextView txtPorcentaje = (TextView) findViewById( getAppResource("porcentaje", "id") );

			if (viaje_totales.equals(0)) {
				txtPorcentaje.setText("(nuevx)");
			} else {
				// Share of trips not cancelled, truncated toward zero: 2 cancelled of 10 gives (1
				// - 0.2) × 100 = 80, shown as "(80%)", and 1 of 3 gives 66.67, shown as 66.
				Integer porcentaje = (int) ( (1.0f - (float) viaje_cancelados / viaje_totales) * 100.0f );
				Log.d(LOG_TAG, "token: porcentaje =" + porcentaje + " - " + ((float) viaje_cancelados / viaje_totales));
				txtPorcentaje.setText("(" + porcentaje + "%)");
			}

            if (concuerda_ciudad.equals("0")) {
                txtPorcentaje.setTextColor(Color.parseColor("#61269e"));				
            }

			// Clears the stored next trip after each successful render, so a trip loaded from
			// proximoViaje is used up and a poll must supply any further one.
			proximoViaje = null;

		} catch (NullPointerException nullEx) {

		}

        try {

           
            // The warning icon shows only when coincide_gps is exactly "0", which is also its
            // default when the key is absent.
            if (coincide_gps.equals("0")) {
                ImageView imgView = (ImageView) findViewById( getAppResource( "imageWarning", "id" ) );
                imgView.setVisibility(View.VISIBLE);
            } else {
                ImageView imgView = (ImageView) findViewById( getAppResource( "imageWarning", "id" ) );
                imgView.setVisibility(View.GONE);
            }

		} catch (NullPointerException nullEx) {

		}

		try {

			ImageView imgTarjeta = (ImageView) findViewById( getAppResource( "imageTarjeta", "id" ) );
			ImageView imgMercadoPago = (ImageView) findViewById( getAppResource( "imageMercadoPago", "id" ) );
			ImageView imgTransferencia = (ImageView) findViewById( getAppResource( "imageTransferencia", "id" ) ); 

            imgTarjeta.setVisibility(View.GONE);
            imgMercadoPago.setVisibility(View.GONE);
			imgTransferencia.setVisibility(View.GONE);

			// All three payment icons are hidden first, and then code 1–8 shows one icon and sets
			// the label. Any other code, or none, leaves every icon hidden and the label
			// unchanged.
			TextView txtTipoPago = (TextView) findViewById( getAppResource( "tipo_pago_electronico", "id" ) );

			if (  oViaje.optString("tipo_pago_electronico", "0").equals("1") ) {
				imgMercadoPago.setVisibility(View.VISIBLE);		
				txtTipoPago.setText("QR débito");
				txtTipoPago.setTextColor(Color.parseColor("#26ff26"));					
			}

            if (  oViaje.optString("tipo_pago_electronico", "0").equals("2") ) {
                imgMercadoPago.setVisibility(View.VISIBLE);
                txtTipoPago.setText("QR crédito");
                txtTipoPago.setTextColor(Color.parseColor("#FFFFFF"));					
            }

			if (  oViaje.optString("tipo_pago_electronico", "0").equals("3") ) {
                imgMercadoPago.setVisibility(View.VISIBLE);
                txtTipoPago.setText("QR dinero MP");
                txtTipoPago.setTextColor(Color.parseColor("#26ff26"));						
            }				

			if (  oViaje.optString("tipo_pago_electronico", "0").equals("4") ) {
				imgTarjeta.setVisibility(View.VISIBLE);
                txtTipoPago.setText("Débito");
                txtTipoPago.setTextColor(Color.parseColor("#FFFFFF"));						
			}

			if (  oViaje.optString("tipo_pago_electronico", "0").equals("5") ) {		
				imgTarjeta.setVisibility(View.VISIBLE);
                txtTipoPago.setText("Crédito");
                txtTipoPago.setTextColor(Color.parseColor("#FFFFFF"));					
            }

			if (  oViaje.optString("tipo_pago_electronico", "0").equals("6") ) {		
				imgMercadoPago.setVisibility(View.VISIBLE);
                txtTipoPago.setText("Envio dinero");
                txtTipoPago.setTextColor(Color.parseColor("#FFFFFF"));					
            }

			if (  oViaje.optString("tipo_pago_electronico", "0").equals("7") ) {		
				imgTransferencia.setVisibility(View.VISIBLE);
                txtTipoPago.setText("CBU / ALIAS");
                txtTipoPago.setTextColor(Color.parseColor("#FFFFFF"));					
            }

			if (  oViaje.optString("tipo_pago_electronico", "0").equals("8") ) {		
				imgTransferencia.setVisibility(View.VISIBLE);
                txtTipoPago.setText("CVU");
                txtTipoPago.setTextColor(Color.parseColor("#FFFFFF"));					
			}				

		} catch ( NullPointerException nullEx ) {

		}

		try {

			// Each feature icon below is shown only when its key is the text "1"; a missing key
			// counts as "0".
			ImageView imgViewSilla = (ImageView) findViewById( getAppResource( "imageSilla", "id" ) );

			if ( oViaje.optString("solicita_accesibilidad", "0").equals("1") ) {
				imgViewSilla.setVisibility(View.VISIBLE);
			} else {
				imgViewSilla.setVisibility(View.GONE);
			}

		} catch (NullPointerException nullEx) {

		}

		try {

			ImageView imgMascota = (ImageView) findViewById( getAppResource( "imageMascota", "id" ) );

			if ( oViaje.optString("acepta_mascotas", "0").equals("1") ) {
				imgMascota.setVisibility(View.VISIBLE);
			} else {
				imgMascota.setVisibility(View.GONE);
			}

		} catch (NullPointerException nullEx) {

		}
		
		try {

			ImageView imgViajarAfuera = (ImageView) findViewById( getAppResource( "imageViajarAfuera", "id" ) );

			if ( oViaje.optString("acepta_viajes_afuera", "0").equals("1") ) {
				imgViajarAfuera.setVisibility(View.VISIBLE);
			} else {
				imgViajarAfuera.setVisibility(View.GONE);
			}

		} catch (NullPointerException nullEx) {

		}

		try {

			ImageView imageViajaOtra = (ImageView) findViewById( getAppResource( "imageViajaOtra", "id" ) );

			if ( oViaje.optString("acepta_viaja_otra", "0").equals("1") ) {
				imageViajaOtra.setVisibility(View.VISIBLE);
			} else {
				imageViajaOtra.setVisibility(View.GONE);
			}

		} catch (NullPointerException nullEx) {

		}

		try {

			ImageView imgDelivery = (ImageView) findViewById( getAppResource( "imageDelivery", "id" ) );

			if ( oViaje.optString("acepta_delivery", "0").equals("1") ) {
				imgDelivery.setVisibility(View.VISIBLE);
			} else {
				imgDelivery.setVisibility(View.GONE);
			}

		} catch (NullPointerException nullEx) {

		}

		try {

			ImageView imgMensajeria = (ImageView) findViewById( getAppResource( "imageMensajeria", "id" ) );

			if ( oViaje.optString("acepta_cadeteria", "0").equals("1") ) {
				imgMensajeria.setVisibility(View.VISIBLE);
			} else {
				imgMensajeria.setVisibility(View.GONE);
			}

		} catch (NullPointerException nullEx) {

        }

        // Integer ratings of 1 or 2 show the warning icon, while 0 (missing) and 3 or more hide
        // it; the behaviour icon below uses the same rule.
        try {
            ImageView imgSlow = (ImageView) findViewById( getAppResource( "imageSlow", "id" ) );

            if (calificacion_abordaje > 2.0 || calificacion_abordaje == 0.0) {
                imgSlow.setVisibility(View.GONE);
            } else {
                imgSlow.setVisibility(View.VISIBLE);
            }

        } catch (NullPointerException nullEx) {

        }

        try {
            ImageView imgBad = (ImageView) findViewById( getAppResource( "imageBad", "id" ) );

            if ( calificacion_comportamiento > 2.0 || calificacion_comportamiento == 0.0) {
                imgBad.setVisibility(View.GONE);
            } else {
                imgBad.setVisibility(View.VISIBLE);
            }

        } catch (NullPointerException nullEx) {

		}
	}

    /**
     * Precondition: proximoViaje is non-null, which both callers check. The JSON is copied into
     * viajeAceptadoJSON before cargarViaje clears proximoViaje.
     */
    public void cargarProximoViaje(){

        try {

            Button btAceptar = (Button) findViewById(getAppResource("bt1", "id"));
            Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));

            btAceptar.setEnabled(true);
            btRechazar.setEnabled(true);
            btAceptar.setVisibility(View.VISIBLE);
            btRechazar.setVisibility(View.VISIBLE);

            LinearLayout layout = (LinearLayout) findViewById(getAppResource("toast_layout_root", "id"));
            layout.setVisibility(View.GONE);

            TextView txtComentario = (TextView) findViewById( getAppResource( "comentario", "id" ) );
            TextView txtBarrio = (TextView) findViewById( getAppResource( "barrio", "id" ) );
            txtComentario.setVisibility(View.VISIBLE);
            txtBarrio.setVisibility(View.VISIBLE);

            TextView txtPagaCon = (TextView) findViewById( getAppResource( "paga_con", "id" ) );
            txtPagaCon.setVisibility(View.VISIBLE);

        } catch (NullPointerException nullEx) {

        }

        viajeAceptadoJSON = proximoViaje.toString();
        cargarViaje(proximoViaje);    
        // getIntent still returns the launching intent, because onNewIntent does not call
        // setIntent, so the next trip plays the first intent's sound.
        Intent intent = getIntent();

        String _sound = intent.getStringExtra("sound");
        String sound = "taxi";

        if (_sound != null && !_sound.equals("")) {
            sound = _sound;
        }

        Log.d(LOG_TAG, "SOUND proximo: " + sound + " _ _ _ " + _sound);
        MediaPlayer mp = MediaPlayer.create(this, getAppResource(sound, "raw"));
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();      
    }
    
    /**
     * Looks up a resource by name in this app's package. getIdentifier returns 0 when the name is
     * not found.
     */
    private int getAppResource(String name, String type)
    {
        Log.d(LOG_TAG, "package: " + this.getPackageName());
        return this.getResources().getIdentifier(name, type, this.getPackageName());
    }
    
    /**
     * Clears every notification this app has posted whenever the screen comes to the foreground.
     */
    @Override
	protected void onResume() {
		super.onResume();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
