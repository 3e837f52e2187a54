/*
 * Robolectric tests of ProfileAvatarActivity, the avatar picker. The extras avatarValue and
 * genderValue choose the checked cell and the set: gender 1 gives 25 "man" cells, and gender 2
 * gives 21 "woman" cells. A tap moves the check, save returns the chosen number, and the close
 * icon returns nothing. The choice also survives a save and restore of state. open() stores
 * controller and grid so assertGrid can read them afterwards.
 */
package com.rennerex.chatlive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileAvatarActivityTest {

    private ActivityController<ProfileAvatarActivity> controller;
    private GridView grid;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    private ProfileAvatarActivity open(Intent intent) {
        controller = Robolectric.buildActivity(ProfileAvatarActivity.class, intent).setup();
        TestSupport.idle(100);
        // The grid is looked up after idle, so its adapter is in place.
        grid = controller.get().findViewById(R.id.profileavatar_gridview);
        return controller.get();
    }

    private static Intent extras(int avatar, int gender) {
        return new Intent(RuntimeEnvironment.getApplication(), ProfileAvatarActivity.class)
                .putExtra("avatarValue", avatar).putExtra("genderValue", gender);
    }

    /** Checks the grid's cells: how many, of which set, and that only the given one is marked. */
    private void assertGrid(String set, int count, int checked) throws Exception {
        // The adapter's item list is read directly. For set "woman" with checked 7, index 6 must
        // have id "woman7" and be the only item with checked true.
        AvatarAdapter adapter = (AvatarAdapter) grid.getAdapter();
        assertEquals(count, adapter.items.size());
        int checkedColor = RuntimeEnvironment.getApplication().getColor(R.color.avatar_checked);
        for (int i = 0; i < count; i++) {
            assertEquals(set + (i + 1), adapter.items.get(i).getString("id"));
            assertEquals(i + 1 == checked, adapter.items.get(i).getBoolean("checked"));
        }
        // Only cells that currently have views are compared by background colour; the last check
        // makes sure at least one exists.
        for (int i = 0; i < grid.getChildCount(); i++) {
            int color = ((ColorDrawable) grid.getChildAt(i).getBackground()).getColor();
            assertEquals(i + 1 == checked, color == checkedColor);
        }
        assertTrue(grid.getChildCount() > 0);
    }

    @Test
    public void opensTheGenderGridWithTheGivenAvatarChecked() throws Exception {
        open(extras(3, 1));
        assertGrid("man", 25, 3);

        open(extras(4, 2));
        assertGrid("woman", 21, 4);

        // Without extras, and likewise with both values 0, the picker falls back to the "man" set
        // with avatar 1 checked.
        open(new Intent(RuntimeEnvironment.getApplication(), ProfileAvatarActivity.class));
        assertGrid("man", 25, 1);

        open(extras(0, 0));
        assertGrid("man", 25, 1);
    }

    @Test
    public void aTappedAvatarIsSelectedAndReturned() throws Exception {
        ProfileAvatarActivity activity = open(extras(3, 2));
        // Avatar numbers start at 1, so position 6 is avatar 7.
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        TestSupport.idle(100);
        assertGrid("woman", 21, 7);

        activity.findViewById(R.id.profileavatar_save_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result carries the 1-based number, 7 for the cell tapped at position 6.
        assertEquals(7, shadow.getResultIntent().getIntExtra("avatarValue", 0));
    }

    @Test
    public void theCloseIconReturnsNoResult() {
        ProfileAvatarActivity activity = open(extras(3, 1));
        activity.findViewById(R.id.profileavatar_close_icon).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void recreationKeepsTheChosenAvatarAndGender() throws Exception {
        open(extras(3, 2));
        grid.performItemClick(grid.getChildAt(5), 5, 5);

        // As on a rotation: the state is saved, and a new picker is made from it.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The new picker gets the original extras (avatar 3), but the saved state wins. Cell 6,
        // tapped at position 5, stays checked.
        controller = Robolectric.buildActivity(ProfileAvatarActivity.class, extras(3, 2)).setup(state);
        TestSupport.idle(100);
        grid = controller.get().findViewById(R.id.profileavatar_gridview);
        assertGrid("woman", 21, 6);
    }
}
