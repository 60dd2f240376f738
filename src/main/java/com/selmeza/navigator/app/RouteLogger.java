/*
 * Writes one navigation session as an indented UTF-8 XML file on external storage. start opens a
 * new file named by the current time and writes the opening of a Route root element. Each add
 * method then appends one child element through the shared serializer, so the order of calls is
 * the order of elements in the file. stop closes the root, ends the document, flushes and closes
 * the stream. The add methods do not check isStarted and rely on a successful start. Every caught
 * exception is printed rather than thrown, so a caller cannot tell whether a write failed.
 */
package com.selmeza.navigator.app;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class RouteLogger {

    /**
     * Tag under which the add methods report events and caught exceptions to the Android log.
     */
    private static final String logTag = "RouteLogger";
    private static RouteLogger instance = null;

    /**
     * True only between a successful start and the next stop, and checked by both to skip repeated
     * calls.
     */
    private boolean isStarted;

    /**
     * One serializer serves every session; start gives it a new output stream for each file.
     */
    private XmlSerializer xmlSerializer;
    private DateFormat dateFormat;

    private Context context;

    public static RouteLogger getInstance(Context context) {
        return null;
    }

    /**
     * The file and stream of the current session, replaced on each successful start.
     */
    private File file;
    private FileOutputStream writer;

    /**
     * Indented output puts each element on its own line, so the log can be read in a text editor.
     */
    private RouteLogger(Context context)
    {
        this.context = context;
        dateFormat = SimpleDateFormat.getDateTimeInstance();
        xmlSerializer = Xml.newSerializer();
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    }

    public void start()
    {
        // Calling start twice without stop keeps writing to the first file instead of opening
        // another.
        if (isStarted)
            return;

        // The return value of mkdirs is ignored; if the directory cannot be made, opening the
        // stream below throws FileNotFoundException, which is caught.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Navigator");
        dir.mkdirs();
        long time = System.currentTimeMillis();

        // The name uses epoch milliseconds, so a time of 1234 gives "routelog_1234.xml" and
        // sessions started in different milliseconds never share a file.
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Navigator", "routelog_" + time + ".xml");
        try {
            writer = new FileOutputStream(file);
            try {
                // The encoding must be given both to setOutput, which encodes the bytes, and to
                // startDocument, which writes it into the XML declaration.
                xmlSerializer.setOutput(writer, "UTF-8");
                xmlSerializer.startDocument("UTF-8", true);
                xmlSerializer.startTag(null, "Route");
                // Set only after the root tag is written, so a failure here leaves the logger
                // stopped and a later start tries again with a new file name.
                isStarted = true;

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) { e.printStackTrace(); }
    }

    public void stop()
    {
        if (!isStarted)
            return;
        try {
            // Cleared before any writing, so if closing the tags throws, the logger still counts
            // as stopped and a later stop returns at once.
            isStarted = false;
            xmlSerializer.endTag(null, "Route");

            xmlSerializer.endDocument();
            // The serializer buffers its output; flushing before closing the stream gets the
            // closing tags into the file.
            xmlSerializer.flush();
            writer.close();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the stream without writing the closing Route tag or ending the document, so a file
     * closed only this way is not well-formed XML.
     */
    public void close(){
        if (writer != null){
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole route as the text of one Coords element, each point as "(lat,lng) - " with
     * the separator also after the last point; an empty list gives a Coords element with no text.
     */
    public void addRoute(List<LatLng> coords){

        // Locale.UK fixes '.' as the decimal separator whatever the device locale. At most 8
        // fraction digits are kept, so 51.507350912 becomes "51.50735091". Latitudes never exceed
        // 90 and longitudes 180 in magnitude, so the UK grouping comma never appears.
        NumberFormat formatter = NumberFormat.getInstance(Locale.UK);
        formatter.setMaximumFractionDigits(8);

        try {
            xmlSerializer.startTag(null, "Coords");

            for (LatLng coord : coords) {
                String value = formatter.format(coord.latitude) + "," + formatter.format(coord.longitude);
                xmlSerializer.text("(" + value + ") - ");
            }

            xmlSerializer.endTag(null, "Coords");

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalStateException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(logTag, "IOException");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.i(logTag, "IndexOutOfBoundsException");
        }
    }

    /**
     * Each pair is written exactly as given, wrapped as "(pair), " inside a single Fences element.
     */
    public void addGeoFences(String[] coordPairs){

        NumberFormat formatter = NumberFormat.getInstance(Locale.UK);
        formatter.setMaximumFractionDigits(8);

        try {
            xmlSerializer.startTag(null, "Fences");

            for (String pair : coordPairs) {
                xmlSerializer.text("(" + pair + "), ");
            }

            xmlSerializer.endTag(null, "Fences");

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalStateException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(logTag, "IOException");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.i(logTag, "IndexOutOfBoundsException");
        }
    }

    /**
     * Writes one Location element whose attributes carry the fix and the route state. It also logs
     * a shorter line with the time, position, accuracy, speed, out-of-route flag and total
     * distance left.
     */
    public void addLocationEvent(Location location, boolean outOfRoute, boolean onForward, double distanceLeftTotal, double distanceLeftStep, int stepIndex)
    {
        NumberFormat formatter = NumberFormat.getInstance(Locale.UK);
        formatter.setMaximumFractionDigits(8);

        try {
            xmlSerializer.startTag(null, "Location");
            // Location.getTime is epoch milliseconds; it is shown in the device's default locale
            // and time zone, so the same fix can read differently on another phone.
            xmlSerializer.attribute(null, "TimeStamp", new Date(location.getTime()).toLocaleString());
            xmlSerializer.attribute(null, "LatLng", formatter.format(location.getLatitude()) + "," + formatter.format(location.getLongitude()));
            // Accuracy and speed are floats widened to double before formatting, so 0.1f is
            // written as "0.10000000149011612".
            xmlSerializer.attribute(null, "Accurancy", Double.toString(location.getAccuracy()));
            xmlSerializer.attribute(null, "Speed", Double.toString(location.getSpeed()));
            xmlSerializer.attribute(null, "OutOfRoute", Boolean.toString(outOfRoute));
            xmlSerializer.attribute(null, "IsForward", Boolean.toString(onForward));
            xmlSerializer.attribute(null, "DistanceLeftTotal", Double.toString(distanceLeftTotal));
            xmlSerializer.attribute(null, "DistanceLeftStep", Double.toString(distanceLeftStep));
            xmlSerializer.attribute(null, "StepIndex", Integer.toString(stepIndex));

            xmlSerializer.endTag(null, "Location");

            Log.i(logTag, new Date(location.getTime()).toLocaleString() +
                    ", " + formatter.format(location.getLatitude()) + "," + formatter.format(location.getLongitude()) +
                    ", " + Double.toString(location.getAccuracy()) +
                    ", " + Double.toString(location.getSpeed()) +
                    ", " + Boolean.toString(outOfRoute) +
                    ", " + Double.toString(distanceLeftTotal));

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalStateException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(logTag, "IOException");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.i(logTag, "IndexOutOfBoundsException");
        }
    }

    /**
     * Instruction text is percent-encoded before it is written, so "Turn left" is stored as
     * "Turn%20left"; both the attribute and the log line use the encoded form.
     */
    public void addGeoFenceEvent(String fenceId, String instruction)
    {
        try {
            xmlSerializer.startTag(null, "Fence");
            xmlSerializer.attribute(null, "FenceId", fenceId);
            xmlSerializer.attribute(null, "Instruction", Uri.encode(instruction));
            xmlSerializer.endTag(null, "Fence");
            Log.i(logTag, fenceId + ", " + Uri.encode(instruction));

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalStateException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(logTag, "IOException");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.i(logTag, "IndexOutOfBoundsException");
        }
    }

    /**
     * Records a voice prompt as a Voice element with its path and id written as given.
     */
    public void addVoiceEvent(String path, String id)
    {
        try {
            xmlSerializer.startTag(null, "Voice");
            xmlSerializer.attribute(null, "Path", path);
            xmlSerializer.attribute(null, "Id", id);
            xmlSerializer.endTag(null, "Voice");

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalStateException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(logTag, "IOException");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.i(logTag, "IndexOutOfBoundsException");
        }
    }

    /**
     * The arrival time is stored exactly as the caller formatted it.
     */
    public void addArriveTimeEvent(String time)
    {
        try {
            xmlSerializer.startTag(null, "Arrive");
            xmlSerializer.attribute(null, "Time", time);
            xmlSerializer.endTag(null, "Arrive");

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalStateException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(logTag, "IOException");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.i(logTag, "IndexOutOfBoundsException");
        }
    }

    /**
     * The three values are written with Double.toString, so 12 appears as "12.0".
     */
    public void addDurationEvent(double avgSpeed, double totalDurationLeft, double stepDurationLeft)
    {
        try {
            xmlSerializer.startTag(null, "Duration");
            xmlSerializer.attribute(null, "AvgSpeed", Double.toString(avgSpeed));
            xmlSerializer.attribute(null, "TotalDurationLeft", Double.toString(totalDurationLeft));
            xmlSerializer.attribute(null, "StepDurationLeft", Double.toString(stepDurationLeft));
            xmlSerializer.endTag(null, "Duration");

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalStateException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(logTag, "IOException");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.i(logTag, "IndexOutOfBoundsException");
        }
    }

    /**
     * Writes the trip setup as one Config element: Start and End children, each with a name and a
     * formatted position, followed by the two enable flags as text elements.
     */
    public void addConfig(String startName, LatLng start, String endName, LatLng end, boolean enabledRemotely, boolean enabledLocally)
    {
        NumberFormat formatter = NumberFormat.getInstance(Locale.UK);
        formatter.setMaximumFractionDigits(8);

        try {
            xmlSerializer.startTag(null, "Config");

            xmlSerializer.startTag(null, "Start");
            xmlSerializer.attribute(null, "Name", startName);
            // Same formatting as addRoute, so a start of 48.1 and 11.58 gives "48.1,11.58".
            xmlSerializer.attribute(null, "LatLng", formatter.format(start.latitude) + "," + formatter.format(start.longitude));
            xmlSerializer.endTag(null, "Start");

            xmlSerializer.startTag(null, "End");
            xmlSerializer.attribute(null, "Name", endName);
            xmlSerializer.attribute(null, "LatLng", formatter.format(end.latitude) + "," + formatter.format(end.longitude));
            xmlSerializer.endTag(null, "End");

            // Unlike the attributes elsewhere, the flags are written as element text, so they read
            // as <EnabledRemotely>true</EnabledRemotely>.
            xmlSerializer.startTag(null, "EnabledRemotely");
            xmlSerializer.text(Boolean.toString(enabledRemotely));
            xmlSerializer.endTag(null, "EnabledRemotely");

            xmlSerializer.startTag(null, "EnabledLocally");
            xmlSerializer.text(Boolean.toString(enabledLocally));
            xmlSerializer.endTag(null, "EnabledLocally");

            xmlSerializer.endTag(null, "Config");

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.i(logTag, "IllegalStateException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(logTag, "IOException");
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.i(logTag, "IndexOutOfBoundsException");
        }
    }
}
