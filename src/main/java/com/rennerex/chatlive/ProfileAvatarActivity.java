/*
 * Lets the user pick a profile avatar from a grid and returns the choice to the caller. The
 * starting avatar number and gender come from the launching intent's "avatarValue" and
 * "genderValue" extras, or from saved state after recreation. A zero value for either becomes 1.
 * Gender 1 builds 25 entries with ids "man1" to "man25", and any other gender builds 21 entries
 * "woman1" to "woman21". Each entry is a JSONObject with an "id" and a "checked" flag, shown
 * through AvatarAdapter. SELECT returns the chosen number as "avatarValue" with RESULT_OK, while
 * the close icon finishes without setting a result.
 */
package com.rennerex.chatlive;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileAvatarActivity extends AppCompatActivity {

    private Context context;
    private AppCompatActivity activity;

    private ImageView backgroundView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView closeIcon;
    private Button saveButton;
    private GridView gridView;
    private AvatarAdapter avatarAdapter;

    /**
     * A 1-based avatar number: the entry at grid position p has number p + 1.
     */
    private int selectedAvatar = 1;
    /**
     * 1 selects the "man" avatar set, and any other value selects the "woman" set.
     */
    private int gender = 1;

    private void findViews() {
        backgroundView = (ImageView) findViewById(R.id.profileavatar_background);
        titleView = (TextView) findViewById(R.id.profileavatar_title);
        subtitleView = (TextView) findViewById(R.id.profileavatar_subtitle);
        closeIcon = (ImageView) findViewById(R.id.profileavatar_close_icon);
        saveButton = (Button) findViewById(R.id.profileavatar_save_button);
        gridView = (GridView) findViewById(R.id.profileavatar_gridview);
    }

    private void setLabels() {
        titleView.setText(AppConfig.translate("Avatar"));
        subtitleView.setText(AppConfig.translate("Select your avatar") + "\n" + AppConfig.translate("tap an avatar to personalize your profile."));
        saveButton.setText(AppConfig.translate("SELECT"));
    }

    private void initPlaceholder() {

    }

    private void setupListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the current 1-based number, which is either the value passed in (after
                // the zero check) or the last tapped entry.
                Intent intent = new Intent();
                intent.putExtra("avatarValue", selectedAvatar);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Forces fontScale to 1.0 so the system font-size setting does not resize this screen's
        // text. It runs before the activity's resources are first used.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;

        new AppConfig(getApplicationContext());

        setContentView(R.layout.activity_profileavatar);

        // A fresh start reads the intent extras. getInt returns 0 for a missing key, and the
        // checks below then turn that 0 into 1.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                selectedAvatar = 1;
                gender = 1;
            } else {
                selectedAvatar = extras.getInt("avatarValue");
                gender = extras.getInt("genderValue");
            }
        } else {
            // Both values were saved as boxed Integers, so the cast unboxes them. A bundle missing
            // either key would make the unboxing throw.
            selectedAvatar = (Integer) savedInstanceState.getSerializable("avatarValue");
            gender = (Integer) savedInstanceState.getSerializable("genderValue");
        }

        // Guards against 0 from absent extras, so some entry is normally checked on open.
        if(selectedAvatar==0) {
            selectedAvatar = 1;
        }

        if(gender==0) {
            gender = 1;
        }

        findViews();
        setLabels();
        initPlaceholder();
        setupListeners();

        // Gender 1 uses the "man" avatar set, anything else the "woman" set
        int avatarCount = 21;
        String gname = "woman";

        if(this.gender==1) {
            avatarCount = 25;
            gname = "man";
        }

        final ArrayList<JSONObject> avatars = new ArrayList<>();

        // For example, selectedAvatar 3 with gender 1 yields "man1" to "man25", with only "man3"
        // marked checked. A selectedAvatar above the set's count leaves every entry unchecked.
        for(int i=1; i<=avatarCount; i++) {
            JSONObject ao = new JSONObject();

            try {
                ao.put("id", gname + i);

                if(i==this.selectedAvatar) {
                    ao.put("checked", true);
                } else {
                    ao.put("checked", false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            avatars.add(ao);
        }

        this.avatarAdapter = new AvatarAdapter(context, avatars);

        gridView.setAdapter(avatarAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Walks every position and sets "checked" true only at the tapped one, so exactly
                // one entry is checked afterwards. The tapped position i becomes avatar number i +
                // 1; tapping position 4, for example, selects avatar 5.
                for(int k=0; k<avatarAdapter.items.size(); k++) {
                    try {
                        // Changes the same JSONObject instances that were given to AvatarAdapter,
                        // so notifyDataSetChanged redraws the grid with the new flags.
                        JSONObject jsonObject = avatars.get(k);

                        if(k==i) {
                            jsonObject.put("checked", true);
                            selectedAvatar = i + 1;
                        } else {
                            jsonObject.put("checked", false);
                        }

                        avatars.set(k, jsonObject);
                        avatarAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves both values so that a recreated activity restores the current choice through the
        // savedInstanceState branch of onCreate.
        savedInstanceState.putSerializable("avatarValue", selectedAvatar);
        savedInstanceState.putSerializable("genderValue", gender);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

}
