package app.tasks;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the main, alarm and alarm-setting screens.
 */
public class BaseActivity extends AppCompatActivity {
}
