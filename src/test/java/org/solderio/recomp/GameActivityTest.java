package org.solderio.recomp;

import static android.app.AppOpsManager.*;
import static android.view.KeyEvent.*;
import static android.view.MotionEvent.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.view.*;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private org.robolectric.android.controller.ActivityController<GameActivity> run;
    private GameActivity game;
    private TouchControls touch;

    /** starts the app as the launcher does */
    private GameActivity launch() {
        ShadowEnvironment.addExternalDir("sdcard");
        run = Robolectric.buildActivity(GameActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return game = run.setup().get();
    }

    private void launchWithRom() {
        shadowOf(pick(Activity.RESULT_OK, new byte[]{1})).clearNextStartedActivities();
        touch = (TouchControls) ((ViewGroup) ((ViewGroup) launch().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowLog.clear();
    }

    /** what reached the game */
    private static String sdl() {
        return String.join(", ", ShadowLog.getLogsForTag("SDL").stream().map(l -> l.msg).toList());
    }

    private SetupActivity pick(int result, byte[] rom) {
        var setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0).performClick();
        var uri = android.net.Uri.parse("content://docs/rom");
        shadowOf(setup.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(rom));
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, result, new Intent().setData(uri));
        return setup;
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static MotionEvent event(int action, int source, PointerCoords... at) {
        return obtain(0, 0, action, at.length, new int[]{0, 1}, at, 0, 1, 1, 0, 0, source, 0);
    }

    /** fingers on the given buttons */
    private void touch(int action, int... buttons) {
        var at = new PointerCoords[buttons.length];
        for (int i = 0; i < at.length; i++) {
            at[i] = new PointerCoords();
            at[i].x = touch.rect(buttons[i]).centerX();
            at[i].y = touch.rect(buttons[i]).centerY();
        }
        game.dispatchTouchEvent(event(action, InputDevice.SOURCE_TOUCHSCREEN, at));
    }

    private void stick(int axis, float value) {
        PointerCoords at = new PointerCoords();
        at.setAxisValue(axis, value);
        game.dispatchGenericMotionEvent(event(ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, at));
    }

    private void pad(int action, int code, int repeat) {
        game.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat, 0, -1, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private void press(int code) {
        pad(ACTION_DOWN, code, 0);
        pad(ACTION_UP, code, 0);
    }

    private List<String> drawn() {
        var texts = new ArrayList<String>();
        touch.draw(new Canvas() {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        });
        return texts;
    }

    @Test
    public void firstLaunchCopiesThePickedRom() throws IOException {
        assertTrue(launch().isFinishing());
        assertEquals(SetupActivity.class.getName(), started(game).getComponent().getClassName());
        var setup = pick(Activity.RESULT_OK, new byte[]{7, 8});
        assertArrayEquals(new byte[]{7, 8}, java.nio.file.Files.readAllBytes(SetupActivity.romFile(app).toPath()));
        assertEquals(GameActivity.class.getName(), started(setup).getComponent().getClassName());
        assertFalse(launch().isFinishing());
    }

    @Test
    public void cancelledOrEmptyPickLeavesNoRom() {
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            assertFalse(pick(result, new byte[0]).isFinishing());
            assertNotNull(ShadowToast.getTextOfLatestToast());
            assertFalse(SetupActivity.romFile(app).exists() || new File(app.getFilesDir(), "rom.tmp").exists());
        }
    }

    @Test
    public void savesMoveToThePublicFolderOnceAccessIsGiven() throws IOException {
        new File(app.getFilesDir(), "game.sav").createNewFile();
        var ops = shadowOf(app.getSystemService(AppOpsManager.class));
        ops.setMode(OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.getPackageName(), MODE_ERRORED);
        launchWithRom();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started(game).getAction());
        assertNull(started(launch()));
        ops.setMode(OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.getPackageName(), MODE_ALLOWED);
        launch();
        File dir = SetupActivity.publicDir();
        assertTrue(new File(dir, "game.sav").isFile() && !new File(dir, "rom.gbc").exists());
        assertEquals("arguments , setOrientationBis 160x144, arguments --save-dir " + dir + ", setOrientationBis 160x144", sdl());
    }

    @Test
    public void touchedButtonsReachTheGame() {
        launchWithRom();
        touch(ACTION_DOWN, 4);
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 4, 5);
        touch(ACTION_MOVE, 4, 6);
        touch(ACTION_POINTER_UP, 4, 6);
        touch(ACTION_UP, 6, 6);
        assertEquals("down 96, down 97, up 97, down 108, up 96, up 108", sdl());
    }

    @Test
    public void aPadHidesTheButtonsUntilATouch() {
        launchWithRom();
        press(KEYCODE_BUTTON_X);
        touch(ACTION_DOWN, 4);
        touch(ACTION_UP, 4);
        touch(ACTION_DOWN, 4);
        assertEquals("down 99, up 99, down 96", sdl());
    }

    @Test
    public void padKeysAreHeldOncePerPressAndReleasedOnPause() {
        launchWithRom();
        pad(ACTION_DOWN, KEYCODE_BUTTON_A, 0);
        pad(ACTION_DOWN, KEYCODE_BUTTON_A, 1);
        pad(ACTION_UP, KEYCODE_BUTTON_A, 0);
        pad(ACTION_DOWN, KEYCODE_DPAD_LEFT, 0);
        run.pause();
        assertEquals("down 96, up 96, down 21, up 21", sdl());
    }

    @Test
    public void paletteStepsAtMostFourTimesASecond() {
        launchWithRom();
        android.os.SystemClock.sleep(1000);
        press(KEYCODE_BUTTON_L2);
        pad(ACTION_DOWN, KEYCODE_BUTTON_L2, 1);
        stick(AXIS_LTRIGGER, 1);
        android.os.SystemClock.sleep(300);
        stick(AXIS_BRAKE, 0.7f);
        stick(AXIS_BRAKE, 0.7f);
        assertEquals("down 44, up 44, down 44, up 44", sdl());
    }

    @Test
    public void patchesMenuTogglesPatchesOnDisk() throws IOException {
        launchWithRom();
        File dir = new File(SetupActivity.publicDir(), "patches");
        touch(ACTION_DOWN, 8);
        assertTrue(drawn().contains("No patches: put them in " + dir));
        press(KEYCODE_BUTTON_THUMBR);
        dir.mkdirs();
        for (String name : List.of("a.ips", "b.ips.off", "c.ips")) new File(dir, name).createNewFile();
        press(KEYCODE_BUTTON_THUMBR);
        stick(AXIS_HAT_Y, 1);
        stick(AXIS_Y, 0);
        stick(AXIS_Y, 0.7f);
        press(KEYCODE_DPAD_UP);
        press(KEYCODE_BUTTON_A);
        assertTrue(new File(dir, "b.ips").isFile());
        assertTrue(drawn().contains("> b.ips  ON"));
        press(KEYCODE_BUTTON_B);
        press(KEYCODE_BUTTON_A);
        assertEquals("up 107, down 96, up 96", sdl());
    }
}
