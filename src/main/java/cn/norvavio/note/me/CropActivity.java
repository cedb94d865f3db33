/*
 * Shows the picture from the imageUri extra; on done, it cuts out the centred square and writes it
 * as JPEG to the outputUri extra, returning that URI as croppedUri. Every failure finishes without
 * setResult, so the caller sees a cancelled result.
 */
package cn.norvavio.note.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picture at "imageUri" to its middle square and writes it as JPEG to "outputUri";
 * the result carries "croppedUri".
 */
public class CropActivity extends BaseActivity implements View.OnClickListener {

    private Bitmap source;
    private Uri outputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);
        Uri imageUri = getIntent().getParcelableExtra("imageUri");
        outputUri = getIntent().getParcelableExtra("outputUri");
        // A read error leaves source null, and decodeStream itself returns null for data it cannot
        // decode; either way the screen ends below.
        try {
            InputStream in = getContentResolver().openInputStream(imageUri);
            try {
                source = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            source = null;
        }
        // Listeners are set only after this check, so onClick can rely on source and outputUri
        // being present.
        if (source == null || outputUri == null) {
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.crop_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.crop_done:
                // Side of the largest centred square: a 400×300 picture gives size 300, left 50,
                // top 0.
                int size = Math.min(source.getWidth(), source.getHeight());
                Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                        (source.getHeight() - size) / 2, size, size);
                try {
                    OutputStream out = getContentResolver().openOutputStream(outputUri);
                    try {
                        // JPEG quality 90 on the 0..100 scale.
                        square.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    // A write error finishes without a result, the same as pressing back.
                    finish();
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("croppedUri", outputUri));
                finish();
                break;
        }
    }
}
