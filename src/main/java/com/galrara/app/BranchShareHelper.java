/*
 * Requests a short referral link through the Branch SDK and keeps it in a static field, so that
 * createShareIntent can later wrap it in a plain-text send intent. Link creation is asynchronous,
 * and no intent is produced until its callback has succeeded. The helper also saves and reads two
 * timestamps as longs in the private "galrara" preferences file: when the user was last asked to
 * share, and when they last shared.
 */
package com.galrara.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galrara.profile.UserProfile;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;

public class BranchShareHelper {

    /**
     * Written only by the link-creation callback on success and read by createShareIntent. It
     * stays null until a link has been generated in this process, and a failed attempt leaves any
     * earlier link in place.
     */
    private static String branchLink = null;

    public static void createShareLink(Context context) {
        final UserProfile profile = new UserProfile(context);
        // Without a profile id there is nothing to put under referred_by, so no link is requested
        // and branchLink keeps whatever value it already had.
        if (profile.getId() != null) {

            // The profile id goes into the link metadata under referred_by, so the generated link
            // carries the sharer's id.
            BranchUniversalObject buo = new BranchUniversalObject()
                    .setCanonicalIdentifier("item/12345")

                            // the title to display
                    .setTitle(App.getAppContext().getResources().getString(R.string.branch_app_name))

                            // the description to display
                    .setContentDescription(App.getAppContext().getResources().getString(R.string.branch_description))

                            // make it public
                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)

                            // associated metadata
                    .addContentMetadata("referred_by", profile.getId());

            //  where to redirect users on desktop and other platforms
            LinkProperties linkProperties = new LinkProperties()
                    .setChannel("facebook")
                    .setFeature("sharing")
                    .addControlParameter("$desktop_url", App.getAppContext().getResources().getString(R.string.branch_playstore_url))
                    .addControlParameter("$ios_url", App.getAppContext().getResources().getString(R.string.branch_playstore_url));

            // generateShortUrl returns before the callback runs, so a createShareIntent call made
            // right after createShareLink can still find the link null.
            buo.generateShortUrl(context, linkProperties,
                    new io.branch.referral.Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, io.branch.referral.BranchError error) {
                            // Errors are dropped without logging, and branchLink is overwritten
                            // only when a URL arrives without an error.
                            if (error == null) {
                                Log.i("Branch", "got my Branch link to share: " + url);

                                branchLink = url;
                            }
                        }
                    });

        }
    }

    public static void setLastAskedToShare(long moment) {
        Context context = App.getAppContext();

        // Both timestamps live in the "galrara" preferences file. commit writes synchronously.
        SharedPreferences settings = context.getSharedPreferences("galrara", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastTimeAskedToShare", moment);

        editor.commit();
    }

    public static long getLastAskedToShare() {
        Context context = App.getAppContext();
        SharedPreferences settings = context.getSharedPreferences("galrara", Context.MODE_PRIVATE);
        // Returns -1 when nothing was ever stored under lastTimeAskedToShare, so callers can tell
        // "never asked" apart from a real time.
        return settings.getLong("lastTimeAskedToShare", -1);
    }

    public static void setLastShared(long moment) {
        Context context = App.getAppContext();

        SharedPreferences settings = context.getSharedPreferences("galrara", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored under lastSharedTime, a separate key from lastTimeAskedToShare, so recording a
        // share leaves the last-asked time unchanged.
        editor.putLong("lastSharedTime", moment);

        editor.commit();
    }

    public static long getLastShared() {
        Context context = App.getAppContext();
        SharedPreferences settings = context.getSharedPreferences("galrara", Context.MODE_PRIVATE);
        return settings.getLong("lastSharedTime", -1);
    }

    /**
     * Returns null rather than an empty intent while no link exists, so callers must check the
     * result before starting an activity with it.
     */
    public static Intent createShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        if (branchLink != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    App.getAppContext().getResources().getString(R.string.branch_share_extra));
            intent.putExtra(Intent.EXTRA_TEXT, branchLink);
        } else {
            intent = null;
        }

        return intent;
    }
}
