package alnoria.common.code;

import android.app.Activity;

// the home screen that SplashScreen opens once the database is valid
public class MainActivity extends Activity {
}
