// Stand-in for SDL's Java activity: SDL and the native game are not rebuilt; this logs what reaches them.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        // what SDL's main thread does as it starts the game and makes its window
        Log.v("SDL", "arguments " + String.join(" ", getArguments()));
        Log.v("SDL", "setOrientationBis 160x144");
        setOrientationBis(160, 144, false, "");
    }

    public static void onNativeKeyDown(int keycode) {
        Log.v("SDL", "down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.v("SDL", "up " + keycode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN) onNativeKeyDown(ev.getKeyCode());
        if (ev.getAction() == KeyEvent.ACTION_UP) onNativeKeyUp(ev.getKeyCode());
        return true;
    }
}
