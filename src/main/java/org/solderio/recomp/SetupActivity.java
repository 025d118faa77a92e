package org.solderio.recomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

/** asks for the ROM and copies it into the app's files folder */
public class SetupActivity extends Activity {
    static File romFile(Context c) {
        return new File(c.getFilesDir(), "rom.gbc");
    }

    static boolean hasAllFilesAccess() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && Environment.isExternalStorageManager();
    }

    static File publicDir() {
        return new File(Environment.getExternalStorageDirectory(), "Recomp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button b = new Button(this);
        b.setText("Choose ROM");
        b.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 1));
        setContentView(b);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // copy to rom.tmp first, so a broken copy never passes for a ROM
        File tmp = new File(getFilesDir(), "rom.tmp");
        long total = 0;
        if (resultCode == RESULT_OK) try (java.io.InputStream in = getContentResolver().openInputStream(data.getData())) {
            total = java.nio.file.Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) { e.printStackTrace(); }
        if (total > 0 && tmp.renameTo(romFile(this))) {
            startActivity(new Intent(this, GameActivity.class));
            finish();
            return;
        }
        tmp.delete();
        Toast.makeText(this, resultCode == RESULT_OK ? "The file is empty or unreadable" : "No ROM chosen",
                Toast.LENGTH_LONG).show();
    }
}
