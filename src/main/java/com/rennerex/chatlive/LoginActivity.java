package com.rennerex.chatlive;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in: the sign-in screen is not among this app's files, and sign-in services are not
 * rebuilt. This is the smallest activity that opens, a plain screen, so that the premium screen
 * has a screen to send a signed-out user to.
 */
public class LoginActivity extends AppCompatActivity {
}
