// Stand-in for the Google Maps library, compiled into the app in place of it. Written from the
// calls the app makes, with only the members it uses.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Where the camera looks: target, zoom, tilt and bearing. Immutable. */
public final class CameraPosition implements Parcelable {

    /** The point at the centre of the view. */
    public final LatLng target;
    /** Zoom level; the whole world is 256 * 2^zoom pixels wide. */
    public final float zoom;
    /** Tilt in degrees (kept, not drawn). */
    public final float tilt;
    /** Bearing in degrees clockwise from north: the compass direction at the top of the view. */
    public final float bearing;

    private CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // A null target is kept, while the Maps library rejects it.
        this.target = target;
        this.zoom = zoom;
        // Tilt is not checked here; the Maps library accepts only 0 to 90 degrees.
        this.tilt = tilt;
        this.bearing = ((bearing % 360) + 360) % 360;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(target.latitude);
        dest.writeDouble(target.longitude);
        dest.writeFloat(zoom);
        dest.writeFloat(tilt);
        dest.writeFloat(bearing);
    }

    public static final Creator<CameraPosition> CREATOR = new Creator<CameraPosition>() {
        @Override
        public CameraPosition createFromParcel(Parcel source) {
            LatLng target = new LatLng(source.readDouble(), source.readDouble());
            return new CameraPosition(target, source.readFloat(), source.readFloat(), source.readFloat());
        }

        @Override
        public CameraPosition[] newArray(int size) {
            return new CameraPosition[size];
        }
    };

    /** Builds a CameraPosition; unset values are target 0,0, zoom 0, tilt 0 and bearing 0. */
    public static final class Builder {
        /**
         * The Maps library's builder has no default target and fails to build without one.
         */
        private LatLng target = new LatLng(0, 0);
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /** Sets the zoom. */
        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Sets the tilt. */
        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        /** Sets the bearing. */
        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /** Builds the position. */
        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
