/*
 * Holds the launch activity name, the title and the icons for download notifications, and can be
 * passed on as a Parcelable. The main constructor resolves drawable names against the calling
 * package. It falls back to platform download icons for the small icons, and to the application
 * icon for a large icon whose name does not resolve. Fields never change after construction, and
 * writeToParcel and the private Parcel constructor carry all five of them.
 */
package com.ixlaza.sisyphus_service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public final class NotificationSetting implements Parcelable {

    /**
     * An empty largeIconResource yields no large icon, while a non-empty name that matches no
     * drawable yields the application icon. largeIconResource must not be null, since equals is
     * called on it.
     */
    public NotificationSetting(Context context, String launchActivity, String title, String downloadingSmallIconResource, String downloadFinishedSmallIconResource, String largeIconResource) {
        this.launchActivity = launchActivity;
        this.title = title;
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        int smallIconId = res.getIdentifier(downloadingSmallIconResource, "drawable", packageName);
        // getIdentifier returns 0 when the package has no drawable of that name, so the platform
        // download icon is used instead.
        if (smallIconId == 0)
            smallIconId = android.R.drawable.stat_sys_download;
        this.downloadingSmallIconId = smallIconId;

        smallIconId = res.getIdentifier(downloadFinishedSmallIconResource, "drawable", packageName);
        if (smallIconId == 0)
            smallIconId = android.R.drawable.stat_sys_download_done;
        this.downloadFinishedSmallIconId = smallIconId;

        if (!largeIconResource.equals("")) {
            int largeIconId = res.getIdentifier(largeIconResource, "drawable", packageName);
            if (largeIconId == 0) {
                // The name did not resolve, so the package's own application icon stands in for
                // the large icon.
                PackageManager pm = context.getPackageManager();
                Drawable icon;
                try {
                    icon = pm.getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    largeIconBitmap = null;
                    e.printStackTrace();
                    // Every other field is already assigned at this point, so returning early
                    // still leaves a complete object, just without a large icon.
                    return;
                }
                // A bitmap-backed drawable already holds a usable bitmap; any other drawable must
                // be rendered first.
                if (icon instanceof BitmapDrawable) {
                    largeIconBitmap = ((BitmapDrawable) icon).getBitmap();
                } else {
                    // An adaptive icon is drawn into a bitmap of its own size.
                    largeIconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(largeIconBitmap);
                    // A drawable's default bounds are empty, so without this call nothing would be
                    // drawn onto the canvas.
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                }
            } else {
                largeIconBitmap = BitmapFactory.decodeResource(res, largeIconId);
            }
        } else {
            largeIconBitmap = null;
        }
    }

    /**
     * The copy shares the source's Bitmap instance rather than duplicating its pixels.
     */
    public NotificationSetting(NotificationSetting s) {
        launchActivity = s.launchActivity;
        title = s.title;
        downloadingSmallIconId = s.downloadingSmallIconId;
        downloadFinishedSmallIconId = s.downloadFinishedSmallIconId;
        largeIconBitmap = s.largeIconBitmap;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other misaligns every later field.
     */
    private NotificationSetting(Parcel in) {
        launchActivity = in.readString();
        title = in.readString();
        downloadingSmallIconId = in.readInt();
        downloadFinishedSmallIconId = in.readInt();
        // Pairs with writeValue in writeToParcel and returns null when no bitmap was written.
        largeIconBitmap = (Bitmap) in.readValue(null);
    }

    public static final Creator<NotificationSetting> CREATOR = new Creator<NotificationSetting>() {
        @Override
        public NotificationSetting createFromParcel(Parcel in) {
            return new NotificationSetting(in);
        }

        @Override
        public NotificationSetting[] newArray(int size) {
            return new NotificationSetting[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(launchActivity);
        dest.writeString(title);
        dest.writeInt(downloadingSmallIconId);
        dest.writeInt(downloadFinishedSmallIconId);
        dest.writeValue(largeIconBitmap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLaunchActivity() {
        return launchActivity;
    }

    public String getTitle() { return title; }

    public Bitmap getLargeIconResource() {
        return largeIconBitmap;
    }

    public int getDownloadingSmallIconId() {
        return downloadingSmallIconId;
    }

    public int getDownloadFinishedSmallIconId() {
        return downloadFinishedSmallIconId;
    }

    private final String launchActivity;
    private final String title;
    private final int downloadingSmallIconId;
    private final int downloadFinishedSmallIconId;
    private final Bitmap largeIconBitmap;
}
