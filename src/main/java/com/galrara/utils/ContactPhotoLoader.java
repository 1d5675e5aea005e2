/*
 * Loads one contact's photo off the UI thread and fades it into an ImageView. The caller executes
 * a task with a single LoadRequest. doInBackground hands it to loadPhoto, which remembers the
 * request's view in imageView and reads the bitmap through ContactPhotos. onPostExecute then
 * passes the result to showPhoto on the UI thread. imageView is the only state carried between the
 * two phases, so each task serves one request.
 */
package com.galrara.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class ContactPhotoLoader extends AsyncTask {

    private ImageView imageView = null;

    @Override
    protected Object doInBackground(Object[] params) {
        return loadPhoto((LoadRequest) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.showPhoto((Bitmap)result);
    }

    /**
     * Only the first request is used and any further ones are ignored. The view is saved here
     * because onPostExecute receives only the bitmap.
     */
    protected Bitmap loadPhoto(LoadRequest ...params) {
        this.imageView = params[0].getImageView();
        return ContactPhotos.loadContactPhoto(params[0].getContext(), params[0].getContactId(),
                params[0].getDisplayPhoto());
    }

    protected void showPhoto(Bitmap bitmap) {
        // A null bitmap, from a contact with no photo or a failed read, leaves the view exactly as
        // it already was.
        if(bitmap !=null){
            this.displayPhoto(this.imageView, bitmap);
        }
    }

    /**
     * Makes the view visible before setting the bitmap, then attaches a 500 ms fade from fully
     * transparent to opaque that slows toward its end.
     */
    private void displayPhoto(ImageView imgView, Bitmap bitmap){
        imgView.setVisibility(View.VISIBLE);
        imgView.setImageBitmap(bitmap);

        // anim settings
        Animation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeAnim.setInterpolator(new DecelerateInterpolator());
        fadeAnim.setDuration(500);

        // anim set initialization
        AnimationSet animSet = new AnimationSet(false);

        // fade animation for opacity transformation
        animSet.addAnimation(fadeAnim);

        animSet.setRepeatCount(1);

        // set animation to image view
        imgView.setAnimation(animSet);

    }

    /**
     * Bundles the arguments for one load. displayPhoto true asks for the full-size display photo,
     * and false asks for the thumbnail.
     */
    public static class LoadRequest {
        private String contactId;
        private Boolean displayPhoto;
        private Context context;
        private ImageView imageView;

        public ImageView getImageView() {
            return imageView;
        }

        public String  getContactId() {
            return contactId;
        }

        public Context getContext(){
            return context;
        }

        public Boolean getDisplayPhoto() {
            return displayPhoto;
        }

        public LoadRequest(Context context, Boolean displayPhoto, String contactId, ImageView imageView){
            this.contactId = contactId;
            this.displayPhoto = displayPhoto;
            this.context = context;
            this.imageView = imageView;
        }
    }
}
