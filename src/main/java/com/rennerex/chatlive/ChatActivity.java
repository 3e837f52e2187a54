package com.rennerex.chatlive;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in: the chat screen itself is not among this app's files. This is the smallest activity
 * that opens, a plain screen, so that the matching screen's chat actions have a screen to open.
 */
public class ChatActivity extends AppCompatActivity {
}
