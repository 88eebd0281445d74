/*
 * Wraps an Android Bitmap so it can pass through Java serialization. The bitmap field is
 * transient, so writeObject writes it as a PNG byte array after the default fields, and readObject
 * decodes that array back into a Bitmap. The two hooks must write and read in the same order.
 */
package com.evlalor.mylightningtracker.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LightningImage implements Serializable {

    private transient Bitmap bitmap;

    public LightningImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        try {
            if (bitmap != null) {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();

                // PNG is lossless, so the quality value of 100 has no effect; the byte array is
                // written only when compression succeeds.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, bas)) {
                    oos.writeObject(bas.toByteArray());
                }
            }
        } catch (final Exception e) { }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        try {
            byte[] data = (byte[]) ois.readObject();
            if (data != null && data.length > 0) {
                // The bitmap stays null when the array is null or empty.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (final Exception e) { }
    }
}
