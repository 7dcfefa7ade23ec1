package com.dravano.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dravano.ui.HomeScreen;
import com.dravano.ui.HomeScreens;
import com.dravano.ui.ProfileScreen;
import com.priberio.mirage.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsWidgetTest {

    @Before
    public void reset() throws Exception {
        HomeScreens.reset();
    }

    @Test
    public void menuButtonOpensTheWidgetMenuKeyAndBackCloseItAndProfileOpensForEditing() throws Exception {
        HomeScreen home = HomeScreens.start("+447700901101", "menu1101", true).get();
        SettingsWidget widget = (SettingsWidget) home.findViewById(R.id.settings_widget_main_btns_container).getParent();
        home.findViewById(R.id.menu_icon).performClick();
        idle();
        assertTrue(widget.isOpen());
        assertEquals(View.VISIBLE, widget.getVisibility());

        home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertFalse(widget.isOpen());
        home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertTrue(widget.isOpen());
        home.onBackPressed();
        idle();
        assertFalse(widget.isOpen());
        assertFalse(home.isFinishing());

        widget.findViewById(R.id.settings_btn_first_container).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileScreen.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("screen type", 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
