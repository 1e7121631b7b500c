package com.teltezo.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;

public class AllScreensTest extends AppTest {
    @Test
    public void screensThatNeedNoExtrasOpenWithTheirLayout() {
        Class<?>[] screens = {MenuActivity.class, MySettings.class, ExtraActivity.class, GameSelectActivity.class,
                GameDifficultyActivity.class, GameOverActivity.class, GridActivity.class, MarkersActivity.class,
                ScopeActivity.class, GroupMeasureNotesActivity.class, HelpActivity.class, IntroductionScreenActivity.class,
                HelpDemoScreen.class, LoadSessionActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<Activity>) screen);
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertNotNull(screen.getName(), content);
            assertTrue(screen.getName(), content.getChildCount() > 0);
        }
    }
}
