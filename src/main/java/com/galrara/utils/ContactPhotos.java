/*
 * Reads contact photos from the Android contacts provider and reshapes bitmaps into circles.
 * loadContactPhoto builds a provider URI from a contact id and decodes whatever image stream it
 * finds there. makeCircular is a separate step a caller can apply to the result, and the two
 * methods share no state.
 */
package com.galrara.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helper class to load contact photos
 */

public class ContactPhotos {

    /*
     * Create Circular photos
     */
    public static Bitmap makeCircular(Bitmap source) {
        Bitmap circuleBitmap = null;
        // A null source gives back null. Otherwise the output is a transparent ARGB_8888 square
        // whose side is the source height, clipped to a circle centered in it. The source is drawn
        // at the origin, so only its pixels inside that circle are kept, and a source wider than
        // tall loses its right part.
        if(source != null) {
            circuleBitmap = Bitmap.createBitmap(source.getHeight(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(circuleBitmap);

            Path p = new Path();
            p.addCircle(circuleBitmap.getWidth() / 2, circuleBitmap.getHeight() / 2,
                    Math.min(circuleBitmap.getWidth(), circuleBitmap.getHeight() / 2),
                    Path.Direction.CCW);

            c.clipPath(p);
            c.drawBitmap(source, 0, 0, null);
        }
        return circuleBitmap;
    }

    /*
     * Load contact photos
     */
    public static Bitmap loadContactPhoto( Context context, String contactId, Boolean displayPhoto) {
        Bitmap mBitmap = null;
        // Without an id nothing is read and null is returned.
        if(contactId != null) {

            // The id must be a decimal number; a non-numeric value throws NumberFormatException
            // out of this method. The thumbnail or display-photo path is then appended to the
            // contact URI, e.g. contacts/42 becomes contacts/42/photo for the thumbnail.
            long photoId = Long.valueOf(contactId);

            // Get the Uri of the contact
            Uri photoUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, photoId);

            // Photo Uri to read from
            Uri photoUriInstance;

            // set picture
            if (!displayPhoto) {
                // Get photo Uri
                photoUriInstance = Uri.withAppendedPath(photoUri,
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            } else {
                // Append the display photo path
                photoUriInstance = Uri.withAppendedPath(photoUri,
                        ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            }

            // Instantiate file input stream
            FileInputStream photoDataStream;

                // get photo input stream
            try {
                // A contact without a photo makes openAssetFileDescriptor throw
                // FileNotFoundException, which is an IOException. That case is therefore logged
                // and returns null like any other read failure.
                photoDataStream = context.getContentResolver().openAssetFileDescriptor(photoUriInstance, "r")
                        .createInputStream();
                if (photoDataStream != null) {
                    // set bitmap
                    mBitmap = BitmapFactory.decodeStream(photoDataStream);
                    // Closes the asset file descriptor too.
                    photoDataStream.close();
                }
            }catch (IOException e){
                Log.e("ContactPhoto.java", e.getMessage());
            }
        }

        // This is null when the id was null, no photo existed, the read failed, or the stream did
        // not decode as an image.
        return mBitmap;
    }

}
