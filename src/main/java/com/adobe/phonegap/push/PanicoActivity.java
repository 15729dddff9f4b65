/*
 * Shows a full-screen panic alert over the lock screen when a push delivers a "chofer" JSON extra.
 * It also lets the driver accept or reject that panic. onCreate reads the token, base URL and last
 * coordinates from the "NativeStorage" preferences and fills the screen from the extra. It plays a
 * horn sound and schedules a poll that repeats every 10 seconds through handler and runnable. The
 * answer is posted by PostTask: a successful accept opens MainActivity, and other outcomes load
 * the queued panic or return to the home screen. The poll, OfrecidosTask, fetches the pending list
 * and decides whether the displayed panic is still offered. Both tasks share panico_id,
 * proximoViaje, response_api and alreadyOpenApp on the activity.
 */
package com.adobe.phonegap.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

/**
 * Pantalla cuando mandan push de panico
 */
public class PanicoActivity extends Activity implements PushConstants {

	private static String LOG_TAG = "PushPlugin_PanicoActivity";

	/**
	 * Set to true only after a 2xx accept; the poll then finishes the activity instead of
	 * scheduling itself again.
	 */
	private Boolean alreadyOpenApp;
	private Integer altura;
	private String nombre;
	private String chapa;
  private String patente;
  private String ubicacion;
  private String viaje;
	private String token;
	private String baseUrl;
	private String lat;
  private String lng;
  private String response_api;
  /**
   * Id of the panic on screen. It is sent as the form value by PostTask and compared by
   * OfrecidosTask with the "id" of each pending entry.
   */
  private Integer panico_id;
  
  /**
   * Queued panic to show next. onNewIntent or a poll fills it, and cargarProximoPanico consumes
   * it.
   */
  private JSONObject proximoViaje = null;

  /**
   * Only one toast and its timer are tracked, so a new call cancels the earlier running timer,
   * which would show and cancel the new toast.
   */
  private static Toast mToastToShow;
  private static CountDownTimer countDownTimer;

  /**
   * A LENGTH_LONG toast hides on its own, so the timer shows it again on every one-second tick
   * until duration ms pass. For example, 20000 keeps it up for about 20 seconds, after which
   * onFinish cancels it.
   */
  public static void ShowToast(String message, int duration,
      Context context) {
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    mToastToShow = Toast.makeText(context, message, Toast.LENGTH_LONG);

    GradientDrawable gd = new GradientDrawable();
    gd.setCornerRadius(16);
    // 229 out of 255 gives a background about 90% opaque.
    gd.setAlpha(229);
    gd.setColor(Color.parseColor("#CDCDCD"));

    mToastToShow.getView().setBackground(gd);
    mToastToShow.getView().setPadding(30, 20, 30, 20);
    // android.R.id.message is the framework TextView inside the default toast view, which is
    // restyled here.
    TextView v = (TextView) mToastToShow.getView().findViewById(android.R.id.message);
    v.setTextColor(Color.parseColor("#8339A4"));
    v.setTextSize(20);

    countDownTimer = new CountDownTimer(
        duration, 1000 /* tick */) {
      @Override
      public void onTick(long l) {
        mToastToShow.show();
      }

      @Override
      public void onFinish() {
        mToastToShow.cancel();
      }
    };

    // Shown once right away, since the timer only repeats the show.
    mToastToShow.show();
    countDownTimer.start();
  }

	private MediaPlayer mp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences nativePref = getApplicationContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
		// The stored value is assumed to carry one wrapping character at each end, such as JSON
		// quotes, and both are stripped; "\"abc\"" becomes "abc". An absent or empty value stays
		// empty.
		token = nativePref.getString("token", "");
		if (token.length() > 0) {
			token = token.substring(1);
			token = token.substring(0, token.length() - 1);
		}
		// The same stripping as for the token applies here.
		baseUrl = nativePref.getString("baseUrl", "");
		if (baseUrl.length() > 0) {
			baseUrl = baseUrl.substring(1);
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
    // "0" is the default when no location was saved. The value is sent unchanged as lat/lng in the
    // answer body.
    lat = nativePref.getString("last_lat", "0");
    lng = nativePref.getString("last_lng", "0");
    alreadyOpenApp = false;

		Log.d(LOG_TAG, "token: length=" + token.length());
		Log.d(LOG_TAG, "baseUrl: baseUrl=" + baseUrl);
    Log.d(LOG_TAG,"token: last_lat=" + lat);
    Log.d(LOG_TAG,"baseUrl: last_lng=" + lng);
    

		Window window = getWindow();
		// These flags let the alert appear over the keyguard, wake the screen and keep it on while
		// shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    

		// Resources are looked up by name through getAppResource rather than through an R class.
		setContentView(getAppResource("panico_layout", "layout"));

		// If parsing fails on a key, the fields read before it keep their values and the rest stay
		// null. The catch only logs.
		String data = getIntent().getStringExtra("chofer");

		try {
			JSONObject oViaje = new JSONObject(data);

			panico_id = oViaje.getInt("panico_id");
			nombre = oViaje.getString("nombre");
			ubicacion = oViaje.getString("ubicacion");
			patente = oViaje.getString("patente");
			chapa = oViaje.getString("chapa");

			Log.d(LOG_TAG, "token: panico_id=" + panico_id);
			Log.d(LOG_TAG, "token: ubicacion=" + ubicacion);
			Log.d(LOG_TAG, "token: nombre=" + nombre);
			Log.d(LOG_TAG, "token: patente=" + patente);
			Log.d(LOG_TAG, "token: chapa=" + chapa);

		} catch (JSONException e) {
			Log.d(LOG_TAG, "no locale found for key = calle, error " + e.getMessage());
		}

		try {
			// A layout without this id makes findViewById return null; the NullPointerException is
			// swallowed and the text is left unset.
			TextView txtDireccion = (TextView) findViewById(getAppResource("direccion", "id"));
			txtDireccion.setText(ubicacion);
		} catch (NullPointerException e) {
		}

		try {
			TextView txtNombre = (TextView) findViewById(getAppResource("nombre", "id"));
			txtNombre.setText(nombre);
		} catch (NullPointerException e) {
		}

		// These two lookups are outside any catch, so both ids must exist or setOnClickListener
		// throws.
		Button btAceptar = (Button) findViewById(getAppResource("bt1", "id"));
		Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));

		btAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

          Button btAceptar = (Button) findViewById(getAppResource("bt1", "id"));
          Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));

					// Both buttons are hidden while the request runs so no second answer can be
					// sent. PostTask.onPostExecute shows them again.
					btAceptar.setEnabled(false);
          btAceptar.setVisibility(View.GONE);
          btRechazar.setVisibility(View.GONE);
          Context context = getApplicationContext();
          PanicoActivity.ShowToast("Aceptando ...", 20000, context);

				} catch (NullPointerException e) {
        }

				Log.d(LOG_TAG, "bt1 click");

				// The token goes in the query string, while the panic data goes in the POST body
				// built by PostTask.
				String url = baseUrl + "/api/panico/aceptar?token=" + token;

				new PostTask(true).execute(url);
			}
		});

		btRechazar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));
          btRechazar.setEnabled(false);
          Context context = getApplicationContext();
          PanicoActivity.ShowToast("Rechazando ...", 20000, context);
          
				} catch (NullPointerException e) {
				}

				// Reject uses a path under /api/conductor but sends the same form body. false
				// selects the reject handling in PostTask.
				String url = baseUrl + "/api/conductor/rechazar?token=" + token;

				new PostTask(false).execute(url);
			}
		});

		// The horn plays once when the screen opens. onStop and onDestroy stop and release it.
		mp = MediaPlayer.create(this, getAppResource("horn", "raw"));
		mp.start();

    // The first poll runs 10 seconds after creation. Each OfrecidosTask then schedules the next
    // one unless it finishes the activity.
    handler.postDelayed(runnable, 10000);
	}
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removing the pending runnable stops a poll from starting after the activity is gone.
    handler.removeCallbacks(runnable);

    if (mp != null) {
      // onStop runs this same sequence on the same player. The catch covers calls made on a player
      // that onStop already released.
      try {
        mp.stop();
        mp.reset();
        mp.release();
      } catch (IllegalStateException ise) {

      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // mp is never recreated, so after the activity returns to view the sound does not play again.
    if (mp != null) {
      try {
        mp.stop();
        mp.reset();
        mp.release();
      } catch (IllegalStateException ise) {
      }
    }

  }

  @Override
	protected void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, "onNewIntent()");
    super.onNewIntent(intent);
    
    // The new panic is only stored here. It reaches the screen after the current one is answered,
    // or when the poll finds the current one gone; a poll that lists no other entry drops it.
    String viaje = intent.getStringExtra("chofer");

    try {
      // A malformed extra leaves any earlier queued panic in place.
      proximoViaje = new JSONObject(viaje);
    } catch (JSONException e) {
      Log.d(LOG_TAG, "no locale found for key = calle, error " + e.getMessage());
    }

  }
  
  /**
   * Requires proximoViaje to be non-null. It is cleared once loaded, so each entry is shown at
   * most once.
   */
  public void cargarProximoPanico()
  {
    try {

      // Poll entries queued here are read with the same keys as the push payload, panico_id
      // included. A missing key throws before proximoViaje is cleared, and the fields read before
      // it stay updated.
      panico_id = proximoViaje.getInt("panico_id");
      nombre = proximoViaje.getString("nombre");
      ubicacion = proximoViaje.getString("ubicacion");
      patente = proximoViaje.getString("patente");
      chapa = proximoViaje.getString("chapa");
      proximoViaje = null;


      try {
        TextView txtDireccion = (TextView) findViewById(getAppResource("direccion", "id"));
        txtDireccion.setText(ubicacion);
      } catch (NullPointerException e) {
      }

      try {
        TextView txtNombre = (TextView) findViewById(getAppResource("nombre", "id"));
        txtNombre.setText(nombre);
      } catch (NullPointerException e) {
      }

      Log.d(LOG_TAG, "token: panico_id=" + panico_id);
      Log.d(LOG_TAG, "token: ubicacion=" + ubicacion);
      Log.d(LOG_TAG, "token: nombre=" + nombre);
      Log.d(LOG_TAG, "token: patente=" + patente);
      Log.d(LOG_TAG, "token: chapa=" + chapa);

    } catch (JSONException e) {
      Log.d(LOG_TAG, "no locale found for key = calle, error " + e.getMessage());
    }
  }

	private int getAppResource(String name, String type) {
		Log.d(LOG_TAG, "package: " + getPackageName());
		// getIdentifier returns 0 when the name is not found. The findViewById calls that use it
		// then yield null.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	@Override
	protected void onResume() {
		super.onResume();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Clears every notification of this app, including the one that opened this screen.
		notificationManager.cancelAll();
	}

	// Posts the accept/reject answer for the current panic off the main UI thread
	// and then updates the screen with the API's response code.
	public class PostTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * true for accept and false for reject; it picks the branch taken in onPostExecute.
		 */
		private Boolean _aceptando;

		public PostTask(Boolean aceptando) {
			_aceptando = aceptando;
		}

		@Override
		protected Integer doInBackground(String... urls) {

			// Only the first URL passed to execute is used.
			String turl = urls[0];

			try {
				Log.d(LOG_TAG, "Running things");

				URL url = new URL(turl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(40000 /* milliseconds */);
				conn.setConnectTimeout(40000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
        
        // The form body is built by plain concatenation; lat and lng are the preference values
        // read in onCreate.
        String params = "panico_id=" + PanicoActivity.this.panico_id.toString();
        params += "&comentario=PANTALLA POSESION";
        params += "&lat=" + PanicoActivity.this.lat;
        params += "&lng=" + PanicoActivity.this.lng;
        
				// Starts the query
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(params);
				writer.flush();

				// getResponseCode sends the request and waits for the status, up to the 40-second
				// timeouts.
				int response = conn.getResponseCode();
        BufferedReader in;
        String inputLine;

				// For 4xx and 5xx statuses the body is read from the error stream.
				if (response >= 400) {
					Log.d(LOG_TAG, "Error de la API");
					InputStream err = conn.getErrorStream();
					// A refusal without a body has no error stream; it is read as empty.
					if (err == null) {
						err = new ByteArrayInputStream(new byte[0]);
					}
					in = new BufferedReader(new InputStreamReader(err));
				} else {
					InputStream is = conn.getInputStream();
					in = new BufferedReader(new InputStreamReader(is));
				}

				// Only the last line survives in response_api. If the body has lines "a" and "b",
				// it ends as "b". The field is not reset between tasks.
				while ((inputLine = in.readLine()) != null) {
					Log.d(LOG_TAG, "Response API: " + inputLine);
					response_api = inputLine;
				}

				writer.close();
				in.close();

				// Returns the HTTP status. Any exception returns 0, which onPostExecute treats as
				// a failure.
				return response;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(Integer result) {

      try {
        // The buttons are restored first, so they are visible again if a queued panic is loaded
        // below.
        Button btAceptar = (Button) findViewById(getAppResource("bt1", "id"));
        Button btRechazar = (Button) findViewById(getAppResource("bt2", "id"));

        btAceptar.setEnabled(true);
        btAceptar.setVisibility(View.VISIBLE);
        btRechazar.setVisibility(View.VISIBLE);
			} catch (NullPointerException e) {
			}

			Log.d(LOG_TAG, "Termina la cosa: " + result + " " + _aceptando);

      // Only a 2xx status on an accept opens the app. For example, 201 with _aceptando true takes
      // this branch, and 201 on a reject goes to the else branch.
      if (result > 199 && result < 300 && _aceptando) {
        
        alreadyOpenApp = true;

        Context context = getApplicationContext();
        PanicoActivity.ShowToast("Panico aceptado. Abriendo la app para monitorear.", 30000, context);
        
				Log.d(LOG_TAG, "Open SheTai App Aceptado: " + String.valueOf(alreadyOpenApp));

				// CLEAR_TOP with NEW_TASK brings MainActivity forward. finishAffinity closes this
				// task's activities and the poll is cancelled before the launch.
				Intent intent = new Intent(PanicoActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				finishAffinity();
        handler.removeCallbacks(runnable);
				startActivity(intent);
			} else {
        
        // Codes above 300 show the server's refusal. An accept that ends with 0 (any exception) or
        // exactly 300 says to check the app, and any other reject falls through silently to the
        // next-panic/home logic.
        if(result > 300){
            String toast_m = "El panico ya no se encuentra disponible";
            if (response_api != null){
              toast_m = response_api;
            }
            // The server returns a JSON string, so the comparison includes the surrounding quotes.
            if(toast_m.equals("\"panic-fill\"")){
              toast_m = "Ya se ocup\u00f3 el cupo de taxistas para esta persecusi\u00f3n.";
            }

            Context context = getApplicationContext();
            PanicoActivity.ShowToast(toast_m, 15000, context);
				} else if (_aceptando) {
            PanicoActivity.ShowToast("Ir a pantalla principal y ver si el panico se acept\u00f3.", 15000, getApplicationContext());
        }

        Log.d(LOG_TAG, "proximoViaje: " +  (proximoViaje == null));
        
        // A queued panic replaces the one shown, and the screen stays open for a new answer. With
        // nothing queued, the home launcher is opened and the screen closes.
        if(proximoViaje != null){
          cargarProximoPanico();
        }else{
          Intent startMain = new Intent(Intent.ACTION_MAIN);
          startMain.addCategory(Intent.CATEGORY_HOME);
          startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(startMain);
          handler.removeCallbacks(runnable);
          finish();
        }

				
			}
		}
  }

  /**
   * Fetches the pending panics with a GET, keeps the body in resultado, and in onPostExecute
   * decides whether to keep, replace or close the screen.
   */
  public class OfrecidosTask extends AsyncTask<String, Integer, Integer> {

    /**
     * All body lines are joined with no separator, ready to be parsed as one JSON array.
     */
    public String resultado;

    @Override
    protected Integer doInBackground(String... urls) {

      String turl = urls[0];
      this.resultado = "";

      try {
        URL url = new URL(turl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        int response = conn.getResponseCode();

        BufferedReader in;

        if (response >= 400) {
          Log.d(LOG_TAG, "Error de ofrecidos" + response);
          InputStream err = conn.getErrorStream();
          in = new BufferedReader(new InputStreamReader(err));
        } else {
          InputStream is = conn.getInputStream();
          in = new BufferedReader(new InputStreamReader(is));
        }

        String inputLine;

        while ((inputLine = in.readLine()) != null) {
          this.resultado += inputLine;
        }

        Log.d(LOG_TAG, "RESULTADO Ofrecidos Task: " + this.resultado);

        in.close();

        return response;
      } catch (Exception e) {
        e.printStackTrace();
        return 0;
      }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    // onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(Integer result) {
      // A non-2xx status or a result of 0 skips the parsing, but the poll is still rescheduled
      // below.
      if (result > 199 && result < 300) {
        try {
          // parsing apiResult
          Boolean estaViaje = false;
          Integer nuevoViaje = -1;

          // Each entry is expected to be an object with an integer "id".
          JSONArray viajes = new JSONArray(this.resultado);

          // estaViaje records whether the shown panic is still listed, and nuevoViaje keeps the
          // index of the first other entry. With panico_id 7 and ids [7, 9, 12], estaViaje is true
          // and nuevoViaje is 1. With [9, 12], estaViaje is false and nuevoViaje is 0.
          for (Integer i = 0; i < viajes.length(); i++) {

            Integer _id = viajes.getJSONObject(i).getInt("id");
            
            Log.d(LOG_TAG, "Ids encontrados " + _id + " " + String.valueOf(panico_id));

            // Integer.equals compares values, so a null panico_id never matches.
            if (_id.equals(panico_id)) {
              estaViaje = true;
            } else if (nuevoViaje < 0) {
              Log.d(LOG_TAG, "nuevoViaje: " + i);
              nuevoViaje = i;
            }
          }

          // A panic stored earlier, by onNewIntent or an earlier poll, is dropped once no other
          // entry is listed.
          if (nuevoViaje > -1) {
            proximoViaje = viajes.getJSONObject(nuevoViaje);
          } else {
            proximoViaje = null;
          }

          Log.d(LOG_TAG, "proximoViaje: " +  (proximoViaje != null));


          // If the shown panic is still pending, it stays on screen and any other entry is only
          // queued.
          if (!estaViaje) {
            if (proximoViaje == null) {
              
              proximoViaje = null;
              Log.d(LOG_TAG, "Already open? " + String.valueOf(alreadyOpenApp));
              
              // reenviar a home, no es el mismo viaje...
              if (!alreadyOpenApp) {
                Log.d(LOG_TAG, "Open SheTai App: " + String.valueOf(alreadyOpenApp));
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
                handler.removeCallbacks(runnable);
                finish();
              } else {
                Log.d(LOG_TAG, "App already in foreground");
              }

              // Returning here skips the rescheduling below, so polling ends with this screen.
              finish();
              return;

            } else {
              // The shown panic is gone, so the first other pending entry takes its place at once.
              cargarProximoPanico();
            }
          }

        } catch (JSONException e) {
          Log.d(LOG_TAG, "no locale found for key = calle, error " + e.getMessage());
        }
      }

      // Polling continues every 10 seconds until the app has been opened after an accept.
      if(!alreadyOpenApp){
        handler.postDelayed(runnable, 10000);
      }else{
        Log.d(LOG_TAG, "Ya abr\u00ed la aplicaci\u00f3n, cancelo la ofrecidos task in background");
        finish();
      }

    }
  }

  /**
   * Created while the activity is built, so it posts to the main thread's looper, where the tasks
   * are started.
   */
  Handler handler = new Handler();

  final Runnable runnable = new Runnable() {
    @Override
    public void run() {
      // The URL is built each time from the current baseUrl and token.
      String url = baseUrl + "/api/panico/pendientes?token=" + token;
      Log.i(LOG_TAG, baseUrl + "/api/panico/pendientes");
      new OfrecidosTask().execute(url);
    }
  };

}
