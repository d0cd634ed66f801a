/*
 * Lets the user crop, rotate and flip the picture at CallInfo.imageUri, then saves the result as a
 * full-quality JPEG in a dot-named folder named after the app on external storage. onCreate binds
 * the views and starts the asynchronous image load. It then wires the toolbar buttons to
 * CropImageView operations and sizes them through layoutViews. Pressing done writes the file and
 * passes its path on, through Home_MainActivity's preference editor or CallInfo.imagePath
 * depending on Home_MainActivity.photoPick, then finishes with RESULT_OK.
 */
package com.dorlabex.photocallerscreen.app.id;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.canhub.cropper.CropImageView;
import com.dorlabex.photocallerscreen.app.R;
import com.dorlabex.photocallerscreen.app.tk.Home_MainActivity;

import java.io.File;
import java.io.FileOutputStream;

public class Crop extends Activity {


    CropImageView img;
    ImageView rotate_left, rotate_right, flip_h, flip_v, back, done;
    TextView title;
    Typeface font;

    /**
     * Sizes the toolbar buttons as fractions of the screen, based on a 1080 by 1920 design, using
     * integer division that truncates; on a 720 px wide screen the back and done buttons get
     * 64*720/1080 = 42 px width and a 30*720/1080 = 20 px side inset.
     */
    void layoutViews() {


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (getResources().getDisplayMetrics().widthPixels * 64 / 1080),
                (getResources().getDisplayMetrics().heightPixels * 55 / 1920)
        );
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        int pad = (getResources().getDisplayMetrics().widthPixels * 30 / 1080);
        params.setMargins(pad, 0, 0, 0);
        back.setLayoutParams(params);


        params = new RelativeLayout.LayoutParams(
                (getResources().getDisplayMetrics().widthPixels * 64 / 1080),
                (getResources().getDisplayMetrics().heightPixels * 55 / 1920)
        );
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, pad, 0);

        done.setLayoutParams(params);


        // One params object is shared by all four rotate and flip buttons, so they all get the
        // same 103/1080 by 87/1920 size, centred in their parents.
        params = new RelativeLayout.LayoutParams(
                (getResources().getDisplayMetrics().widthPixels * 103 / 1080),
                (getResources().getDisplayMetrics().heightPixels * 87 / 1920));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);


        rotate_right.setLayoutParams(params);
        rotate_left.setLayoutParams(params);
        flip_v.setLayoutParams(params);
        flip_h.setLayoutParams(params);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hcrop);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        img = findViewById(R.id.img);

        back = findViewById(R.id.back);
        done = findViewById(R.id.done);
        rotate_left = findViewById(R.id.rotate_left);
        rotate_right = findViewById(R.id.rotate_right);
        flip_h = findViewById(R.id.flip_h);
        flip_v = findViewById(R.id.flip_v);

        title = findViewById(R.id.title);
        title.setTextSize(18f);
        font = Typeface.createFromAsset(getAssets(), "montserrat.regular.ttf");
        title.setTypeface(font);

        img.setImageUriAsync(CallInfo.imageUri);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bitmap b = img.getCroppedImage();

                // The folder name starts with a dot, the Unix convention for hidden entries;
                // mkdirs creates it on the first save, and its result is not checked, so a folder
                // that cannot be made surfaces when the stream is opened.
                String path = Environment.getExternalStorageDirectory() + "/." + getResources().getString(R.string.app_name);
                String fn;
                // In photoPick mode every save reuses the single name All.jpg, so the previous
                // picture is replaced; otherwise each save gets a new timestamped name and older
                // files stay.
                if (Home_MainActivity.photoPick) {
                    fn = "All.jpg";
                } else {
                    fn = "img_" + Home_MainActivity.timestamp(System.currentTimeMillis()) + ".jpg";
                }
                File d = new File(path);
                d.mkdirs();
                File f = new File(d, fn);
                if (f.exists()) f.delete();
                try (FileOutputStream fout = new FileOutputStream(f)) {
                    // Quality 100 keeps the most detail at the cost of file size;
                    // try-with-resources closes the stream even when compress or the preference
                    // write throws.
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fout);

                    fout.flush();
                    if (Home_MainActivity.photoPick) {
                        // commit writes the preferences synchronously, so the new path is stored
                        // before the activity finishes.
                        Home_MainActivity.prefsEditor.putInt("pos", 100);

                        Home_MainActivity.prefsEditor.putString("image_url", f.getAbsolutePath());
                        Home_MainActivity.prefsEditor.commit();
                    } else {
                        // This branch keeps the path only in CallInfo's static field, which lasts
                        // as long as the process and is not written to storage.
                        CallInfo.imagePath = f.getAbsolutePath();
                    }


                    setResult(RESULT_OK, new Intent(getApplicationContext(), Home_MainActivity.class));
                    finish();
                } catch (Exception e) {
                    // Nothing was saved, e.g. no image is shown yet or storage is not writable.
                    Toast.makeText(getApplicationContext(), "Unable to save the image", Toast.LENGTH_SHORT).show();
                }

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        rotate_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two rotate buttons turn the image a quarter turn in opposite directions:
                // rotate_left passes +90 and rotate_right passes -90.
                img.rotateImage(90);
            }
        });
        rotate_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img.rotateImage(-90);
            }
        });
        flip_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img.flipImageHorizontally();
            }
        });
        flip_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img.flipImageVertically();
            }
        });
        layoutViews();
    }

}
