package org.solderio.recomp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    private TouchControls touch;
    private InputManager.InputDeviceListener devices;
    private static boolean controllerConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Null and virtual devices are skipped, so only physical pads count. Unlike isGamepad,
            // a DPAD-only source does not count here.
            if (d == null || d.isVirtual()) continue;
            int src = d.getSources();
            if ((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return true;
        }
        return false;
    }
    private void refreshController() {
        if (touch != null) touch.setControllerPresent(controllerConnected());
    }
    /** steps to the next palette, at most once every 250 ms */
    private long lastPaletteKey = 0;
    private void paletteNext() {
        long now = android.os.SystemClock.uptimeMillis();
        // A held trigger sends a stream of move events, so this limit allows at most four palette
        // steps per second. It also merges the L2 key and the trigger axis into one step when a
        // controller reports both for the same pull.
        if (now - lastPaletteKey < 250) return;
        lastPaletteKey = now;
        if (touch != null) touch.cyclePalette();
    }

    /** chosen external save folder, or null */
    private String saveDir = null;
    private boolean askForAllFilesAccess = false;
    /** copy a tree to the new root so old saves come along, skipping files that already exist; false if a copy failed */
    private static boolean copyTree(java.io.File src, java.io.File dst) {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) return false;
            String[] kids = src.list();
            if (kids == null) return false;
            boolean ok = true;
            for (String k : kids) ok &= copyTree(new java.io.File(src, k), new java.io.File(dst, k));
            return ok;
        }
        // An existing destination file is never overwritten, so a save already in the public
        // folder beats the private copy.
        if (dst.exists()) return true;
        try (java.io.InputStream in = new java.io.FileInputStream(src);
             java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) { e.printStackTrace(); }
        // drop a partial copy, or it would pass for the save
        dst.delete();
        return false;
    }

    private void chooseSaveFolder() {
        SharedPreferences p = getSharedPreferences("game", MODE_PRIVATE);
        if (SetupActivity.hasAllFilesAccess()) {
            java.io.File dir = SetupActivity.publicDir();
            // If the folder cannot be made, saveDir stays null and "migrated" stays unset, so the
            // next launch tries again.
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            if (!p.getBoolean("migrated", false)) {
                // SRAM written before we had an external folder keeps working
                java.io.File priv = getFilesDir();
                String[] kids = priv.list();
                boolean ok = kids != null;
                if (kids != null) for (String k : kids)
                    // leave the ROM files behind
                    if (!k.equals("rom.gbc") && !k.equals("rom.tmp"))
                        ok &= copyTree(new java.io.File(priv, k), new java.io.File(dir, k));
                // This is set only once all copies worked, so a failed one is tried again.
                if (ok) p.edit().putBoolean("migrated", true).apply();
            }
            saveDir = dir.getAbsolutePath();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && !p.getBoolean("asked", false)) {
            // ask only once
            p.edit().putBoolean("asked", true).apply();
            askForAllFilesAccess = true;
        }
    }

    @Override
    protected String[] getArguments() {
        // The folder is checked again at launch. If it is gone, the game gets no arguments.
        return (saveDir != null && new java.io.File(saveDir).isDirectory())
                ? new String[]{"--save-dir", saveDir} : new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // before super: SDL reads getArguments() when its main thread starts
        chooseSaveFolder();
        super.onCreate(savedInstanceState);
        // open the all-files access settings, falling back to the general list
        if (askForAllFilesAccess) {
            try {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        android.net.Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                try {
                    startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (Exception e2) { e2.printStackTrace(); }
            }
        }
        // without a ROM on disk, run setup first
        if (!SetupActivity.romFile(this).isFile()) {
            startActivity(new Intent(this, SetupActivity.class));
            // Returning here leaves touch null, and every input path below then hands events
            // straight to SDL.
            finish();
            return;
        }
        // Without a layout, touch stays null and all input goes to SDL unchanged.
        if (mLayout != null) {
            touch = new TouchControls(this);
            mLayout.addView(touch, new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            refreshController();
            // connect/disconnect while running updates the controller state
            InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
            // A null handler means the callbacks run on the calling thread's looper.
            if (im != null)
                im.registerInputDeviceListener(devices = new InputManager.InputDeviceListener() {
                    @Override public void onInputDeviceAdded(int id) { refreshController(); }
                    @Override public void onInputDeviceRemoved(int id) { refreshController(); }
                    @Override public void onInputDeviceChanged(int id) { refreshController(); }
                }, null);
        }
    }

    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // Size and hint are ignored, and the user's rotation setting always applies.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    /** last stick direction, so each flick moves the menu once */
    private int padX = 0, padY = 0;

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // while the patches menu is shown, the hat or stick moves through it
        if (touch != null && (ev.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && ev.getAction() == MotionEvent.ACTION_MOVE && touch.patchesVisible()) {
            float x = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
            float y = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // The hat wins when pressed, and the stick is read only while the hat rests at zero.
            if (x == 0) x = ev.getAxisValue(MotionEvent.AXIS_X);
            if (y == 0) y = ev.getAxisValue(MotionEvent.AXIS_Y);
            // The dead zone is 0.6: a value of 0.5 gives 0 and 0.7 gives 1.
            int dx = x > 0.6f ? 1 : x < -0.6f ? -1 : 0;
            int dy = y > 0.6f ? 1 : y < -0.6f ? -1 : 0;
            // send one key press when the stick enters a new direction
            if (dx != padX && dx != 0) touch.patchesKey(
                    new KeyEvent(KeyEvent.ACTION_DOWN, dx > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT));
            if (dy != padY && dy != 0) touch.patchesKey(
                    new KeyEvent(KeyEvent.ACTION_DOWN, dy > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP));
            // Zero is stored too, so a stick that goes back to centre and is flicked the same way
            // again sends another press.
            padX = dx; padY = dy;
            return true;
        }
        // Any event the menu does not take resets the stored direction, so the first flick after
        // the menu opens always counts.
        padX = 0; padY = 0;
        // a pulled trigger steps the palette
        if (touch != null && (ev.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && ev.getAction() == MotionEvent.ACTION_MOVE)
            if (Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    ev.getAxisValue(MotionEvent.AXIS_BRAKE)) > 0.6f) paletteNext();
        if (touch != null && isGamepad(ev.getSource())) touch.setGamepadMode(true);
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // BACK from a gamepad source does not switch on gamepad mode.
        if (touch != null && isGamepad(ev.getSource()) && ev.getKeyCode() != KeyEvent.KEYCODE_BACK)
            touch.setGamepadMode(true);
        // the patches menu gets the first pick of key events
        if (touch != null && touch.patchesKey(ev)) return true;
        // L2 steps the palette; the right stick button or the mode button opens the menu
        if (touch != null && ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0
                && isGamepad(ev.getSource())) {
            int k = ev.getKeyCode();
            // Only the first down event counts, so holding L2 does not repeat.
            if (k == KeyEvent.KEYCODE_BUTTON_L2) { paletteNext(); return true; }
            if (k == KeyEvent.KEYCODE_BUTTON_THUMBR
                    || k == KeyEvent.KEYCODE_BUTTON_MODE) { touch.openMenu(); return true; }
        }
        // L2 never reaches the game
        if (touch != null && ev.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2) return true;
        if (touch != null && touch.holdKey(ev)) return true;
        return super.dispatchKeyEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // the listener would keep this activity alive
        if (devices != null) getSystemService(InputManager.class).unregisterInputDeviceListener(devices);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // release held buttons so none stay down in the background
        if (touch != null) touch.releaseAll();
        super.onPause();
    }

    private static boolean isGamepad(int src) {
        return (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (src & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }
}
