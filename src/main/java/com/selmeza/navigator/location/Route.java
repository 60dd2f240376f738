/*
 * Holds one route's data as a mutable bean: status strings, bounding corners, the path as LatLng
 * points, step instructions, addresses, and TextValue lists of durations, distances and waypoints.
 * Its getters hand out the live lists. Routes cross Android components as Parcelables, where each
 * writeToParcel and private Parcel constructor pair must keep the same field order. Routes are
 * also saved with Java serialization into a "routes" folder under the app's files directory, where
 * SerializableLatLngOutputStream swaps every LatLng for a SerializableLatLng that readResolve
 * turns back into a LatLng on loading. Static helpers list, delete and rename saved files, or move
 * them to "routes-temp", from which they can be restored or deleted.
 */
package com.selmeza.navigator.location;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Route implements Parcelable, Serializable {

    /**
     * Saved route files carry this value, so changing it makes existing files fail to load with an
     * InvalidClassException, an IOException that deserialize catches before returning null.
     */
    private static final long serialVersionUID = 1L;

    private String routeType;
    private String status;
    private TextValue[] addressPoints;
    private String copyright;
    private LatLng southWestBound;
    private LatLng northEastBound;
    private String warnings;
    /**
     * The lists start empty so the add methods work on a new Route, and the capacity of 50 is only
     * a sizing hint; after a setter stores null, the matching add method silently does nothing.
     */
    private List<LatLng> geoPoints = new ArrayList<>(50);
    private List<Step> instructions = new ArrayList<>(50);
    private List<String> routeAddresses = new ArrayList<>(50);
    private List<TextValue> durations = new ArrayList<>(50);
    private List<TextValue> distances = new ArrayList<>(50);
    private List<TextValue> wayPoints = new ArrayList<>(50);


    public Route() {

    }

    /**
     * Must read in exactly the order writeToParcel writes: four strings, the address array, the
     * two bounds, then six lists. readList appends into the empty lists the field initializers
     * have already created.
     */
    private Route(Parcel in) {
        routeType = in.readString();
        status = in.readString();
        copyright = in.readString();
        warnings = in.readString();
        // readArray yields an Object[], so copy it into a typed array
        Object[] addressValues = in.readArray(TextValue.class.getClassLoader());
        // A null array written by writeToParcel comes back as null here, not as an empty array.
        addressPoints = addressValues != null
                ? Arrays.copyOf(addressValues, addressValues.length, TextValue[].class)
                : null;
        southWestBound = (LatLng) in.readValue(LatLng.class.getClassLoader());
        northEastBound = (LatLng) in.readValue(LatLng.class.getClassLoader());
        in.readList(geoPoints, LatLng.class.getClassLoader());
        // Step is nested in Route, so Route's class loader also resolves the Step elements.
        in.readList(instructions, Route.class.getClassLoader());
        in.readList(routeAddresses, String.class.getClassLoader());
        in.readList(distances, TextValue.class.getClassLoader());
        in.readList(durations, TextValue.class.getClassLoader());
        in.readList(wayPoints, TextValue.class.getClassLoader());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it change this
     * route.
     */
    public List<TextValue> getDistances() {
        return distances;
    }

    public void setDistances(List<TextValue> distances) {
        this.distances = distances;
    }

    public void addDistance(TextValue distance) {
        if (distances != null) distances.add(distance);
    }

    public List<TextValue> getDurations() {
        return durations;
    }

    public void setDurations(List<TextValue> durations) {
        this.durations = durations;
    }

    public void addDuration(TextValue duration) {
        if (durations != null) durations.add(duration);
    }

    public List<TextValue> getWayPoints() {
        return wayPoints;
    }

    public void setWayPoints(List<TextValue> wayPoints) {
        this.wayPoints = wayPoints;
    }

    public void addWayPoint(TextValue wayPoint) {
        if (wayPoints != null) wayPoints.add(wayPoint);
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getWarnings() {
        return warnings;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    public LatLng getSouthWestBound() {
        return southWestBound;
    }

    public void setSouthWestBound(LatLng southWestBound) {
        this.southWestBound = southWestBound;
    }

    public LatLng getNorthEastBound() {
        return northEastBound;
    }

    public void setNorthEastBound(LatLng northEastBound) {
        this.northEastBound = northEastBound;
    }

    public List<LatLng> getGeoPoints() {
        return geoPoints;
    }

    public void setGeoPoints(List<LatLng> geoPoints) {
        this.geoPoints = geoPoints;
    }

    public void addGeoPoint(LatLng geoPoint) {
        if (geoPoints != null) geoPoints.add(geoPoint);
    }

    public List<Step> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<Step> instructions) {
        this.instructions = instructions;
    }

    public void addInstruction(Step instruction) {
        if (instructions != null) instructions.add(instruction);
    }

    public TextValue[] getAddressPoints() {
        return addressPoints;
    }

    public void setAddressPoints(TextValue[] addressPoints) {
        this.addressPoints = addressPoints;
    }

    public List<String> getRouteAddresses() {
        return routeAddresses;
    }

    public void setRouteAddresses(List<String> routeAddresses) {
        this.routeAddresses = routeAddresses;
    }

    public void addRouteAddress(String routeAddress) {
        if (routeAddresses != null) routeAddresses.add(routeAddress);
    }

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    /**
     * Creates the routes folder if needed, then overwrites any file of the same name. Returns true
     * only when writeObject and both closes complete; any IOException is printed and the result is
     * false.
     */
    public static boolean serialize(Context context, String fileName, Route route) {
        boolean isSaved = false;
        try {
            String routesDir = context.getFilesDir().getPath() + "/routes";
            new File(routesDir).mkdirs();
            String filePath = routesDir + "/" + fileName;
            FileOutputStream fileStream = new FileOutputStream(filePath);
            try {
                SerializableLatLngOutputStream latLngOutputStream =
                        new SerializableLatLngOutputStream(fileStream);
                latLngOutputStream.writeObject(route);
                // Closing the object stream flushes its buffered data into fileStream; the close
                // in the finally block then releases the file even when writeObject threw.
                latLngOutputStream.close();
            } finally {
                fileStream.close();
            }
            isSaved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isSaved;
    }

    /**
     * A plain ObjectInputStream is enough because SerializableLatLng.readResolve restores the
     * LatLngs by itself. Returns null if the file is missing or unreadable, or if a class is not
     * found. A file holding another type throws ClassCastException, which is not caught.
     */
    public static Route deserialize(Context context, String fileName) {
        Route route = null;
        try {
            String filePath = context.getFilesDir().getPath() + "/routes/" + fileName;
            FileInputStream fileStream = new FileInputStream(filePath);
            try {
                ObjectInputStream inputStream = new ObjectInputStream(fileStream);
                route = (Route) inputStream.readObject();
            } finally {
                fileStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return route;
    }

    public static String[] getStoredRoutes(Context context) {
        String routesPath = context.getFilesDir().getPath() + "/routes/";
        File routesDir = new File(routesPath);
        // Returns bare names, not paths, for every entry in the folder, in no guaranteed order.
        // The result is null when the routes folder does not exist, for example before the first
        // save.
        return routesDir.list();
    }

    public static boolean deleteStoredRoute(Context context, String fileName) {
        String filePath = context.getFilesDir().getPath() + "/routes/" + fileName;
        // Returns false rather than throwing when the file does not exist or cannot be removed.
        return new File(filePath).delete();
    }

    public static void moveStoredRoute(Context context, String fileName) {
        String movedDir = context.getFilesDir().getPath() + "/routes-temp";
        File movedFolder = new File(movedDir);
        String filePath = context.getFilesDir().getPath() + "/routes/" + fileName;
        File fileToMove = new File(filePath);
        try {
            // Passing true makes commons-io create routes-temp if needed. If a file of that name
            // is already in routes-temp, the IOException is only printed and the file stays in
            // routes.
            FileUtils.moveFileToDirectory(fileToMove, movedFolder, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void restoreStoredRoute(Context context, String fileName) {
        String filePath = context.getFilesDir().getPath() + "/routes-temp/" + fileName;
        File movedFile = new File(filePath);
        String restoredDir = context.getFilesDir().getPath() + "/routes";
        File restoredFile = new File(restoredDir);
        try {
            // Passing false means the routes folder must already exist; otherwise the
            // FileNotFoundException is printed and the file stays in routes-temp.
            FileUtils.moveFileToDirectory(movedFile, restoredFile, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void restoreAllStoredRoute(Context context) {
        String movedDirPath = context.getFilesDir().getPath() + "/routes-temp/";
        File movedDir = new File(movedDirPath);
        String restoredDirPath = context.getFilesDir().getPath() + "/routes";
        File restoredDir = new File(restoredDirPath);
        // The list is null when routes-temp does not exist, and then nothing is moved.
        String[] files = movedDir.list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                    // Each file moves on its own, so a failure such as a name clash in routes is
                    // printed and the loop goes on with the next file. The emptied routes-temp
                    // folder itself is left in place.
                    FileUtils.moveFileToDirectory(new File(movedDirPath + files[i]),
                            restoredDir, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void deleteMovedStoredRoutes(Context context, String fileName) {
        String filePath = context.getFilesDir().getPath() + "/routes-temp/" + fileName;
        File movedFile = new File(filePath);
        // The boolean result is ignored, so a missing file is simply skipped.
        movedFile.delete();
    }

    public static void deleteAllMovedStoredRoutes(Context context) {
        String movedDir = context.getFilesDir().getPath() + "/routes-temp";
        File movedFolder = new File(movedDir);
        try {
            // Removes routes-temp with all its contents; commons-io returns quietly when the
            // folder does not exist.
            FileUtils.deleteDirectory(movedFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames a stored route file.
     */
    public static boolean renameStoredRoute(Context context, String fileName, String newFileName) {

        String filePath = context.getFilesDir().getPath() + "/routes/" + fileName;
        String filePathNew = context.getFilesDir().getPath() + "/routes/" + newFileName;
        File oldFile = new File(filePath);
        File newFile = new File(filePathNew);

        // Reports failure as false instead of throwing, for example when fileName is not in the
        // routes folder.
        return oldFile.renameTo(newFile);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(routeType);
        dest.writeString(status);
        dest.writeString(copyright);
        dest.writeString(warnings);
        // Each TextValue element is written through its own writeToParcel, and a null array is
        // allowed.
        dest.writeArray(addressPoints);
        dest.writeValue(southWestBound);
        dest.writeValue(northEastBound);
        dest.writeList(geoPoints);
        dest.writeList(instructions);
        dest.writeList(routeAddresses);
        dest.writeList(distances);
        dest.writeList(durations);
        dest.writeList(wayPoints);
    }

    /**
     * Android rebuilds a Route from a parcel through this creator, which is the only path into the
     * private constructor.
     */
    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };


    /**
     * Used only by serialize. Because Parcelable and Serializable are handled separately, this
     * substitution has no effect on parcels.
     */
    public static class SerializableLatLngOutputStream extends ObjectOutputStream {

        public SerializableLatLngOutputStream(OutputStream out) throws IOException {
            super(out);
            // replaceObject is never called unless replacement is enabled, and without it LatLng
            // objects would reach the stream unchanged.
            super.enableReplaceObject(true);
        }

        protected SerializableLatLngOutputStream() throws IOException, SecurityException {
            super.enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) throws IOException {
            if (obj instanceof LatLng) {
                return new SerializableLatLng((LatLng) obj);
            }
            return super.replaceObject(obj);
        }
    }


    /**
     * Keeps a coordinate as two doubles for storage. Saved files refer to this class by name, so
     * moving, renaming or changing its fields breaks loading of existing files.
     */
    public static class SerializableLatLng implements Serializable {

        private static final long serialVersionUID = 1L;

        private double lat, lng;

        public SerializableLatLng(LatLng latLng) {
            this.lat = latLng.latitude;
            this.lng = latLng.longitude;
        }

        /**
         * Runs after deserialization and swaps in a fresh LatLng, so a loaded Route holds LatLng
         * objects, never instances of this class.
         */
        private Object readResolve() throws ObjectStreamException {
            return new LatLng(lat, lng);
        }
    }


    /**
     * Pairs a text with up to three numbers; the create factories fill every unused number with -1
     * or -1.0. With no serialVersionUID declared, the JVM computes one from the class structure,
     * so editing fields can stop older saved routes from loading.
     */
    public static class TextValue implements Parcelable, Serializable {
        public String text;
        public Integer value;
        public Double value2;
        public Double value3;

        public TextValue() {

        }

        private TextValue(Parcel in) {
            text = in.readString();
            // writeToParcel unboxes value, value2 and value3, so a TextValue made with the
            // no-argument constructor, whose numbers are still null, throws NullPointerException
            // when parcelled.
            value = in.readInt();
            value2 = in.readDouble();
            value3 = in.readDouble();
        }

        public static TextValue create(String text, Integer value) {
            TextValue result = new TextValue();
            result.text = text;
            result.value = value;
            result.value2 = result.value3 = -1.0;
            return result;
        }

        /**
         * A single double goes into value2, not value. For example, create("5 km", 5000.0) gives
         * value -1, value2 5000.0 and value3 -1.0.
         */
        public static TextValue create(String text, Double value) {
            TextValue result = new TextValue();
            result.text = text;
            result.value = -1;
            result.value2 = value;
            result.value3 = -1.0;
            return result;
        }

        public static TextValue create(Integer value, Double value2) {
            TextValue result = new TextValue();
            // Text is set to an empty string rather than null; writeString would accept either.
            result.text = "";
            result.value = value;
            result.value2 = value2;
            result.value3 = -1.0;
            return result;
        }

        public static TextValue create(String text, Integer value, Double value2) {
            TextValue result = new TextValue();
            result.text = text;
            result.value = value;
            result.value2 = value2;
            result.value3 = -1.0;
            return result;
        }

        /**
         * The parameters shift one slot. For example, create("A", 1.5, 2.5) gives value -1, value2
         * 1.5 and value3 2.5.
         */
        public static TextValue create(String text, Double value, Double value2) {
            TextValue result = new TextValue();
            result.text = text;
            result.value = -1;
            result.value2 = value;
            result.value3 = value2;
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(value);
            dest.writeDouble(value2);
            dest.writeDouble(value3);
        }

        public static final Parcelable.Creator<TextValue> CREATOR = new Parcelable.Creator<TextValue>() {
            @Override
            public TextValue createFromParcel(Parcel source) {
                return new TextValue(source);
            }

            @Override
            public TextValue[] newArray(int size) {
                return new TextValue[size];
            }
        };
    }


    /**
     * One instruction of a route: its polyline, an anchor point, display strings, and integer
     * duration, distance and number values. Each constructor creates the polyline list, so it
     * starts out non-null. This class also lacks a serialVersionUID, so field changes affect saved
     * files.
     */
    public static class Step implements Parcelable, Serializable {
        public List<LatLng> polyline;
        public LatLng point;
        public String instruction;
        public String duration;
        public String distance;
        public String maneuver;
        public int durationValue;
        public int distanceValue;
        public int number;


        public Step() {
            polyline = new ArrayList<>(100);
        }

        public Step(LatLng point) {
            polyline = new ArrayList<>(100);
            this.point = point;
        }

        /**
         * Reads in the same order writeToParcel writes: polyline, point, four strings, three ints.
         */
        private Step(Parcel in) {
            polyline = new ArrayList<>(100);
            in.readList(polyline, LatLng.class.getClassLoader());
            // writeValue and readValue also carry a null point, so a Step built with the
            // no-argument constructor round-trips.
            point = (LatLng) in.readValue(LatLng.class.getClassLoader());
            instruction = in.readString();
            duration = in.readString();
            distance = in.readString();
            maneuver = in.readString();
            durationValue = in.readInt();
            distanceValue = in.readInt();
            number = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(polyline);
            dest.writeValue(point);
            dest.writeString(instruction);
            dest.writeString(duration);
            dest.writeString(distance);
            dest.writeString(maneuver);
            dest.writeInt(durationValue);
            dest.writeInt(distanceValue);
            dest.writeInt(number);
        }

        public static final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
            @Override
            public Step createFromParcel(Parcel source) {
                return new Step(source);
            }

            @Override
            public Step[] newArray(int size) {
                return new Step[size];
            }
        };
    }
}
