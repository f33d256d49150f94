/*
 * Picks one image through the system picker and passes a copy of it to Unity. onCreate starts an
 * ACTION_PICK request for any image type. onActivityResult copies the chosen content into a fixed
 * file in the app's cache directory and sends that file's absolute path to the GUI object's
 * OnPhotoPicked. Any other outcome sends nothing, and the activity finishes in every case.
 */
package com.alvoro.bookand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Started by AndroidBridge.openPhotoPicker. Asks Android for a picture, copies it into the cache
 * directory and hands its path to Unity; a cancel sends nothing. Either way it then finishes.
 */
public class PickPhotoActivity extends Activity {
    /**
     * Request code that links the result in onActivityResult back to the request made in onCreate.
     */
    private static final int PICK_PHOTO = 1;
    
    protected void onCreate(Bundle savedInstanceState) {	// Overriding onCreate
        super.onCreate(savedInstanceState);
        
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The file name never changes, so each pick overwrites the previous copy.
                File photo = new File(getCacheDir(), "picked_photo");
                InputStream in = getContentResolver().openInputStream(data.getData());
                FileOutputStream out = new FileOutputStream(photo);
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read reports no more bytes.
                while((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.close();
                in.close();
                
                UnityPlayer.UnitySendMessage("GUI", "OnPhotoPicked", photo.getAbsolutePath());
            }
            catch(Exception ex) {
            	if(AndroidBridge.isDebugBuild)
            		Log.d("Unity", "Exception : " + ex.toString());
            }
        }
        // Reached on success, cancel, error or any other request code, so the picker never stays
        // on screen.
        finish();
    }
}
