package com.movilizame.shetaxi;

import android.app.Activity;

/**
 * Stands in for the app's main screen, which in the full app hosts the web app that this project
 * doesn't hold. The trip and panic screens open it, with NEW_TASK and CLEAR_TOP, once the backend
 * has accepted the driver.
 */
public class MainActivity extends Activity {
}
